/*
 * Answers GetInfo with the counts of SMS messages, contacts, call logs and apps, read from the
 * helper singletons in that order and written as num attributes in one cmdresult reply.
 */
package com.daltavia.sprite.command;

import com.daltavia.sprite.helper.CallLogAPI;
import com.daltavia.sprite.helper.ApplicationApi;
import com.daltavia.sprite.helper.ContactAPI;
import com.daltavia.sprite.helper.SmsApi;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;

/**
 * 获取设备信息指令
 */
public final class GetInfoCommand extends ClientCommand {

  public GetInfoCommand(int commandId) {
    super(commandId);
  }

  @Override
  public String getCommandName() {
    return "Get Info Cmd";
  }

  @Override
  protected void execute(ClientSession session) {

    // 获取短信数量
    int smsCount = SmsApi.getInstance().countSms();

    // 获取联系人数量
    int contactCount = 0;
    try {
      // An interrupted contact count sends an error reply and ends the command; an interrupted app
      // count below is rethrown unchecked instead.
      contactCount = ContactAPI.getInstance().getContactCount();
    } catch (InterruptedException e) {
      Logger.logErrorWithModule("GetInfoCmd", e.toString());
      sendErrorText("Interrupted", "中断错误");
      return;
    }

    // 获取通话记录数量
    int callCount = CallLogAPI.getInstance().getCallLogCount();

    // 获取APP数量
    int appCount = 0;
    try {
      appCount = ApplicationApi.getInstance().countPackages();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    // The name attribute is the literal GetInfo, the same text toString returns. Each count
    // element is empty, e.g. <smses num="12"></smses>.
    StringBuffer sb =
        new StringBuffer().append(
            "<cmdresult name=\"" + "GetInfo" + "\" result=\"" + Boolean.toString(true) + "\">")
            .append("<data name=\"SystemInfo\">")
            .append("<smses num=\""
                + smsCount + "\">")
            .append("</smses>")
            .append("<contacts num=\""
                + contactCount + "\">")
            .append("</contacts>")
            .append("<calllogs num=\""
                + callCount + "\">")
            .append("</calllogs>")
            .append("<apps num=\""
                + appCount + "\">")
            .append("</apps>")
            .append("</data>")
            .append("</cmdresult>");

    sendAndFinish(sb.toString());
  }

  @Override
  public String toString() {
    return "GetInfo";
  }

}
