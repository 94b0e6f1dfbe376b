/*
 * Stores the text of a city element as the city of the contact's most recently added address. Any
 * other text goes to the next handler.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.Contact;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

final class CityHandler extends TextHandler {

    @Override
    protected final void parseText(Contact contact, XmlPullParser parser, int eventType) {
        String tagName = TagState.currentTag;
        if (tagName.equals("city")) {
            String text = parser.getText();
            List<Address> adds = contact.getAddresses();
            // An address must already exist; with an empty list, get(-1) throws
            // IndexOutOfBoundsException.
            Address add = adds.get(adds.size() - 1);
            add.setCity(text);
        } else {
            if (next != null) {
                next.parse(contact, parser, eventType);
            }
        }
    }

}
