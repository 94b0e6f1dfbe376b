/*
 * Handles eim elements in two steps. The start tag adds an ImWithExtras built from the type,
 * label, primary, protocal and custom_protocal attributes. The text that follows becomes the value
 * of the last entry in the contact's IM list. Any other event is forwarded down the chain.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ImEntry;
import com.daltavia.sprite.contact.ImWithExtras;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class ImHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            if (elementName.equals("eim")) {

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                String type = map.get("type");
                String label = map.get("label");
                String primary = map.get("primary");
                String protocal = map.get("protocal");
                String custom_protocal = map.get("custom_protocal");

                // Only primary is parsed as a number. protocal and custom_protocal are passed as
                // raw strings and may be null.
                contact.addIm(new ImWithExtras(type, label, Integer.parseInt(primary), protocal, custom_protocal));
                return;
            }

        } else if (eventType == XmlPullParser.TEXT) {
            // The element owning this text is known only through TagState.currentTag; a null value
            // there makes equals throw NullPointerException.
            String tagName = TagState.currentTag;
            if (tagName.equals("eim")) {
                String text = parser.getText();
                List<ImEntry> imList = contact.getIms();
                // Takes the last IM entry, the one the matching start tag added; an empty list
                // throws IndexOutOfBoundsException.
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
