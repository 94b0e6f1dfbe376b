/*
 * Opens dialog id 2, built by onCreateDialog, when the animation view is clicked.
 */
package com.daltavia.sprite.app;

import android.view.View;

final class AboutClickListener implements android.view.View.OnClickListener
{
    final DaltaviaSprite activity;
    
    AboutClickListener (DaltaviaSprite activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.showDialog(2);
    }        
}
