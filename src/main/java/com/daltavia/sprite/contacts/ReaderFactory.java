/*
 * Declares one factory method per record kind, each wrapping an input stream in a RecordReader.
 */
package com.daltavia.sprite.contacts;

import java.io.InputStream;

public interface ReaderFactory {

    public RecordReader createContactReader(InputStream input);

    public RecordReader createSmsReader(InputStream input);

    public RecordReader createCallLogReader(InputStream input);

}
