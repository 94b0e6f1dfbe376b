/*
 * Opens dialog id 1, built by onCreateDialog, when the connected view is clicked.
 */
package com.daltavia.sprite.app;

import android.view.View;

final class DisconnectClickListener implements android.view.View.OnClickListener
{
    final DaltaviaSprite activity;
    
    DisconnectClickListener (DaltaviaSprite activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.showDialog(1);
    }        
}
