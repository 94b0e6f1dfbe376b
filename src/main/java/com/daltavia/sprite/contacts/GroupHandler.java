/*
 * Adds a ContactGroup to the contact for each group start tag. It picks one of two constructors
 * depending on whether account attributes are present. All other events are forwarded unchanged.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactGroup;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class GroupHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            if (elementName.equals("group")) {

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                String name = map.get("name");
                String note = map.get("note");
                String id = map.get("id");
                String accountname = map.get("accountname");
                String accounttype = map.get("accounttype");

                ContactGroup group;
                // The account-bound form needs both accountname and accounttype. If either is
                // missing, the group is built from name, note and the id, which must then be
                // numeric or Long.parseLong throws. When both are present, id is not read, and the
                // constructor receives the fixed values 1 and 0L.
                if (accountname == null || accounttype == null) {
                    group = new ContactGroup(name, note, Long.parseLong(id));
                } else {
                    group = new ContactGroup(accountname, accounttype, 1, name, note, 0L);
                }
                contact.addGroup(group);
                return;

            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }

    }
}
