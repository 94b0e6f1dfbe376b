package com.daltavia.sprite.server;

import java.util.concurrent.ConcurrentLinkedQueue;

final class SendQueue {
    /** Waiting to be sent to the queue's data **/
    ConcurrentLinkedQueue sendQueue;

    final TcpServer server;

    public SendQueue(TcpServer server) {
        this.server = server;
        sendQueue = new ConcurrentLinkedQueue();

    }

}
