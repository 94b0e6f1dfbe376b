/*
 * Turns the start tag of an address element into a new Address appended to the contact, reading
 * description, type, label and primary from its attributes. Every other event goes down the chain.
 * Later text handlers fill the street, city and other parts by writing into the last address in
 * the list.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.Contact;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class AddressHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            if (elementName.equals("address")) {

                // Attributes are copied into a map so that lookups by name do not depend on
                // attribute order.
                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }

                String type = map.get("type");
                String label = map.get("label");
                String primary = map.get("primary");
                String data = map.get("description");

                // A missing or non-numeric primary makes Integer.parseInt throw
                // NumberFormatException.
                contact.addAddress(new Address(data, type, label, Integer.parseInt(primary)));
                return;
            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }
    }
}
