/*
 * Base of the handler chain. Each handler holds a link to its successor and decides in parse
 * whether to consume an event or pass it on.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;

import org.xmlpull.v1.XmlPullParser;

/**
 * The Chain of Responsibility pattern to parse XML
 */
abstract class ElementHandler {

    /**
     * null marks the end of the chain, so subclasses check it before forwarding.
     */
    protected ElementHandler next = null;

    public final void setNext(ElementHandler next) {
        this.next = next;
    }

    public abstract void parse(Contact contact, XmlPullParser parser, int eventType);
}
