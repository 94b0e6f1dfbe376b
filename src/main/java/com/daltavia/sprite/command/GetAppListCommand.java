/*
 * Answers GetAppList with every package that ApplicationApi keeps past systemFilter. Each AppInfo is
 * written by XmlExporter into a byte buffer. The reply goes to sendByteList as three byte arrays:
 * the opening cmdresult, data and apps tags, the exported entries, then the closing tags. The
 * entries are never turned into one String here.
 */
package com.daltavia.sprite.command;

import com.daltavia.sprite.contacts.ExportWriter;
import com.daltavia.sprite.contacts.XmlExporter;
import com.daltavia.sprite.contact.AppInfo;
import com.daltavia.sprite.helper.ApplicationApi;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取应用列表
 */
public final class GetAppListCommand extends ClientCommand {

  public GetAppListCommand(int commandId) {
    super(commandId);
  }

  @Override
  public String getCommandName() {
    return "GetAppListCmd";
  }

  @Override
  protected void execute(ClientSession session) {

    int size = 0;
    List<AppInfo> apps = null;
    try {
      // An interrupt while listing packages is rethrown unchecked, so this method sends no reply.
      apps = ApplicationApi.getInstance().getPackages(ApplicationApi.systemFilter);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    size = apps.size();

    StringBuffer sb =
        new StringBuffer().append(
            "<cmdresult name=\"" + this.toString() + "\" result=\"" + Boolean.toString(true) + "\">")
            .append("<data name=\"AppList\">");

    // num is the package count, written before the entries themselves.
    sb.append("<apps num=\"" + size
        + "\"" + ">");

    ByteArrayOutputStream os = new ByteArrayOutputStream(8192);
    ExportWriter writer = new XmlExporter(os);
    for (AppInfo appData : apps) {
      try {
        writer.writeApp(appData);
      } catch (IOException e) {
        Logger.logErrorWithModule("GetAppListCmd", "Exeption " + e.toString());
        Logger.logException(e);

        // A write failure sends an error reply and returns, so the partial list is never sent.
        sendExceptionError("导出应用程序列表失败 IOExeption", e);
        return;
      }
    }

    final byte[] sendData = os.toByteArray();
    List<byte[]> paramList = new ArrayList<byte[]>();
    try {
      // Java platforms must support UTF-8, so this catch only logs. If it ever ran, this part
      // would be missing from the list.
      paramList.add(sb.toString().getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      Logger.logErrorWithModule("GetAppListCmd", "utf-8 encoding error");
    }
    paramList.add(sendData);

    StringBuffer sb1 =
        new StringBuffer().append("</apps>")
            .append("</data>")
            .append("</cmdresult>");
    try {
      paramList.add(sb1.toString().getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      Logger.logErrorWithModule("GetAppListCmd", "utf-8 encoding error");
    }

    sendByteList(paramList);
    return;
  }

  @Override
  public String toString() {
    return "GetAppList";
  }

}
