/*
 * Reads contacts from an XML stream one people element at a time and exposes them as an iterator
 * over Contact objects. The constructor builds a UTF-8 pull parser and calls advance once to read
 * the num attribute of the peoples root into count, leaving the parser on the first people start
 * tag. A contact spans many parser events: advance creates the Contact from the people tag's
 * attributes, then hands every nested start tag and every non-blank text to
 * ContactParserFactory.chain until the matching people end tag. The static TagState.currentTag
 * carries the name of the element being filled between those calls, and the end-tag branch clears
 * it.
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

import com.daltavia.sprite.contact.Contact;

/**
 * read and parse the xml stream as a contact object iterator
 * 
 */
public final class ContactReader implements RecordReader {

    private InputStream input = null;

    /**
     * Replaced by a new Contact at each people start tag, so each next call returns a different
     * object.
     */
    private Contact contact = null;

    /**
     * The total declared by the num attribute, not the number of contacts actually read.
     */
    private int count;

    private XmlPullParser parser = null;

    /**
     * Set at the end of the document or after a parse error; hasNext returns its negation.
     */
    private boolean finished = false;

    public ContactReader(InputStream stream) {
        this.input = stream;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(this.input, "utf-8");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        advance();
    }

    /**
     * Consumes events from the current one until the peoples root or the end of a whole people
     * element, then skips ahead to the next people start tag. A peoples tag without num makes
     * Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    private void advance() {
        try {
            int eventType = parser.getEventType();
            boolean done = false;
            while (!done) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    break;
                case XmlPullParser.START_TAG:
                    // Any start tag other than peoples or people is treated as a contact detail.
                    // Its name is stored in TagState.currentTag before the chain runs; this is the
                    // same shared state the TEXT branch checks.
                    String ctag = parser.getName();
                    if (ctag.equals("peoples")) {
                        // peoples tag
                        Map<String, String> attrs = new HashMap<String, String>();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        count = Integer.parseInt(attrs.get("num"));
                        done = true;
                    } else if (ctag.equals("people")) {
                        contact = new Contact();
                        Map<String, String> attrs = new HashMap<String, String>();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        ContactParserFactory.parseName(contact, attrs);
                    } else {
                        TagState.currentTag = ctag;
                        ContactParserFactory.chain.parse(contact, parser, eventType);
                    }
                    break;
                // Only the people end tag ends a contact. Every end tag clears currentTag, so text
                // that follows a closed child element is not passed to the chain.
                case XmlPullParser.END_TAG:
                    String tag = parser.getName();
                    if (tag.equals("people")) {
                        done = true;
                    }
                    TagState.currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    if (TagState.currentTag != null) {
                        // Whitespace-only text, such as indentation between elements, is dropped;
                        // for example "\n  " trims to empty and never reaches the chain.
                        if (parser.getText() == null || parser.getText().trim().equals("")) {
                            break;
                        }
                        // text, handle all
                        ContactParserFactory.chain.parse(contact, parser, eventType);
                    }
                    break;
                default:
                    break;
                }
                // read the next event
                parser.next();
                eventType = parser.getEventType();
            }
            // skip to the next people start tag or the end of the document
            while (eventType != XmlPullParser.END_DOCUMENT
                    && !(eventType == XmlPullParser.START_TAG && parser.getName().equals("people"))) {
                parser.next();
                eventType = parser.getEventType();
            }

            // With no further people tag, the contact just built is the last one, so hasNext turns
            // false before next returns it.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                finished = true;
            }
        } catch (XmlPullParserException e) {
            // Errors are printed rather than thrown; setting finished ends iteration.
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
        // Guards against calls after the last contact.
        if (finished) {
            throw new NoSuchElementException("No more Contact");
        }
        advance();
        return contact;
    }

    public void remove() {
        throw new UnsupportedOperationException("Don't suppport remove opeartion");
    }

}
