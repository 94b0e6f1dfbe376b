package com.daltavia.sprite.server;

import com.daltavia.sprite.logging.BitCipher;
import com.daltavia.sprite.logging.Logger;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TcpServer is a simple TCP server which listen to a certain port and
 * communicate with client side.
 * 
 */
public final class TcpServer {
    /** The port the PC reaches through adb forward (the system property daltavia.port moves it). */
    public static final int PORT = Integer.getInteger("daltavia.port", 20505);

    SessionEventListener sessionListener;

    volatile boolean stopped = false;

    Lock lock = new ReentrantLock();

    Condition sendReady = lock.newCondition();

    Object stateLock = new Object();

    static int running = 1;

    /** Session key collection **/
    Map sessionKeys = new ConcurrentHashMap();

    /** Session data queue **/
    ConcurrentHashMap sessionQueues = new ConcurrentHashMap();

    ConcurrentLinkedQueue pendingKeys = new ConcurrentLinkedQueue();

    volatile SendThread sendThread;

    ReceiverListener receiverListener;

    volatile SelectorThread selectorThread;

    ServerSocketChannel serverChannel;

    public TcpServer(ReceiverListener listener) {
        this.receiverListener = listener;
    }

    /**
     * Start server
     */
    public final void start() {
        if (receiverListener == null) {
            throw new RuntimeException("The server hasn't set receiver");
        }
        // The threads of a stop just before are still ending: wait until they are gone.
        while (stopped && (selectorThread != null || sendThread != null)) {
            Thread.yield();
        }
        stopped = false;
        if (selectorThread == null) {
            selectorThread = new SelectorThread(this);
            selectorThread.start();
        }

        if (sendThread == null) {
            sendThread = new SendThread(this);
            sendThread.start();
        }
    }

    /**
     * Sets listener
     * 
     * @param sessionListener Listener
     */
    public final void setSessionListener(SessionEventListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * remove sesssion from ID
     * 
     * @param key SelectionKey
     */
    public final void removeSession(SelectionKey key) {
        final String tag = "TcpServer";
        int sessionId = ((Integer) key.attachment()).intValue();
        // The send and receive threads may both find a lost connection; only the first removal,
        // before a stop clears the keys, is told to the listener.
        boolean known = sessionKeys.remove(Integer.valueOf(sessionId)) != null;
        sessionQueues.remove(Integer.valueOf(sessionId));
        Logger.logInfoWithModule(tag, "**************************--------------------------remove sesssion "
                + sessionId);
        pendingKeys.remove(key);
        if (known && sessionListener != null) {
            sessionListener.onSessionRemoved(sessionId);
        }
    }

    /**
     * Send an error to client
     * 
     * @param sessionId The session ID
     * @param errorInfo error information
     * @return SEND SUCCESS or not
     */
    public final boolean sendError(final int sessionId, String errorInfo) {
        final String tag = "TcpServer";
        // Escape the description so it cannot break out of the XML attribute
        String safeInfo = String.valueOf(errorInfo).replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
        StringBuffer xmlString = new StringBuffer();
        xmlString.append("<error code=\"20\" description=\"" + safeInfo + "\">");
        xmlString.append("</error>");
        xmlString.append("\0");
        Logger.logDebugWithModule(tag, "Send Error to  client:" + xmlString.toString());
        boolean ok = false;
        try {
            byte[] data = xmlString.toString().getBytes("UTF-8");
            BitCipher.encrypt(data, data.length - 2, data.length - 1);
            ok = sendBytes(sessionId, data);
        } catch (UnsupportedEncodingException e) {
            Logger.logErrorWithModule(tag, "Encode error: " + e.toString());
        }
        return ok;
    }

    /**
     * Sending data to client
     * 
     * @param sessionId The session ID
     * @param bytesToSend The sending bytes data
     * @return SEND SUCCESS or not
     */
    public final boolean sendBytes(int sessionId, byte[] bytesToSend) {
        SendQueue sendQueue = null;
        SelectionKey sk = null;
        final String tag = "TcpServer";
        boolean setOk = true;
        sendQueue = ((SendQueue) sessionQueues.get(sessionId));
        if (sendQueue == null) {
            Logger.logInfoWithModule(tag,
                    "The session's -------------- data queue ------------is removed. Can't send any data more.");
            setOk = false;
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(bytesToSend.length);
            buffer.put(bytesToSend, 0, bytesToSend.length);
            buffer.flip();
            sendQueue.sendQueue.offer(buffer);

            sk = (SelectionKey) sessionKeys.get(sessionId);
            if (sk != null) {
                synchronized (sk) {
                    sk.interestOps(sk.interestOps() | SelectionKey.OP_WRITE);
                }
                selectorThread.selector.wakeup();
            } else {
                Logger.logInfoWithModule(tag,
                        "The session's --------selection key------------ is removed. Can't send any data more");
                setOk = false;
            }
        }
        return setOk;
    }

    /**
     * Sending data to client
     * 
     * @param sessionId The session ID
     * @param bytesToSend The sending bytes data
     * @param count Sending bytes count
     * @return SEND SUCCESS or not
     */
    public final boolean sendBytesLength(int sessionId, byte[] bytesToSend, int count) {
        SendQueue sendQueue = null;
        SelectionKey sk = null;
        final String tag = "TcpServer";
        boolean setOk = true;
        sendQueue = ((SendQueue) sessionQueues.get(sessionId));
        if (sendQueue == null) {
            Logger.logInfoWithModule(tag,
                    "The session's -------------- data queue ------------is removed. Can't send any data more.");
            setOk = false;
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(count);
            buffer.put(bytesToSend, 0, count);
            buffer.flip();
            sendQueue.sendQueue.offer(buffer);

            sk = (SelectionKey) sessionKeys.get(sessionId);
            if (sk != null) {
                synchronized (sk) {
                    sk.interestOps(sk.interestOps() | SelectionKey.OP_WRITE);
                }
                selectorThread.selector.wakeup();
            } else {
                Logger.logInfoWithModule(tag,
                        "The session's --------selection key------------ is removed. Can't send any data more");
                setOk = false;
            }
        }
        return setOk;
    }

    /**
     * Stop tcp server
     */
    public final void stop() {
        stopped = true;
        sessionKeys.clear();
        synchronized (stateLock) {
            running = 0;
        }
        // A second stop may come after both threads have ended and cleared their fields.
        SelectorThread selector = selectorThread;
        if (selector != null) {
            selector.wakeUp();
        }
        SendThread sender = sendThread;
        if (sender != null) {
            sender.wakeUp();
        }
    }
}
