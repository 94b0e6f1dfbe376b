/*
 * Turns the start tag of an orgnization element into an organization entry on the contact, taken
 * entirely from attributes. The richer Organization type is used when any of department,
 * jobdescription, symbol, pname or officelocation is non-empty. Otherwise the shorter
 * BasicOrganization with company, title, label, primary and type is used. Both go through the same
 * addOrganization call. This is the last handler in the chain, so an event it does not match ends
 * here.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.Organization;
import com.daltavia.sprite.contact.BasicOrganization;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class OrganizationHandler extends ElementHandler {

    @Override
    public final void parse(Contact contact, XmlPullParser parser, int eventType) {
        if (eventType == XmlPullParser.START_TAG) {
            String elementName = parser.getName();
            // The element name is compared exactly as orgnization.
            if (elementName.equals("orgnization")) {

                Map<String, String> map = new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }

                String company = map.get("company");
                String title = map.get("title");
                String label = map.get("label");
                String primary = map.get("primary");
                String type = map.get("type");
                String department = map.get("department");
                String jobdescription = map.get("jobdescription");
                String symbol = map.get("symbol");
                String pname = map.get("pname");
                String officelocation = map.get("officelocation");

                // Declared as BasicOrganization so either branch can be assigned to it; Organization
                // is therefore a subtype of BasicOrganization.
                BasicOrganization organization;

                // A null or "" value counts as absent. For example, department "" with pname "X"
                // selects Organization, while all five absent or empty selects BasicOrganization.
                if ((department != null && !department.equals(""))
                        || (jobdescription != null && !jobdescription.equals(""))
                        || (symbol != null && !symbol.equals("")) || (pname != null && !pname.equals(""))
                        || (officelocation != null && !officelocation.equals(""))) {
                    // Both branches parse primary and type, so both must be numeric whichever
                    // branch is taken.
                    organization = new Organization(company, title, label, Integer.parseInt(primary), Integer
                            .parseInt(type), department, jobdescription, symbol, pname, officelocation);
                } else {
                    organization = new BasicOrganization(company, title, label, Integer.parseInt(primary), Integer
                            .parseInt(type));
                }
                contact.addOrganization(organization);

                return;

            }
        }
        if (next != null) {
            next.parse(contact, parser, eventType);
        }

    }
}
