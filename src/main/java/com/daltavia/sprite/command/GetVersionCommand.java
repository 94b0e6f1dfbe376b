/*
 * Reports the ROM name and step held in AppState as versionname and versioncode, or a failed
 * result when either is unset.
 */
package com.daltavia.sprite.command;

import com.daltavia.sprite.server.ClientSession;
import com.daltavia.sprite.state.AppState;

/**
 * 获取应用版本信息
 */
public final class GetVersionCommand extends ClientCommand {

  public GetVersionCommand(int commandId) {
    super(commandId);
  }

  @Override
  public String getCommandName() {
    return "Get Version Cmd";
  }

  @Override
  protected void execute(ClientSession session) {

    // A step of -1 or a null ROM name means no version info and gives result="false" with an error
    // element instead of data.
    if (AppState.getInstance().getStep() == -1 || AppState.getInstance().getRomName() == null) {
      StringBuffer sb =
          new StringBuffer().append(
              "<cmdresult name=\"" + this.toString() + "\" result=\"" + Boolean.toString(false) + "\">")
              .append("<error type=\"No version info\">")
              .append("没有版本信息").append("</error>")
              .append("</cmdresult>");
      sendAndFinish(sb.toString());
      return;
    }

    // AppState is read again here. For example, ROM name X and step 3 give versionname="X"
    // versioncode="3".
    StringBuffer sb =
        new StringBuffer()
            .append(
                "<cmdresult name=\"" + this.toString() + "\" result=\"" + Boolean.toString(true) + "\">")
            .append(
                "<data name=\"AppVersion\">")
            .append(
                "<app versionname=\""
                    + AppState.getInstance().getRomName() + "\" " + " "
                    + "versioncode=\"" + AppState.getInstance().getStep()
                    + "\" " + ">").append("</app>")
            .append("</data>")
            .append("</cmdresult>");

    sendAndFinish(sb.toString());
    return;
  }

  @Override
  public String toString() {
    return "GetVersion";
  }

}
