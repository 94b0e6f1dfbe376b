/*
 * Writes the text of a postalcode element into the last address of the contact. Any other text is
 * forwarded to the next handler.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.Contact;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

final class PostalCodeHandler extends TextHandler {

    @Override
    protected final void parseText(Contact contact, XmlPullParser parser, int eventType) {
        String tagName = TagState.currentTag;
        if (tagName.equals("postalcode")) {
            String text = parser.getText();
            List<Address> adds = contact.getAddresses();
            // Depends on an address start tag having come first; an empty list makes get(-1) throw
            // IndexOutOfBoundsException.
            Address add = adds.get(adds.size() - 1);
            add.setPostalCode(text);
        } else {
            if (next != null) {
                next.parse(contact, parser, eventType);
            }
        }
    }

}
