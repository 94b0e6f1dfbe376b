/*
 * Static screen metrics, zero until StartupTask fills them after startup.
 */
package com.daltavia.sprite.state;

public final class ScreenInfo {
    
    public static int statusBarHeight = 0;
    
    public static int screenWidth = 0;
    
    public static int screenHeight = 0;
    
    public static int screenDensityDpi = 0;
}
