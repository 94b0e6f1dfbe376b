/*
 * Background thread that batches restore progress for RestoreCmd. The restore loop calls report to
 * record the newest total and count for a data type, and run wakes every 200 ms to send one
 * progress message for each type recorded since the last send. The thread ends when a send fails
 * or it is interrupted, and then marks itself done. awaitFinish lets the restoring thread block
 * until that happens or until cancel has been called.
 */
package com.daltavia.sprite.command;

import com.daltavia.sprite.logging.Logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

final class RestoreReportThread extends Thread {
    /**
     * Holds RestoreDataType constants in insertion order. Enum constants are singletons, so reporting
     * the same type again only updates its figures, and a burst of reports between two flushes
     * yields one message carrying the latest count.
     */
    private Set pendingItems =
        Collections.synchronizedSet(new LinkedHashSet());

    private boolean cancelled;

    final RestoreCmd owner;
    
	private boolean done;

    public RestoreReportThread(RestoreCmd restoreCmd)
    {
        super("ReportThread");
        cancelled = false;
		done = false;
        owner = restoreCmd;
    }

    private synchronized boolean isCancelled()
    {
        return cancelled;
    }

    private synchronized boolean isDone()
    {
        return done;
    }
    
    private synchronized void markDone()
    {
    	done = true;
    	notifyAll();
    }

    /**
     * Removes each item before sending it and stops at the first failed send, returning false so
     * run leaves its loop; items not yet reached stay pending.
     */
    private boolean flushPending()
    {
        StringBuffer messageBuffer;
        synchronized (pendingItems)
        {
		for (Iterator it = pendingItems.iterator(); it.hasNext();)
        {
            RestoreDataType type = (RestoreDataType)it.next();
            it.remove();
            messageBuffer = new StringBuffer();
    		// Produces e.g. <progresses name="Restore"><contacts num="120"
    		// count="45"></contacts></progresses>.
    		messageBuffer.append("<" + "progresses" + " name=\"Restore\">")
    		.append("<" + type + " " + "num=\""+type.getTotal()+"\""
    				+ " " + "count=\"" +type.getCurrent()+ "\"" + ">")
    		.append("</" +type+ ">")
    		.append("</" + "progresses" + ">");

            if (!owner.sendMessage(messageBuffer.toString(), false))
                return false;
        }
        }

        return true;
    }

    private void finishReport()
    {
    	markDone();
        Logger.logDebugWithModule("RestoreCmd", "**************Report thread report finish***********************");
    }
    
    /**
     * Wakes any thread waiting in awaitFinish and interrupts this thread; run then skips its final
     * flush because cancelled is already set.
     */
    public synchronized void cancel()
    {
        cancelled = true;
        notifyAll();
        if (isAlive())
            super.interrupt();
    }

    public boolean report(RestoreDataType type, int max, int cur)
    {
        type.setTotal(max);
        type.setCurrent(cur);
        pendingItems.add(type);
        return !isDone() && !isCancelled();
    }

    public void awaitFinish()
    {
        Logger.logInfoWithModule("RestoreCmd", "CmdThread Wait for report thread to quit");
        synchronized (this)
        {
            while(! isCancelled() && !isDone())
            {
                try
                {
                    // Woken by markDone or cancel; an interrupt here is only logged, and the loop
                    // checks the flags again.
                    wait();
                }
                catch (InterruptedException e)
                {
                    Logger.logDebugWithModule("RestoreCmd", "Wait for Quit function is interupted");
                }
            }
        }
        
    }

    @Override
    public void interrupt()
    {
        super.interrupt();
    }

    @Override
    public void run()
    {
    	Logger.logDebugWithModule("RestoreCmd", "*****************Report thread prepare to report********************");
    	
        try {
           do {
        	   Logger.logDebugWithModule("RestoreCmd", "Report thread  Sleep for 200");
               Thread.sleep(200);
           } while (flushPending());
           finishReport();
       } catch (InterruptedException e) {
    	   Logger.logInfoWithModule("RestoreCmd", "Report thread  interupted");
           // After an interrupt without cancel, progress recorded since the last tick is still
           // sent once.
           if (!isCancelled())
               flushPending();
           finishReport();
       }
        
    }
}
