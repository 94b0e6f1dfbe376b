package com.daltavia.sprite.command;

import com.daltavia.sprite.contact.AppInfo;
import com.daltavia.sprite.helper.ApplicationApi;
import com.daltavia.sprite.logging.FileAccessException;
import com.daltavia.sprite.logging.FileUtils;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;
import com.daltavia.sprite.state.AppState;

import java.io.IOException;

public final class BackupAppDataCmd extends ClientCommand {
    private String packageName = "";

    /**
     * Set time-out to 60s
     */
    public BackupAppDataCmd(int clientId) {
        super(clientId);
        timeoutMillis = 60000;
    }

    @Override
    public final String toString() {
        return "BackupAppData";
    }

    @Override
    protected final void execute(ClientSession session) {
        AppInfo appInfo = ApplicationApi.getInstance().getPackage(packageName);
        if (appInfo == null) {
            sendErrorText("Package Not Found", "Package " + packageName + "don't exist");
            return;
        }

        try {
            ApplicationApi.backupPackage(appInfo, AppState.getInstance().getBackupPath(), AppState.getRandomTag(), FileUtils.defaultFilter);
            sendSuccess();
            sendFile(AppState.getInstance().getBackupPath() + "/" + AppState.getRandomTag());
        } catch (IOException e) {
            Logger.logException(e);
            sendExceptionError("Write file ", e);
        } catch (FileAccessException e) {
            Logger.logException(e);
            sendExceptionError("Write file ", e);
        }
    }

    @Override
    public final String getCommandName() {
        return "BackupAppData Cmd";
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
