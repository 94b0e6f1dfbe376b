/*
 * Pairs a recognised backup entry's type with the zip stream positioned at its data, as returned
 * by RestoreCmd.nextEntry.
 */
package com.daltavia.sprite.command;

import java.io.InputStream;

/**
 * A backup zip entry with its data type and stream.
 */
final class DataEntry {
    RestoreDataType type;
    InputStream stream;

    /**
     * Construct an entry with a type and its data stream.
     * @param type sms, contact or call log data type
     * @param stream the data stream of the xml data
     */
    public DataEntry(RestoreDataType type, InputStream stream)
    {
        this.type = type;
        this.stream = stream;
    }
}
