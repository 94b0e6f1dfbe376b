/*
 * Base for handlers that react only to text. Non-TEXT events skip parseText and go straight to the
 * next handler.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;

import org.xmlpull.v1.XmlPullParser;

abstract class TextHandler extends ElementHandler {
    /**
     * A subclass must forward to next itself when the text is not its own, or the event stops at
     * that subclass.
     */
    protected abstract void parseText(Contact contact, XmlPullParser parser, int eventType);

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.TEXT) {
            parseText(contact, parser, eventType);
        } else {
            if (next != null) {
                next.parse(contact, parser, eventType);
            }
        }
    }

}
