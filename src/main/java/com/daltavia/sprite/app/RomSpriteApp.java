/*
 * Application subclass that stores itself in a static field during construction. Because of that,
 * getAppContext returns a context anywhere in the process once the app object exists. It also logs
 * start and termination.
 */
package com.daltavia.sprite.app;

import android.app.Application;
import android.content.Context;

import com.daltavia.sprite.logging.Logger;

public class RomSpriteApp extends Application {

    /**
     * Set in the constructor, before onCreate, so it is non-null for any component created after
     * the Application.
     */
    private static Context appContext;

    public RomSpriteApp() {
        appContext = this;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        Logger.logInfoWithModule("RomSpriteApp", "Rom Sprite App starts ....");
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        Logger.logInfoWithModule("RomSpriteApp", "Rom Sprite App terminates ....");
        super.onTerminate();
    }

}
