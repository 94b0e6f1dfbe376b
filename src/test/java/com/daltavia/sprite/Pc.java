/*
 * Test side of the PC assistant: a socket to the phone's TCP server that sends encrypted commands
 * and reads the decrypted messages back, turning the phone while it waits.
 */
package com.daltavia.sprite;

import com.daltavia.sprite.logging.BitCipher;
import com.daltavia.sprite.server.TcpServer;
import com.daltavia.sprite.stubs.PcClient;
import com.daltavia.sprite.stubs.PhoneHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Holds one socket for its whole life; close ends it, so tests open it in try-with-resources.
 */
final class Pc implements AutoCloseable {
    final Socket socket;
    final PhoneHost host;

    Pc(PhoneHost host) throws Exception {
        this.host = host;
        Socket connected = null;
        // Up to 101 tries 50 ms apart, turning the host between them, since the server socket is
        // bound by the selector thread only after the host has started; the last IOException is
        // thrown.
        for (int i = 0; connected == null; i++) {
            try {
                connected = new Socket("localhost", TcpServer.PORT);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                host.turn();
                Thread.sleep(50);
            }
        }
        socket = connected;
        // A 50 ms timeout makes each blocked read return often, so the wait loops below can turn
        // the host while the phone works.
        socket.setSoTimeout(50);
    }

    static byte[] encrypt(String xml) {
        return PcClient.message(xml);
    }

    void send(String xml) throws IOException {
        sendRaw(encrypt(xml));
    }

    /**
     * Bytes go out as given, which is how file contents follow their header.
     */
    void sendRaw(byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
    }

    /** The next whole message, decrypted, or null after 20 s without one. */
    String read() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        // The 20 s deadline is for the whole message; each read timeout turns the host and tries
        // again.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int b;
            try {
                b = in.read();
            } catch (SocketTimeoutException e) {
                host.turn();
                continue;
            }
            // End of stream means the phone closed the connection, so there is no message.
            if (b == -1) {
                return null;
            }
            // A zero byte ends a message and is not part of it.
            if (b == 0) {
                byte[] data = message.toByteArray();
                // copyOf pads with a zero, so a 5-byte message becomes a 6-byte array ending in 0;
                // decrypt gets 4 and 5 and only the first 5 bytes make the string.
                byte[] withZero = java.util.Arrays.copyOf(data, data.length + 1);
                BitCipher.decrypt(withZero, data.length - 1, data.length);
                return new String(withZero, 0, data.length, StandardCharsets.UTF_8);
            }
            message.write(b);
        }
        return null;
    }

    /** Reads messages until one that contains text, which it returns. */
    String readUntil(String text) throws IOException {
        String message;
        // A null read ends the search, so a message that never comes gives null after one 20 s
        // wait.
        while ((message = read()) != null) {
            if (message.contains(text)) {
                return message;
            }
        }
        return null;
    }

    /** Raw bytes, as a file the phone sends after announcing it. */
    byte[] readBytes(int count) throws IOException {
        byte[] data = new byte[count];
        int got = 0;
        while (got < count) {
            try {
                // A read may return fewer bytes than asked; got moves on by n until count bytes
                // are in.
                int n = socket.getInputStream().read(data, got, count - got);
                if (n == -1) {
                    throw new IOException("closed after " + got);
                }
                got += n;
            } catch (SocketTimeoutException e) {
                // A timeout loses no bytes; the host is turned and the read is tried again at the
                // same offset.
                host.turn();
            }
        }
        return data;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
