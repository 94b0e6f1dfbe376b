package com.daltavia.sprite.server;

import com.daltavia.sprite.command.ClientCommand;
import com.daltavia.sprite.command.CommandException;
import com.daltavia.sprite.command.CommandParser;
import com.daltavia.sprite.command.FileCommand;
import com.daltavia.sprite.command.ParseResult;
import com.daltavia.sprite.logging.Logger;

/**
 * The prepocess class of tcpserver for client comamnd parser
 * 
 * 
 */
public final class ClientSession {
    private byte[] buffer;

    private SessionListener sessionListener;

    private int sessionId;

    private boolean headerParsed = false;

    private ClientCommand packet;

    private TcpServer server;

    /**
     * Constructor of session class.
     * 
     * @param sessionId Session ID
     * @param server Server parent
     */
    public ClientSession(int sessionId, TcpServer server) {
        this.server = server;

        // Session ID, every session unique
        this.sessionId = sessionId;
    }

    /**
     * Session reset
     */
    public final void reset() {
        headerParsed = false;
        buffer = null;
    }

    /**
     * Deliver packet
     * 
     * @param packet
     */
    public final void deliverPacket(ClientCommand packet) {
        if (this.sessionListener != null) {
            this.sessionListener.onPacket(packet, this);
        }
    }

    /**
     * Set session listener.
     * 
     * @param sessionListener Listener
     */
    final void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Parsing and analysing the received data
     * 
     * @param data The input date
     */
    public final void receiveData(final byte[] data) {
        final String tag = "ClientSession";
        Logger.logDebugWithModule(tag, "[ClientSession]Receive Packet [len:" + data.length + "]");
        if (headerParsed && sessionListener != null && data.length != 0) {
            Logger.logDebugWithModule(tag, "[ClientSession]**************************New Data*************");
            sessionListener.onPacketData(packet, data);
        } else if (!headerParsed) {
            byte[] newBuffer = null;
            ParseResult parseResult = new ParseResult();
            try {
                byte[] oldBuffer = buffer;
                int length = oldBuffer == null ? 0 : oldBuffer.length;
                newBuffer = new byte[length + data.length];
                buffer = newBuffer;

                // The content of the old buffer is copied to the header of the
                // new buffer
                if (oldBuffer != null)
                    System.arraycopy(oldBuffer, 0, newBuffer, 0, length);

                // The incoming data append to the new buffer back
                System.arraycopy(data, 0, newBuffer, length, data.length);

                // Only the data null characters, waiting for the next package
                // data
                int nullIdx = 0;
                for (; nullIdx < data.length && data[nullIdx] != '\0'; ++nullIdx) {
                }
                if (nullIdx == data.length) {
                    return;
                }

                // Try to parse command
                packet = CommandParser.parseCommand(this.sessionId, newBuffer, parseResult);

                // point to the first speical postion
                if (parseResult.offset != -1) {
                    headerParsed = true;
                    int bufferOffset = (int) parseResult.offset;
                    byte[] reservedBuffer = null;
                    if (newBuffer.length - bufferOffset > 0) {
                        reservedBuffer = new byte[newBuffer.length - bufferOffset];
                        System.arraycopy(newBuffer, bufferOffset, reservedBuffer, 0, reservedBuffer.length);
                    }

                    sessionListener.onHeaderParsed(packet, this);

                    if (reservedBuffer != null) {
                        if (packet instanceof FileCommand) {
                            // When there are more accurate data, delivering to
                            // the
                            // listener
                            sessionListener.onPacketData(packet, reservedBuffer);
                        } else {
                            reset();
                            receiveData(reservedBuffer);
                        }

                    } else if (!(packet instanceof FileCommand)) {
                        reset();
                    }
                } else {
                    Logger.logInfoWithModule(tag, "Waiting for more data to recognize the command");
                }
            } catch (CommandException e) {
                e.printStackTrace();
                reset();
                server.sendError(sessionId, e.getMessage());
            }
        }
    }

    public final void notifyReady() {
        if (this.sessionListener != null) {
            this.sessionListener.onReady();
        }
    }

    /**
     * Gets the current session ID.
     * 
     * @return Session ID
     */
    public final int getSessionId() {
        return sessionId;
    }
}
