/*
 * Passes the text of each note element to the contact's addNote, and forwards text of other
 * elements down the chain.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;

import org.xmlpull.v1.XmlPullParser;

final class NoteHandler extends TextHandler {

    @Override
    protected final void parseText(Contact contact, XmlPullParser parser, int eventType) {
        String tagName = TagState.currentTag;
        if (tagName.equals("note")) {
            String text = parser.getText();
            // Called once per note text event, so two note elements lead to two addNote calls.
            contact.addNote(text);
        } else {
            if (next != null) {
                next.parse(contact, parser, eventType);
            }
        }
    }

}
