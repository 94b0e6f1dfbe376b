/*
 * Background task that waits one second off the UI thread and then records screen metrics on the
 * UI thread into ScreenInfo. The metrics are the visible frame's top offset, the pixel width and
 * height, and the density dpi. Until it finishes, ScreenInfo fields stay zero. The delay gives the
 * window time to be laid out, so the visible frame is meaningful when it is measured.
 */
package com.daltavia.sprite.app;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.state.ScreenInfo;

/**
 * Records the screen metrics after a short delay
 *
 */

final class StartupTask extends AsyncTask<Void, Void, Void>
{
    final DaltaviaSprite activity;
    StartupTask(DaltaviaSprite activity)
    {
        this.activity = activity;
    }
    @Override
    protected final Void doInBackground(Void... voids)
    {
        try
        {
            // An interrupt only shortens the wait; onPostExecute still runs and measures.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            Logger.logErrorWithModule("WelcomeAc", e.toString());
        }
        return null;
    }
    @Override 
    protected final void onPostExecute(Void v)
    {
        Rect rect = new Rect();
        // The visible frame excludes system decorations, so its top offset is stored as the status
        // bar height.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        ScreenInfo.statusBarHeight = rect.top;
        
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        ScreenInfo.screenWidth = metrics.widthPixels;
        ScreenInfo.screenHeight = metrics.heightPixels;
        ScreenInfo.screenDensityDpi = metrics.densityDpi;
        
        Logger.logInfoWithModule("WelcomeAc", "Screen density: 120(low) 160(medium) 240(high) 320(xhigh) --" + ScreenInfo.screenDensityDpi + " status bar height:" + ScreenInfo.statusBarHeight);
    } 
}
