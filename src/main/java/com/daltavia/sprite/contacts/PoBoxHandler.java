/*
 * Stores the text of a pobox element on the contact's most recent address. Other text is passed
 * along the chain.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.Contact;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

final class PoBoxHandler extends TextHandler {
    @Override
    protected final void parseText(Contact contact, XmlPullParser parser, int eventType) {
        String tagName = TagState.currentTag;
        if (tagName.equals("pobox")) {
            String text = parser.getText();
            List<Address> adds = contact.getAddresses();
            // Needs an address already in the list; an empty list throws IndexOutOfBoundsException
            // on get(-1).
            Address add = adds.get(adds.size() - 1);
            add.setPoBox(text);
        } else {
            if (next != null) {
                next.parse(contact, parser, eventType);
            }
        }
    }
}
