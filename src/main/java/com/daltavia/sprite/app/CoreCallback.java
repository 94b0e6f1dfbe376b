/*
 * Service callback that only posts codes to the activity's UiHandler. onUsbStateChanged posts 4 or
 * 5, onPcClientStateChanged posts 0 or 1, and onCommandStateChanged posts 2 or 3. Posting moves the
 * work off the binder thread that delivers these calls.
 */
package com.daltavia.sprite.app;

import com.daltavia.sprite.services.CoreServiceCallbackStub;

final class CoreCallback extends CoreServiceCallbackStub
{
    final DaltaviaSprite activity;
    
    CoreCallback(DaltaviaSprite activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onUsbStateChanged(boolean value)
    {
        if (value)
            activity.uiHandler.sendEmptyMessage(4);
        else
            activity.uiHandler.sendEmptyMessage(5);
    }

    @Override
    public final void onPcClientStateChanged(boolean value)
    {
        if (value)
            activity.uiHandler.sendEmptyMessage(0);
        else
            activity.uiHandler.sendEmptyMessage(1);
    }

    @Override
    public final void onCommandStateChanged(boolean value)
    {
        if (value)
            activity.uiHandler.sendEmptyMessage(2);
        else
            activity.uiHandler.sendEmptyMessage(3);
    }        
}
