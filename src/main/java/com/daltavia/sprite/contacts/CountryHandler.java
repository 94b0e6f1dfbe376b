/*
 * Writes the text of a country element into the last address of the contact. Text of any other
 * element is forwarded.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.Contact;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

final class CountryHandler extends TextHandler {

    @Override
    protected final void parseText(Contact contact, XmlPullParser parser, int eventType) {
        String tagName = TagState.currentTag;
        if (tagName.equals("country")) {
            String text = parser.getText();
            List<Address> adds = contact.getAddresses();
            // Relies on a preceding address start tag; an empty address list makes get(-1) throw
            // IndexOutOfBoundsException.
            Address add = adds.get(adds.size() - 1);
            add.setCountry(text);
        } else {
            if (next != null) {
                next.parse(contact, parser, eventType);
            }
        }
    }

}
