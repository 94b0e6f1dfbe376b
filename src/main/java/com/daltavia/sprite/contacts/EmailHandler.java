/*
 * Builds Email entries in two steps. The start tag of an email element adds an Email with type,
 * label and a numeric primary. The following text event sets the address on that same last email.
 * Events for other elements go down the chain.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.Email;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class EmailHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            if (elementName.equals("email")) {

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                String type = map.get("type");
                String label = map.get("label");
                String primary = map.get("primary");

                // The address is not known yet at the start tag; it arrives with the next TEXT
                // event. A missing primary throws NumberFormatException.
                contact.addEmail(new Email(type, label, Integer.parseInt(primary)));
                return;
            }

        } else if (eventType == XmlPullParser.TEXT) {
            String tagName = TagState.currentTag;
            if (tagName.equals("email")) {
                String text = parser.getText();
                List<Email> emailList = contact.getEmails();
                // Uses the most recent email, so text must follow its own start tag; an empty list
                // throws IndexOutOfBoundsException.
                Email email = emailList.get(emailList.size() - 1);
                email.setAddress(text);
                return;
            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }

    }
}
