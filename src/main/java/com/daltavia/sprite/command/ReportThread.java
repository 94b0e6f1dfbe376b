package com.daltavia.sprite.command;

import com.daltavia.sprite.logging.Logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Separate thread from command execute thread to report backup status
 */
final class ReportThread extends Thread {
    private Set pendingTypes = Collections.synchronizedSet(new LinkedHashSet());
    private boolean cancelled = false;
    private boolean finished = false;
    final BackupCmd owner;

    public ReportThread(BackupCmd backupCmd) {
        super("ReportThread");

        owner = backupCmd;
    }

    public final synchronized void cancel() {
        cancelled = true;
        notifyAll();
        if(isAlive()) {
            interrupt();
        }
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    private synchronized void markFinished() {
        finished = true;
        notifyAll();
    }

    public final boolean report(DataType type, int num, int count) {
        type.setNum(num);
        type.setCount(count);
        pendingTypes.add(type);

        return !isFinished() && !isCancelled();
    }

    /**
     * Report the pending data type
     * 
     * @return false if sending a report failed
     */
    private boolean reportPending() {
        synchronized (pendingTypes) {
        Iterator iterator = pendingTypes.iterator();
        while (iterator.hasNext()) {
            DataType type = (DataType) iterator.next();
            iterator.remove();

            StringBuffer sb = new StringBuffer();
            sb.append("<progresses name=\"Backup\">");
            sb.append("<" + type + " num=\"" + type.getNum() + "\" count=\"" + type.getCount() + "\">");
            sb.append("</" + type + ">");
            sb.append("</progresses>");

            if (!owner.sendMessage(sb.toString(), false)) {
                return false;
            }
        }
        }
        return true;
    }

    private void reportFinish() {
        markFinished();

        Logger.logDebugWithModule("BackupCmd", "**************Report thread report finish***********************");
    }

    public final void awaitFinish() {
        Logger.logInfoWithModule("BackupCmd", "CmdThread Wait for report thread to quit");

        synchronized (this) {
            while (!isCancelled() && !isFinished()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Logger.logDebugWithModule("BackupCmd", "Wait for Quit function is interupted");
                }
            }
        }
    }

    @Override
    public final void run() {
        Logger.logDebugWithModule("BackupCmd", "*****************Report thread prepare to report********************");

        try {
            do {
                Logger.logDebugWithModule("BackupCmd", "Report thread  Sleep for 200");

                Thread.sleep(200);
            } while (reportPending());

            reportFinish();
        } catch (InterruptedException e) {
            Logger.logInfoWithModule("BackupCmd", "Report thread  interupted");

            if (!isCancelled()) {
                reportPending();
            }
            reportFinish();
        }
    }
}
