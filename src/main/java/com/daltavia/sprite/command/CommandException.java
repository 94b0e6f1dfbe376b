/*
 * Raised by CommandParser when a command cannot be built from the received XML. The code is 2 for
 * an unknown command name and 0 otherwise; the message is what the client is told (ClientSession
 * sends it through TcpServer.sendError).
 */
package com.daltavia.sprite.command;

public final class CommandException extends Exception {
  private final int code;

  public CommandException(int code, String message) {
    super(message);
    this.code = code;
  }
}
