package com.daltavia.sprite.command;

import android.text.TextUtils;

import com.daltavia.sprite.logging.FileUtils;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;
import com.daltavia.sprite.state.AppState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

public final class TransferFileCmd extends FileCommand implements AttributeHolder {
    private long fileSize;
    private boolean dataReady;
    private String md5 = "";
    private boolean finished = false;
    private String tempFilePath;

    private LinkedList dataQueue = new LinkedList();
    private volatile boolean receiveDone = false;
    private Object lock = new Object();
    private long receivedBytes = 0;
    /** The session of a refused transfer, set by refuse. */
    private ClientSession refusedSession;

    public TransferFileCmd(int clientId) {
        super(clientId);
    }

    @Override
    public final void setSize(long size) {
        fileSize = size;
    }

    @Override
    public final String getCommandName() {
        return "Transe File Cmd : File size:" + fileSize + " md5Str:" + md5;
    }

    @Override
    protected final void execute(ClientSession session) {
        if (AppState.getInstance().getPimBackupPath() == null) {
            sendErrorText("OutOfMemory", "手机空间或者Sd卡不足");
            return;
        }

        File dest = new File(tempFilePath);
        File destDir = dest.getParentFile();
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new RuntimeException("Can't make dir " + destDir.toString());
        }

        if (dest.exists()) {
            dest.delete();
        }

        OutputStream writer = null;

        try {
            long sizeWritten = 0;
            IOException writeError = null;

            writer = new BufferedOutputStream(new FileOutputStream(dest));

            while (true) {
                if (receiveDone) {
                    break;
                }

                synchronized (lock) {
                    while(!dataReady) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            /* Stop receiving; the file is not checked */
                            session.reset();
                            return;
                        }
                    }

                    byte[] dataPacket = (byte[]) dataQueue.poll();

                    if (dataPacket != null) {
                        sizeWritten += dataPacket.length;
                        Logger.logInfoWithModule("TranseferFileCmd", "[TranseFileCmd]--Save data packet [len:" + dataPacket.length + "]" +
                                "Save to file [" + BackupCmd.backupPath + "]+  Need bytes num: " + (fileSize-sizeWritten));
                        /* Write the data stream into the file stream */
                        try {
                            writer.write(dataPacket);
                            writer.flush();
                        } catch (IOException e) {
                            writeError = e;
                        }
                        if (dataQueue.size() == 0) {
                            dataReady = false;
                        }
                        if (sizeWritten == fileSize) {
                            receiveDone = true;
                            if (writeError != null) {
                                throw writeError;
                            }
                            break;
                        }
                    }
                    /* Feed watch dog */
                    feedWatchdog();
                }
            }
        } catch (IOException e) {
            session.reset();
            Logger.logException(e);
            sendExceptionError("手机存储空间不足 OutOfMemory", e);
            return;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        session.reset();

        String md5Checksum = FileUtils.md5(dest);
        if (md5Checksum == null || !md5Checksum.equals(md5)) {
            Logger.logDebugWithModule("TranseferFileCmd", "[Transefer File Cmd]******************Md5 check error*****************");
            sendErrorText("Recive File", "Md5 check failue");
            return;
        }

        sendSuccess();

        synchronized (this) {
            finished = true;
        }
    }

    @Override
    public final void setMd5sum(String md5) {
        this.md5 = md5;
    }

    @Override
    public final String toString() {
        return "TranseferFile";
    }

    @Override
    public final void setAttributes(Map attributes) {
        if (attributes == null) {
            throw new RuntimeException("Don't forget to set temp file for transefer file ");
        }

        if (TextUtils.isEmpty((CharSequence) attributes.get("tempfilename"))) {
            throw new RuntimeException("Don't forget to set temp file for transefer file ");
        }

        tempFilePath = (String) attributes.get("tempfilename");
    }

    @Override
    public final Map getAttributes() {
        return null;
    }

    /**
     * Refuses the transfer: the bytes that its header announced are taken off the session and
     * dropped, and the session reads what follows them as commands again.
     */
    public final void refuse(ClientSession session) {
        synchronized (lock) {
            refusedSession = session;
            receivedBytes = 0;
            // the bytes already queued are counted again; the empty packet ends a transfer whose
            // bytes are all in (or that announced none)
            dataQueue.offer(new byte[0]);
            while (!dataQueue.isEmpty()) {
                setData((byte[]) dataQueue.poll());
            }
        }
    }

    @Override
    public final void setData(byte[] data) {
        byte[] next = null;
        synchronized(lock) {
            if (refusedSession != null) {
                // Refused: the announced bytes are dropped, and what follows them is the next commands
                long over = receiveDone ? data.length : receivedBytes + data.length - fileSize;
                receivedBytes += data.length;
                if (over >= 0 && !receiveDone) {
                    receiveDone = true;
                    refusedSession.reset();
                }
                if (over > 0) {
                    next = Arrays.copyOfRange(data, (int) (data.length - over), data.length);
                }
            } else if (!receiveDone) {
                dataQueue.offer(data);
                receivedBytes += data.length;
                Logger.logInfoWithModule("TranseferFileCmd", "[TranseFileCmd  Receiver Thread]--Receive data packet [len:"
                        + data.length + "]  need bytes num:" + (fileSize-receivedBytes));
                dataReady = true;
                lock.notifyAll();
            }
        }
        if (next != null) {
            refusedSession.receiveData(next);
        }
    }

    @Override
    public final boolean isValid() {
        return true;
    }

    @Override
    public final synchronized boolean isEnabled() {
        return finished;
    }

    @Override
    public final String getDescription() {
        throw new RuntimeException("No next cmd");
    }

}
