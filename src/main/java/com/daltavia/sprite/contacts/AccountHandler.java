/*
 * Handles account elements in two steps. The start tag keeps the type attribute. The text that
 * follows is the account name, and with it a ContactAccount of that name and type is added to the
 * contact. Events for other elements go down the chain.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.ContactAccount;
import com.daltavia.sprite.contact.Contact;

import org.xmlpull.v1.XmlPullParser;

final class AccountHandler extends ElementHandler {

    /**
     * ContactAccount hashes on both fields, so it is built only once the name has arrived.
     */
    private String type;

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            if (parser.getName().equals("account")) {
                type = parser.getAttributeValue(null, "type");
                return;
            }

        } else if (eventType == XmlPullParser.TEXT) {
            if (TagState.currentTag.equals("account")) {
                contact.addAccount(new ContactAccount(parser.getText(), type));
                return;
            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }

    }
}
