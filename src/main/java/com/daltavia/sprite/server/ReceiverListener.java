/*
 * Callbacks for a readable selection key and for a session whose connection ended.
 */
package com.daltavia.sprite.server;

import java.nio.channels.SelectionKey;

public interface ReceiverListener {
    void onKeyReady(SelectionKey key);

    void onSessionLost(int id);
}
