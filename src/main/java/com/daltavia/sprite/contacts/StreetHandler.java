/*
 * Copies the text of a street element into the last address of the contact. Other text goes to the
 * next handler.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.Contact;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

final class StreetHandler extends TextHandler {

    @Override
    protected final void parseText(Contact contact, XmlPullParser parser, int eventType) {
        String tagName = TagState.currentTag;
        if (tagName.equals("street")) {
            String text = parser.getText();
            List<Address> adds = contact.getAddresses();
            // The address list must be non-empty, or get(-1) throws IndexOutOfBoundsException.
            Address add = adds.get(adds.size() - 1);
            add.setStreet(text);
        } else {
            if (next != null) {
                next.parse(contact, parser, eventType);
            }

        }
    }

}
