package com.daltavia.sprite.command;

import com.daltavia.sprite.helper.CallLogAPI;
import com.daltavia.sprite.helper.ContactAPI;
import com.daltavia.sprite.helper.SmsApi;
import com.daltavia.sprite.helper.SmsException;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;

public final class ClearDataCmd extends ClientCommand {
    public ClearDataCmd(int clientId) {
        super(clientId);
    }

    @Override
    public final String toString() {
        return "ClearData";
    }

    @Override
    protected final void execute(ClientSession session) {
        try {
            Logger.logDebugWithModule("ClearDataCmd", "*******Try to delete contact ******** *******");
            ContactAPI.getInstance().deleteAllContacts();
            StringBuffer sb1 = new StringBuffer();
            sb1.append("<cmdresult name=\"DeleteContacts\" result=\"" + Boolean.toString(true) + "\">");
            sb1.append("</cmdresult>");
            sendMessage(sb1.toString(), false);

            Logger.logDebugWithModule("ClearDataCmd", "*******Try to delete calllogs ***************");
            CallLogAPI.getInstance().clearCallLog();
            StringBuffer sb2 = new StringBuffer();
            sb2.append("<cmdresult name=\"DeleteCalllogs\" result=\"" + Boolean.toString(true) + "\">");
            sb2.append("</cmdresult>");
            sendMessage(sb2.toString(), false);

            Logger.logDebugWithModule("ClearDataCmd", "*******Try to delete smses***************");
            SmsApi.getInstance().deleteAllSms();

            StringBuffer sb3 = new StringBuffer();
            sb3.append("<cmdresult name=\"DeleteSmses\" result=\"" + Boolean.toString(true) + "\">");
            sb3.append("</cmdresult>");
            sendMessage(sb3.toString(), false);
        } catch (SmsException e) {
            e.printStackTrace();
            reportError(e);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("<cmdresult name=\"" + this + "\" result=\"" + Boolean.toString(true) + "\">");
        sb.append("</cmdresult>");
        sendMessage(sb.toString(), true);
    }

    @Override
    public final String getCommandName() {
        return "Clear Data Cmd";
    }

    private void reportError(Exception e) {
        StringBuffer sb = new StringBuffer();
        sb.append("<cmdresult name=\"" + this + "\" result=\"" + Boolean.toString(false) + "\">");
        sb.append("<error type=\"HelperException\">");
        sb.append(e.getMessage());
        sb.append("</error>");
        sb.append("</cmdresult>");
        sendMessage(sb.toString(), true);
    }
}
