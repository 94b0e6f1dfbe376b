/*
 * Reports the version name and code held in AppState as versionname and versioncode, or a failed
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

    // A code of -1 or no version name means no version info and gives result="false" with an error
    // element instead of data.
    if (AppState.getInstance().getVersionCode() == -1 || AppState.getInstance().getVersionName() == null) {
      StringBuffer sb =
          new StringBuffer().append(
              "<cmdresult name=\"" + this.toString() + "\" result=\"" + Boolean.toString(false) + "\">")
              .append("<error type=\"No version info\">")
              .append("没有版本信息").append("</error>")
              .append("</cmdresult>");
      sendAndFinish(sb.toString());
      return;
    }

    // AppState is read again here. For example, version name X and code 3 give versionname="X"
    // versioncode="3".
    StringBuffer sb =
        new StringBuffer()
            .append(
                "<cmdresult name=\"" + this.toString() + "\" result=\"" + Boolean.toString(true) + "\">")
            .append(
                "<data name=\"AppVersion\">")
            .append(
                "<app versionname=\""
                    + AppState.getInstance().getVersionName() + "\" " + " "
                    + "versioncode=\"" + AppState.getInstance().getVersionCode()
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
