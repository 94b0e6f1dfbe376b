/*
 * Answers Ping with an empty cmdresult whose result is always true, letting the client check that
 * the session is alive.
 */
package com.daltavia.sprite.command;

import com.daltavia.sprite.server.ClientSession;

/**
 * Ping 测试是否活动
 */
public final class PingCommand extends ClientCommand {
  public PingCommand(int commandId) {
    super(commandId);
  }

  @Override
  public String getCommandName() {
    return "Ping cmd";
  }

  @Override
  protected void execute(ClientSession session) {

    // Nothing is read, so the reply is always <cmdresult name="Ping" result="true"></cmdresult>.
    StringBuffer sb =
        new StringBuffer().append(
            "<cmdresult name=\"" + this.toString() + "\" result=\"" + Boolean.toString(true) + "\">")
            .append("</cmdresult>");
    sendAndFinish(sb.toString());
    return;
  }

  @Override
  public String toString() {
    return "Ping";
  }
}
