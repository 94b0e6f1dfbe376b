/*
 * Adds an Event to the contact for each event start tag, taken from its type, label and startdate
 * attributes. Only the start tag is consumed; text inside the element and all other events pass on
 * down the chain.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.Event;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class EventHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            if (elementName.equals("event")) {

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                String type = map.get("type");
                String label = map.get("label");
                String startdate = map.get("startdate");

                // Here type, not primary, is the numeric attribute: a missing or non-numeric type
                // throws NumberFormatException. startdate is kept as the raw string.
                contact.addEvent(new Event(startdate, Integer.parseInt(type), label));
                return;
            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }

    }
}
