/*
 * Handles dim elements. The start tag builds an AuxDataIm from the type, label, primary and
 * auxdata attributes and adds it to the contact. Text inside a dim element is written as the value
 * of the last entry in the contact's IM list. Events for other elements continue down the chain.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.AuxDataIm;
import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ImEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class AuxDataImHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            if (elementName.equals("dim")) {

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                String type = map.get("type");
                String label = map.get("label");
                String primary = map.get("primary");
                String auxdata = map.get("auxdata");

                // primary goes through Integer.parseInt, so it must be present and numeric.
                // auxdata is kept as the raw string.
                contact.addIm(new AuxDataIm(type, label, Integer.parseInt(primary), auxdata));
                return;
            }

        } else if (eventType == XmlPullParser.TEXT) {
            // A TEXT event carries no element name, so the enclosing element is taken from
            // TagState.currentTag, which must be non-null here.
            String tagName = TagState.currentTag;
            if (tagName.equals("dim")) {
                String text = parser.getText();
                List<ImEntry> imList = contact.getIms();
                // Throws IndexOutOfBoundsException if the IM list is empty when the text arrives.
                ImEntry im = imList.get(imList.size() - 1);
                im.setValue(text);
                return;
            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }

    }
}
