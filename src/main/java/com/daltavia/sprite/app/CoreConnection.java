/*
 * Bind callback for CoreService. On connect it marks the activity connected, wraps the binder, and
 * copies the service's initial isEnableConnect, isCommandRunning and isPcClientConnected results
 * into enableConnect, commandRunning and pcConnected. It then registers the activity's callback,
 * forwards any pending pcExtra and refreshes the UI. On disconnect it drops the proxy so guarded calls stop.
 */
package com.daltavia.sprite.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.services.CoreServiceStub;

final class CoreConnection implements ServiceConnection
{
    final DaltaviaSprite activity;
    
    CoreConnection(DaltaviaSprite activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // Set before any remote call, so it stays true even if the calls below fail.
        activity.coreConnected = true;
        // bind successfully
        activity.coreService = CoreServiceStub.asInterface(service);
        // ask for current state of core now
        try 
        {
            activity.enableConnect = activity.coreService.isEnableConnect();
            activity.commandRunning = activity.coreService.isCommandRunning();
            activity.pcConnected = activity.coreService.isPcClientConnected();
            Logger.logInfoWithModule("WelcomeAc",
                    "After ask service then know _ennable_connect:"
                            + activity.enableConnect + "  _command_running:"
                            + activity.commandRunning + " _pc_client_connect:"
                            + activity.pcConnected);
            // register the callback
            activity.coreService.registerCallback(activity.coreCallback);
            if (activity.pcExtra != null) // now dealling with commands
            {
                activity.coreService.connectClient(activity.pcExtra);
            }
            // Runs only after all three flags are copied, so the animation decision uses the
            // service's state.
            activity.updateUiState();
        } 
        catch (RemoteException e)
        {
            // A remote failure keeps whatever flags were already copied and skips the UI refresh.
            Logger.logException(e);
            Logger.logErrorWithModule("WelcomeAc", e.getMessage());
        }

        Logger.logInfoWithModule("WelcomeAc",
                "Activity connected to service ... _connected "
                        + activity.coreConnected);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Clearing both fields makes coreConnected-guarded paths skip remote calls until a rebind.
        activity.coreService = null;
        activity.coreConnected = false;
        Logger.logInfoWithModule("WelcomeAc",
                "Service disconnected ..._connected:"
                        + activity.coreConnected);
    }
}
