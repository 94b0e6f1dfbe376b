/*
 * Handles MountUsb by calling MountManager.setPartitionReadOnly with the app context, then replies
 * with that call's boolean as the result. Any of the exceptions caught below sends an error reply
 * instead of that reply.
 */
package com.daltavia.sprite.command;

import android.os.RemoteException;

import com.daltavia.sprite.app.RomSpriteApp;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.logging.MountManager;
import com.daltavia.sprite.server.ClientSession;

import java.lang.reflect.InvocationTargetException;

/**
 * 模拟U盘
 */
public final class MountUsbCommand extends ClientCommand {

  public MountUsbCommand(int commandId) {
    super(commandId);
  }

  @Override
  public String getCommandName() {
    return "Mount usb cmd: Mount the sdcard to the phone";
  }

  @Override
  protected void execute(ClientSession session) {

    // callReturned is set before the call and cleared in every catch, so after an error the
    // normal reply is skipped because sendExceptionError has already answered.
    boolean callReturned = false;
    boolean result = false;
    try {
      callReturned = true;
      result = MountManager.setPartitionReadOnly(RomSpriteApp.getAppContext());
    } catch (IllegalArgumentException e) {
      callReturned = false;
      Logger.logException(e);
      sendExceptionError("Execute cmd " + this + " meet error", e);
    } catch (RemoteException e) {
      callReturned = false;
      Logger.logException(e);
      sendExceptionError("Execute cmd " + this + " meet error", e);
    } catch (ClassNotFoundException e) {
      callReturned = false;
      Logger.logException(e);
      sendExceptionError("Execute cmd " + this + " meet error", e);
    } catch (NoSuchMethodException e) {
      callReturned = false;
      Logger.logException(e);
      sendExceptionError("Execute cmd " + this + " meet error", e);
    } catch (IllegalAccessException e) {
      callReturned = false;
      Logger.logException(e);
      sendExceptionError("Execute cmd " + this + " meet error", e);
    } catch (InvocationTargetException e) {
      callReturned = false;
      Logger.logException(e);
      sendExceptionError("Execute cmd " + this + " meet error", e);
    }

    if (!callReturned)
      return;

    // A false return still gives a normal reply, just with result="false"; only an exception takes
    // the error path.
    StringBuffer sb =
        new StringBuffer().append(
            "<cmdresult name=\"" + this.toString() + "\" result=\"" + Boolean.toString(result) + "\">").append(
            "</cmdresult>");
    sendAndFinish(sb.toString());
  }

  @Override
  public String toString() {
    return "MountUsb";
  }
}
