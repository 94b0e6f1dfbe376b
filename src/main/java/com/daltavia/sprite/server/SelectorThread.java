/*
 * The TCP server's selector loop. It opens the server socket on TcpServer.PORT (loopback, where
 * adb forward delivers the PC's connection), accepts each PC connection as a session with its own
 * id, send queue and selection key, and tells the session listener. Readable keys go to the receiver,
 * writable ones to the send thread. After TcpServer.stop, wakeUp ends the loop and closes the
 * sockets.
 */
package com.daltavia.sprite.server;

import com.daltavia.sprite.logging.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

final class SelectorThread extends Thread {
    private static int nextSessionId = 1;

    final TcpServer server;

    final Selector selector;

    SelectorThread(TcpServer server) {
        this.server = server;
        setName("SelectorThread");
        try {
            selector = Selector.open();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wakes the selector so that a stopped server leaves its loop.
     */
    final void wakeUp() {
        selector.wakeup();
    }

    @Override
    public final void run() {
        final String tag = "TcpServer";
        try {
            server.serverChannel = ServerSocketChannel.open();
            server.serverChannel.configureBlocking(false);
            server.serverChannel.socket().setReuseAddress(true);
            server.serverChannel.socket().bind(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), TcpServer.PORT));
            server.serverChannel.register(selector, SelectionKey.OP_ACCEPT);
            Logger.logInfoWithModule(tag, "TCP server listening on port " + TcpServer.PORT);
            while (!server.stopped) {
                selector.select();
                Iterator it = selector.selectedKeys().iterator();
                // A connection that comes in after a stop is not taken as a new session.
                while (it.hasNext() && !server.stopped) {
                    SelectionKey key = (SelectionKey) it.next();
                    it.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isAcceptable()) {
                        accept();
                        continue;
                    }
                    if (key.isReadable()) {
                        server.receiverListener.onKeyReady(key);
                    }
                    if (key.isValid() && key.isWritable() && !server.pendingKeys.contains(key)) {
                        server.pendingKeys.offer(key);
                        server.lock.lock();
                        server.sendReady.signalAll();
                        server.lock.unlock();
                    }
                }
            }
        } catch (IOException e) {
            Logger.logErrorWithModule(tag, "Selector error: " + e.toString());
        } finally {
            for (SelectionKey key : selector.keys()) {
                try {
                    key.channel().close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
            try {
                selector.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
            server.selectorThread = null;
        }
    }

    private void accept() throws IOException {
        SocketChannel channel = server.serverChannel.accept();
        if (channel == null) {
            return;
        }
        channel.configureBlocking(false);
        Integer sessionId = Integer.valueOf(nextSessionId++);
        server.sessionQueues.put(sessionId, new SendQueue(server));
        server.sessionKeys.put(sessionId, channel.register(selector, SelectionKey.OP_READ, sessionId));
        if (server.sessionListener != null) {
            server.sessionListener.onSessionAdded(sessionId.intValue(), channel);
        }
    }
}
