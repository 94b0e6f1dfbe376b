/*
 * Turns integer codes posted by CoreCallback into flag changes on the activity: 0 and 1 set
 * pcConnected, 2 and 3 set commandRunning, and 4 and 5 set usbPlugged. Because the handler is
 * created on the activity's thread, the flag writes and view updates happen there rather than on
 * binder threads.
 */
package com.daltavia.sprite.app;

import android.os.Handler;
import android.os.Message;

final class UiHandler extends Handler
{
    final DaltaviaSprite activity;
    
    UiHandler(DaltaviaSprite activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {                        
            case 0:
            {
                activity.pcConnected = true;
                break;
            }
            case 1:
            {
                activity.pcConnected = false;                        
                break;
            }
            case 2:
            {
                activity.commandRunning = true;                        
                break;
            }
            case 3:
            {
                activity.commandRunning = false;                        
                break;
            }
            case 4:
            {
                activity.usbPlugged = true;
                break;
            }
            case 5:
            {
                activity.usbPlugged = false;
                break;
            }
            default:
            {
                break;
            }
        }
        // Runs for every message, including unknown codes, so the UI is always refreshed after a
        // message.
        activity.updateUiState();
    }        
}
