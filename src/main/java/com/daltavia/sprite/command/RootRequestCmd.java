package com.daltavia.sprite.command;

import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.logging.SuperUser;
import com.daltavia.sprite.server.ClientSession;

/**
 * Requests root permission and reports whether it was granted.
 */
public final class RootRequestCmd extends ClientCommand {

    public RootRequestCmd(int clientId) {
        super(clientId);
    }

    @Override
    public final String toString() {
        return "RootRequest";
    }

    @Override
    protected final void execute(ClientSession session) {
        try {
            boolean hasPermission = SuperUser.requestRoot();
            String message = new StringBuffer().append("<cmdresult name=\"" + this + "\" result=\"" + Boolean.toString(hasPermission) + "\">")
                    .append("</cmdresult>").toString();
            sendAndFinish(message);
        } catch (Exception e) {
            Logger.logException(e);
            sendExceptionError("Root request error", e);
        }
    }

    @Override
    public final String getCommandName() {
        return "RootRequst Cmd";
    }

}
