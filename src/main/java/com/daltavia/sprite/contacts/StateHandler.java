/*
 * Sets the text of a state element as the state of the contact's most recent address. Text of
 * other elements is forwarded.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.Contact;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

final class StateHandler extends TextHandler {

    @Override
    protected final void parseText(Contact contact, XmlPullParser parser, int eventType) {
        String tagName = TagState.currentTag;
        if (tagName.equals("state")) {
            String text = parser.getText();
            List<Address> adds = contact.getAddresses();
            // Fails with IndexOutOfBoundsException if no address has been added yet.
            Address add = adds.get(adds.size() - 1);
            add.setRegion(text);
        } else {
            if (next != null) {
                next.parse(contact, parser, eventType);
            }
        }
    }

}
