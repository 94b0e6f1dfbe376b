/*
 * Handles website elements. The start tag adds a Website built from its label and numeric type.
 * The following text sets the URL on that last added website. Other events pass down the chain.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.Website;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class WebsiteHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            if (elementName.equals("website")) {

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                String type = map.get("type");
                String label = map.get("label");

                // The URL is not an attribute; it is filled in later from the element's text. A
                // missing type throws NumberFormatException.
                contact.addWebsite(new Website(label, Integer.parseInt(type)));
                return;
            }

        } else if (eventType == XmlPullParser.TEXT) {
            String tagName = TagState.currentTag;
            if (tagName.equals("website")) {
                String text = parser.getText();
                List<Website> websiteList = contact.getWebsites();
                // Uses the website added by the preceding start tag; an empty list throws
                // IndexOutOfBoundsException.
                Website website = websiteList.get(websiteList.size() - 1);
                website.setUrl(text);
                return;
            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }

    }
}
