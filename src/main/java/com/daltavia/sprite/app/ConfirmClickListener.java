/*
 * OK button of dialog id 1. When connected, it clears enableConnect, calls the service's
 * disableConnect and refreshes the animation; remote errors are only logged. The dialog is
 * cancelled in every case.
 */
package com.daltavia.sprite.app;

import android.os.RemoteException;
import android.view.View;

import com.daltavia.sprite.logging.Logger;

final class ConfirmClickListener implements android.view.View.OnClickListener
{
    final DaltaviaSprite activity;
    
    ConfirmClickListener( DaltaviaSprite activity)
    {
        this.activity = activity;        
    }
    
    @Override
    public final void onClick(View v)
    {
        if (activity.coreConnected)
        {
            activity.enableConnect = false;
            try 
            {
                activity.coreService.disableConnect();
            } 
            catch (RemoteException e)
            {
                Logger.logErrorWithModule("WelcomeAc", e.toString());
                Logger.logException(e);
            }
            activity.updateUiState();
        }
        // Runs whether or not the service call ran or failed, so the dialog always closes.
        activity.currentDialog.cancel();
    }    
}
