/*
 * Cancel button of dialog id 1; it only closes currentDialog, without touching the service.
 */
package com.daltavia.sprite.app;

import android.view.View;

final class CancelClickListener implements android.view.View.OnClickListener
{
    final DaltaviaSprite activity;
    
    CancelClickListener( DaltaviaSprite activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.currentDialog.cancel();
    }        
}
