/*
 * Base of every PC command. CommandParser builds one per cmd element, with the session id as the
 * command id, and CommandRouter runs it through run, which calls execute on the router's thread.
 * Each reply is sent as TcpServer.sendError sends its own: UTF-8 XML, a zero byte, BitCipher over
 * it, then TcpServer.sendBytes to this command's session. A file goes as a <file size md5sum>
 * message followed by its raw bytes, the way the PC announces an upload in TranseferFile. Every
 * send and feedWatchdog restart the watchdog: a command that neither finishes nor feeds it within
 * timeoutMillis is stopped by the router.
 */
package com.daltavia.sprite.command;

import com.daltavia.sprite.logging.BitCipher;
import com.daltavia.sprite.logging.FileUtils;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;
import com.daltavia.sprite.server.TcpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public abstract class ClientCommand {
  protected final int commandId;

  /** Watchdog period in milliseconds; long commands set their own in the constructor. */
  protected int timeoutMillis = 30 * 1000;

  private TcpServer server;

  private volatile long lastFeed;

  private volatile boolean finished;

  public ClientCommand(int commandId) {
    this.commandId = commandId;
  }

  public abstract String getCommandName();

  protected abstract void execute(ClientSession session);

  /**
   * Runs the command; its replies go through server to its own session.
   */
  public final void run(TcpServer server, ClientSession session) {
    this.server = server;
    feedWatchdog();
    execute(session);
    finished = true;
  }

  /**
   * True once the command has run neither to its end nor fed the watchdog for timeoutMillis.
   */
  public final boolean isTimedOut() {
    return !finished && System.currentTimeMillis() - lastFeed > timeoutMillis;
  }

  protected final void feedWatchdog() {
    lastFeed = System.currentTimeMillis();
  }

  protected final boolean sendMessage(String xml, boolean last) {
    boolean ok = send(Collections.singletonList(xml.getBytes(StandardCharsets.UTF_8)));
    if (last) {
      finished = true;
    }
    return ok;
  }

  protected final void sendAndFinish(String xml) {
    sendMessage(xml, true);
  }

  protected final boolean sendSuccess() {
    return sendMessage("<cmdresult name=\"" + this + "\" result=\"true\"></cmdresult>", false);
  }

  protected final void sendErrorText(String type, String text) {
    sendAndFinish("<cmdresult name=\"" + this + "\" result=\"false\"><error type=\"" + escape(type)
        + "\">" + escape(text) + "</error></cmdresult>");
  }

  protected final void sendExceptionError(String text, Exception e) {
    sendErrorText(e.getClass().getSimpleName(), text + " " + e.getMessage());
  }

  /**
   * Sends the parts as one message.
   */
  protected final void sendByteList(List<byte[]> parts) {
    send(parts);
    finished = true;
  }

  protected final void sendFile(String path) {
    File file = new File(path);
    sendMessage("<file size=\"" + file.length() + "\" md5sum=\"" + FileUtils.md5(file) + "\"></file>", false);
    byte[] buffer = new byte[8192];
    InputStream is = null;
    try {
      is = new FileInputStream(file);
      int count;
      while ((count = is.read(buffer)) != -1) {
        server.sendBytesLength(commandId, buffer, count);
        feedWatchdog();
      }
    } catch (IOException e) {
      Logger.logException(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          Logger.logException(e);
        }
      }
    }
  }

  private boolean send(List<byte[]> parts) {
    int length = 0;
    for (byte[] part : parts) {
      length += part.length;
    }
    byte[] data = new byte[length + 1];
    int offset = 0;
    for (byte[] part : parts) {
      System.arraycopy(part, 0, data, offset, part.length);
      offset += part.length;
    }
    BitCipher.encrypt(data, data.length - 2, data.length - 1);
    feedWatchdog();
    return server.sendBytes(commandId, data);
  }

  protected static String escape(String text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
