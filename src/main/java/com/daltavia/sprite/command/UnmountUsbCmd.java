package com.daltavia.sprite.command;

import android.os.RemoteException;

import com.daltavia.sprite.app.RomSpriteApp;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.logging.MountManager;
import com.daltavia.sprite.server.ClientSession;

import java.lang.reflect.InvocationTargetException;

/**
 * Unmount the SDCard from phone
 */
public final class UnmountUsbCmd extends ClientCommand {
    public UnmountUsbCmd(int clientId) {
        super(clientId);
    }

    @Override
    public final String toString() {
        return "UnmountUsb";
    }

    @Override
    protected final void execute(ClientSession session) {

        boolean success = false;
        boolean unmountError = false;

        try {
            success = MountManager.setPartitionWritable(RomSpriteApp.getAppContext());
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
            unmountError = true;
            sendExceptionError("Execute cmd " + this + " meet error", e);
        } catch (RemoteException e) {
            Logger.logException(e);
            unmountError = true;
            sendExceptionError("Execute cmd " + this + " meet error", e);
        } catch (ClassNotFoundException e) {
            Logger.logException(e);
            unmountError = true;
            sendExceptionError("Execute cmd " + this + " meet error", e);
        } catch (NoSuchMethodException e) {
            Logger.logException(e);
            unmountError = true;
            sendExceptionError("Execute cmd " + this + " meet error", e);
        } catch (IllegalAccessException e) {
            Logger.logException(e);
            unmountError = true;
            sendExceptionError("Execute cmd " + this + " meet error", e);
        } catch (InvocationTargetException e) {
            Logger.logException(e);
            unmountError = true;
            sendExceptionError("Execute cmd " + this + " meet error", e);
        }

        if (!unmountError) {
            StringBuffer sb = new StringBuffer();
            sb.append("<cmdresult name=\"UnmountUsb\" result=\"" + Boolean.toString(success) + "\">");
            sb.append("</cmdresult>");

            sendAndFinish(sb.toString());
        }
    }

    @Override
    public final String getCommandName() {
        return "Unmount cmd: Unmount the sdcard from the phone";
    }
}
