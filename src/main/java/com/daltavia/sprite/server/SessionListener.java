/*
 * Receives a session's parsed command header first, then the body bytes that follow it, plus
 * delivery and readiness notices.
 */
package com.daltavia.sprite.server;

import com.daltavia.sprite.command.ClientCommand;

/**
 * Tcp server session listener.
 * 
 */

public interface SessionListener {
    void onPacketData(ClientCommand p, byte[] data);

    void onHeaderParsed(ClientCommand p, ClientSession session);

    void onPacket(ClientCommand p, ClientSession session);

    void onReady();
}
