/*
 * Handles phone elements. The start tag adds a Phone built from the type, label and primary
 * attributes. The text that follows sets the number on that last added phone. As head of the
 * chain, this handler sees every event first and forwards whatever it does not consume.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.Phone;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class PhoneHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            if (elementName.equals("phone")) {

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                String typeAttribute = map.get("type");
                String label = map.get("label");
                String primary = map.get("primary");

                // type falls back to 2 when the attribute is missing or not a number.
                // Integer.parseInt(null) also throws NumberFormatException, so both cases land in
                // the catch. primary has no such fallback and still throws.
                int type = 2;
                try {
                    type = Integer.parseInt(typeAttribute);
                } catch (NumberFormatException e) {
                    type = 2;
                }

                contact.addPhone(new Phone(type, label, Integer.parseInt(primary)));
                return;
            }

        } else if (eventType == XmlPullParser.TEXT) {
            // The enclosing element name comes from TagState.currentTag; the parser's own name is
            // not available for TEXT events.
            String tagName = TagState.currentTag;
            if (tagName.equals("phone")) {
                String text = parser.getText();
                List<Phone> phoneList = contact.getPhones();
                // The number belongs to the phone added by the preceding start tag; if no phone
                // exists yet, get(-1) throws IndexOutOfBoundsException.
                Phone phone = phoneList.get(phoneList.size() - 1);
                phone.setNumber(text);
                return;
            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }

    }
}
