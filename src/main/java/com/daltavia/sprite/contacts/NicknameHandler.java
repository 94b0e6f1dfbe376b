/*
 * Adds a Nickname to the contact for each nickname start tag, using the name, type and label
 * attributes. The nickname text comes from the name attribute, not from element text, so only
 * start tags are consumed here.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.Nickname;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class NicknameHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            if (elementName.equals("nickname")) {

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                String name = map.get("name");
                String type = map.get("type");
                String label = map.get("label");

                // type must be present and numeric, or Integer.parseInt throws
                // NumberFormatException.
                contact.addNickname(new Nickname(name, Integer.parseInt(type), label));
                return;
            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }

    }
}
