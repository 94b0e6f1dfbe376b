/*
 * Restores an installed application's data from a temporary file. execute checks that the package
 * given to setPackageName exists, then passes the package name and a fixed temporary path to
 * ApplicationApi.restoreData. It answers the client with success or with the error raised. The
 * same path is published through getAttributes under tempfilename, and isEnabled reports whether
 * the last restore succeeded.
 */
package com.daltavia.sprite.command;

import com.daltavia.sprite.helper.ApplicationApi;
import com.daltavia.sprite.logging.FileAccessException;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;
import com.daltavia.sprite.state.AppState;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Restore application data from PC.
 */
public final class RestoreAppDataCmd
    extends ClientCommand
    implements AttributeHolder
{
    private String packageName;

    /**
     * Shared by all instances: it is computed once, when the class loads, from AppState's backup
     * directory and random tag, so every restore by this command reads the same path.
     */
    private static String tempFilePath;

    private boolean success;
    static
    {
        tempFilePath =
            AppState.getInstance().getBackupPath() + "/"
                + AppState.getInstance().getRandomTag();
    }

    public RestoreAppDataCmd(int cmdId)
    {
        super(cmdId);
        // isEnabled stays false until a restore finishes without an exception.
        success = false;
    }

    @Override
    public String getCommandName()
    {
        return "RestoreAppData Cmd";
    }

    @Override
    protected void execute(ClientSession _session)
    {
        // An unknown package gets an error reply, and restoreData is never called for it.
        if (ApplicationApi.getInstance().getPackage(packageName) == null)
        {
            sendErrorText("Package not found", "Package " + packageName
                + " not found");
            return;
        }
        try
        {
            ApplicationApi.restoreData(packageName, tempFilePath);
            sendSuccess();
            // success is set only after the success reply has been sent; both exception paths set
            // it back to false.
            success = true;
        }
        catch (IOException e)
        {
            Logger.logException(e);
            sendExceptionError("Write " + tempFilePath + " error. ", e);
            success = false;

        }
        catch (FileAccessException e)
        {
            Logger.logException(e);
            sendExceptionError("Write " + tempFilePath + " error. ", e);
            success = false;
        }
        finally
        {
            File tempFile = new File(tempFilePath);
            tempFile.delete();
        }

    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    @Override
    public boolean isValid()
    {
        return false;
    }

    @Override
    public void setAttributes(Map attributes)
    {
    }

    @Override
    public synchronized boolean isEnabled()
    {
        return success;
    }

    @Override
    public String getDescription()
    {
        return "TranseferFile";
    }

    @Override
    public Map getAttributes()
    {
        Map retVal = new HashMap();
        retVal.put("tempfilename", tempFilePath);
        return retVal;
    }

    @Override
    public String toString()
    {
        return "RestoreAppData";
    }

}
