/*
 * Process-wide mutable state: device details, backup paths, versions, the start mode and a quit
 * handshake. The single instance comes from AppStateHolder via getInstance. Quit and operation
 * counting share one lock. Workers wrap each unit of work in beginOperation and endOperation.
 * requestQuit sets the flag and then blocks until the pending count drains to zero.
 */
package com.daltavia.sprite.state;

import com.daltavia.sprite.logging.Logger;

import java.util.Random;

public final class AppState 
{
    /**
     * Sets the same START_PHONE default as the field initializer, so both paths agree.
     */
    private AppState() 
    {
        this.startMode = StartMode.START_PHONE;
    }

    // used by AppStateHolder to create the single instance
    AppState(byte unused)
    {
        this();
    }
    
    public String sdkVersion;
    public String deviceBrand;
    public String deviceModel;
    /**
     * The folder of the contacts, SMS and call log backup.
     */
    private String pimBackupPath;
    private String backupPath;
    private String versionName;
    private String pcVersion;
    
    public int sdkInt;
    
    // whether asked to quit
    private boolean quitRequested = false;
    private int versionCode;
    // start mode: started by PC or by phone
    private StartMode startMode = StartMode.START_PHONE;
    
    /**
     * Guards quitRequested and pendingOperations together, so a quit request and the operation
     * count are always seen consistently.
     */
    private Object lock = new Object();
    private int pendingOperations = 0;
    
    //Random 64bit tag
    private static String randomTag = "r" + Math.abs(new Random(System.currentTimeMillis()).nextLong()) + "b";
    
    public static String getRandomTag()
    {
        return randomTag;
    }
    
    public static AppState getInstance()
    {
        return AppStateHolder.instance;        
    }
    
    public final String getPimBackupPath()
    {
        return this.pimBackupPath;
    }
    
    public final void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
    }
    
    public final void setStartMode(StartMode mode)
    {
        this.startMode = mode;
    }
    
    public final void setPimBackupPath(String path)
    {
        this.pimBackupPath = path;        
    }
    
    public final void setBackupPath(String path)
    {
        this.backupPath = path;
        Logger.logDebugWithModule("ApplicationState", "App data backup path: " + path);
    }
    
    public final String getBackupPath()
    {
        return this.backupPath;
    }
    
    /**
     * Set the version of the PC assistant
     * @param version version the PC gave
     */
    public final void setPcVersion(String version)
    {
        this.pcVersion = version;
    }
    
    public final String getPcVersion()
    {
        return this.pcVersion;
    }
    
    /**
     * Set this app's version name
     * @param name version name
     */
    public final void setVersionName(String name)
    {
        this.versionName = name;
    }
    
    /**
     * Get this app's version name 
     * @return a string 
     */
    public final String getVersionName()
    {
        return this.versionName;
    }
    
    public final int getVersionCode()
    {
        return this.versionCode;
    }
    
    /**
     * Blocks the caller while any operation is pending, for example two open operations keep it
     * waiting through two endOperation wake-ups. An interrupt stops the wait early but leaves
     * quitRequested true.
     */
    public final void requestQuit()
    {
        synchronized(this.lock)
        {
            this.quitRequested = true;
            while (this.pendingOperations > 0)
            {
                try 
                {
                    this.lock.wait();
                }
                catch (InterruptedException ex)
                {
                    Logger.logDebugWithModule("ApplicationState", "Interrupt wait for quit");
                    break;
                }
            }
        }
    }
    
    public final void cancelQuit()
    {
        synchronized(this.lock)
        {
            this.quitRequested = false;            
        }        
    }
    
    /**
     * Must be balanced by exactly one endOperation, or requestQuit will wait forever.
     */
    public final void beginOperation()
    {
        synchronized(this.lock)
        {
            this.pendingOperations ++;
        }
    }
    
    public final void endOperation()
    {
        synchronized(this.lock)
        {
            this.pendingOperations --;
            // Wakes any requestQuit waiter so it re-checks whether the count has reached zero.
            this.lock.notifyAll();
        }
    }
    
    public final boolean isQuitRequested()
    {
        synchronized(this.lock)
        {
            return this.quitRequested;            
        }
    }        
}
