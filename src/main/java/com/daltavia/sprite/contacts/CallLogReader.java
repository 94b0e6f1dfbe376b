/*
 * Pulls call-log records one at a time from an XML stream and exposes them as an iterator over
 * CallRecord objects. The constructor sets up a UTF-8 pull parser and runs advance once. That
 * first pass reads the num attribute of the calllogs root into count and leaves the parser on the
 * first calllog start tag. Each next call runs advance again: it turns the current calllog tag's
 * attributes into a record through ContactParserFactory.parseCallLog, then moves the parser on to
 * the following calllog tag or to the end of the document, where finished is set. Because iterator
 * returns this, a stream can be walked only once.
 */
package com.daltavia.sprite.contacts;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.daltavia.sprite.contact.CallRecord;

/**
 * read and parse the xml stream as a call log object iterator
 * 
 */
public final class CallLogReader implements RecordReader {

    private InputStream input = null;

    /**
     * Holds the record built by the latest advance, which next returns; it stays null until next
     * is first called.
     */
    private CallRecord callLog = null;

    /**
     * The total declared by the root's num attribute, not a tally of the records actually read.
     */
    private int count;

    private XmlPullParser m_xpp = null;

    /**
     * Set once the parser reaches the end of the document or an error stops parsing; hasNext
     * reports its negation.
     */
    private boolean finished = false;

    public CallLogReader(InputStream stream) {
        this.input = stream;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            m_xpp = factory.newPullParser();
            m_xpp.setInput(this.input, "utf-8");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        advance();
    }

    /**
     * Starting from the parser's current event, consumes events until it meets the calllogs root
     * or a calllog tag, then positions the parser on the next calllog tag. A calllogs tag without
     * num makes Integer.parseInt throw NumberFormatException, which escapes this method because
     * only parser and I/O exceptions are caught.
     */
    private void advance() {
        try {
            int eventType = m_xpp.getEventType();
            boolean done = false;
            while (!done) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    break;
                case XmlPullParser.START_TAG:
                    if (m_xpp.getName().equals("calllogs")) {
                        Map<String, String> attrs = new HashMap<String, String>();
                        for (int i = 0; i < m_xpp.getAttributeCount(); i++) {
                            attrs.put(m_xpp.getAttributeName(i), m_xpp.getAttributeValue(i));
                        }
                        count = Integer.parseInt(attrs.get("num"));
                        done = true;
                    } else if (m_xpp.getName().equals("calllog")) {
                        Map<String, String> attrs = new HashMap<String, String>();
                        for (int i = 0; i < m_xpp.getAttributeCount(); i++) {
                            attrs.put(m_xpp.getAttributeName(i), m_xpp.getAttributeValue(i));
                        }
                        callLog = ContactParserFactory.parseCallLog(attrs);
                        done = true;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                // read the next event
                m_xpp.next();
                eventType = m_xpp.getEventType();
            }
            // skip to the next calllog start tag or the end of the document
            while (eventType != XmlPullParser.END_DOCUMENT
                    && !(eventType == XmlPullParser.START_TAG && m_xpp.getName().equals("calllog"))) {
                m_xpp.next();
                eventType = m_xpp.getEventType();
            }

            // Finding no further calllog tag means the record just parsed was the last, so hasNext
            // is already false when next hands it back.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                finished = true;
            }
        } catch (XmlPullParserException e) {
            // Errors are printed, not thrown; marking the reader finished makes hasNext false, so
            // iteration simply stops.
            e.printStackTrace();
            finished = true;
        } catch (IOException e) {
            e.printStackTrace();
            finished = true;
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    public boolean hasNext() {
        return !finished;
    }

    public Iterator iterator() {
        return this;
    }

    public Object next() {
        // Guards against calls after the last record.
        if (finished) {
            throw new NoSuchElementException("No more Sms");
        }
        advance();
        return callLog;
    }

    public void remove() {
        throw new UnsupportedOperationException("Don't suppport remove opeartion");
    }

}
