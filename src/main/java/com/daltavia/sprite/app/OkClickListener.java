/*
 * OK button of the about dialog, id 2; it closes currentDialog and does nothing else.
 */
package com.daltavia.sprite.app;

import android.view.View;

final class OkClickListener implements android.view.View.OnClickListener
{
    final DaltaviaSprite activity;
    
    OkClickListener( DaltaviaSprite activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.currentDialog.cancel();
    }
}
