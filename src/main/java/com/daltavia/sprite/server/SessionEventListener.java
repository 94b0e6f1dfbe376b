/*
 * Notified of each session added with its channel, and of removals.
 */
package com.daltavia.sprite.server;

import java.nio.channels.SocketChannel;

public interface SessionEventListener {
    void onSessionAdded(int id, SocketChannel channel);

    void onSessionRemoved(int id);
}
