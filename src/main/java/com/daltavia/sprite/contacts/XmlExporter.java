/*
 * Serializes contact data, SMS messages, call logs and app entries as XML text written straight
 * onto an OutputStream, one element per write call. Each write method gathers the record's fields
 * into a HashMap and renders them as attributes through buildAttributes. It then adds any text
 * body through escapeXml and hands the finished string to writeRaw, which encodes it as UTF-8.
 * Nothing is buffered across calls, so elements appear in the order the caller makes the calls,
 * and nesting depends entirely on that order: section start, then records, then the matching end.
 * The start methods for the peoples, smses and calllogs sections also emit the XML declaration.
 */
package com.daltavia.sprite.contacts;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.daltavia.sprite.contact.ContactAccount;
import com.daltavia.sprite.contact.Address;
import com.daltavia.sprite.contact.AppInfo;
import com.daltavia.sprite.contact.AuxDataIm;
import com.daltavia.sprite.contact.CallRecord;
import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.ContactGroup;
import com.daltavia.sprite.contact.Email;
import com.daltavia.sprite.contact.Event;
import com.daltavia.sprite.contact.ImWithExtras;
import com.daltavia.sprite.contact.Name;
import com.daltavia.sprite.contact.Nickname;
import com.daltavia.sprite.contact.Organization;
import com.daltavia.sprite.contact.BasicOrganization;
import com.daltavia.sprite.contact.Phone;
import com.daltavia.sprite.contact.Relation;
import com.daltavia.sprite.contact.Sms;
import com.daltavia.sprite.contact.Website;
import com.daltavia.sprite.logging.Logger;

/**
 * Write the object as xml stream
 * 
 */
public final class XmlExporter implements ExportWriter {

    /**
     * The stream every method writes to; this class neither flushes nor closes it, which leaves
     * both to its owner.
     */
    private OutputStream output;

    public XmlExporter(OutputStream output) {
        this.output = output;
    }

    /**
     * Renders each map entry whose value is non-null and non-empty as a space, the key, and the
     * escaped value in double quotes, followed by another space. For a map of type to "2" and
     * label to "", the result is ` type="2" ` and label is left out. Entries come out in HashMap
     * iteration order, so attribute order is not fixed, and keys are written unescaped. Numeric
     * fields added with + "" are never empty, so a value of 0 still appears as "0".
     */
    private static String buildAttributes(Map<String, String> map) {
        StringBuffer buffer = new StringBuffer();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            if (map.get(key) == null || map.get(key).equals("")) {
                continue;
            }
            buffer.append(" ");
            buffer.append(key);
            buffer.append("=");
            buffer.append("\"");
            buffer.append(escapeXml(map.get(key)));
            buffer.append("\" ");
        }

        return buffer.toString();
    }

    /**
     * Writes the XML declaration followed immediately by an opening tag that carries one numeric
     * attribute; tag smses, attribute num and value 3 give <smses num="3">. Each call adds its own
     * declaration, whereas startTagWithNum writes the same tag shape without one.
     */
    private void writeOpenTagWithAttr(String tag, String attr, int numValue) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<").append(tag).append(" ").append(attr).append("=\"").append(numValue).append("\"").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Encodes the markup as UTF-8 bytes, matching the encoding named in the declaration. A failed
     * write is logged through Logger and then rethrown, so the caller still sees the IOException.
     */
    private void writeRaw(String raw) throws IOException {
        try {
            output.write(raw.getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.logException(e);
            Logger.logErrorWithModule("XmlExporter", e.toString());
            throw e;
        }
    }

    /**
     * Replaces the five XML special characters with entity references. The ampersand goes first so
     * that ampersands added by the later replacements are not escaped again: a<b & c becomes a<b
     * &amp; c and then a&lt;b &amp; c. The patterns are regular expressions for String.replaceAll,
     * which is why the quote is written as a backslash followed by a quote.
     */
    private static String escapeXml(String data) {
        String[] search = new String[] { "&", "<", ">", "\\\"", "'" };
        String[] replace = new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };
        for (int i = 0; i < search.length; i++) {
            data = data.replaceAll(search[i], replace[i]);
        }
        return data;
    }

    /**
     * Writes a bare closing tag for the section end methods.
     */
    private void writeCloseTag(String tag) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("</").append(tag).append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Closes the people element that writePerson left open.
     */
    @Override
    public void endPerson() throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("</").append("people").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Begins the call-log section with the declaration and a calllogs tag carrying the count.
     */
    @Override
    public void startCallLogs(int count) throws IOException {
        writeOpenTagWithAttr("calllogs", "num", count);
    }

    /**
     * The attributes are type, label, primary and description, with description taken from the
     * address's toString. The address parts follow as child elements in a fixed order, each only
     * when non-null and non-empty, so an address with only a city produces just a city child.
     */
    @Override
    public void writeAddress(Address address) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("address");
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("type", address.getType());
        attrs.put("label", address.getLabel());
        attrs.put("primary", address.getPrimary() + "");
        attrs.put("description", address.toString());
        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        // pobox
        if (!(address.getPoBox() == null || address.getPoBox().equals(""))) {
            buffer.append("<").append("pobox").append(">");
            buffer.append(escapeXml(address.getPoBox()));
            buffer.append("</").append("pobox").append(">");
        }

        // street
        if (!(address.getStreet() == null || address.getStreet().equals(""))) {
            buffer.append("<").append("street").append(">");
            buffer.append(escapeXml(address.getStreet()));
            buffer.append("</").append("street").append(">");
        }

        if (!(address.getCity() == null || address.getCity().equals(""))) {
            buffer.append("<").append("city").append(">");
            buffer.append(escapeXml(address.getCity()));
            buffer.append("</").append("city").append(">");
        }

        // The region field is written under the element name state.
        if (!(address.getRegion() == null || address.getRegion().equals(""))) {
            buffer.append("<").append("state").append(">");
            buffer.append(escapeXml(address.getRegion()));
            buffer.append("</").append("state").append(">");
        }

        if (!(address.getPostalCode() == null || address.getPostalCode().equals(""))) {
            buffer.append("<").append("postalcode").append(">");
            buffer.append(escapeXml(address.getPostalCode()));
            buffer.append("</").append("postalcode").append(">");
        }

        if (!(address.getCountry() == null || address.getCountry().equals(""))) {
            buffer.append("<").append("country").append(">");
            buffer.append(escapeXml(address.getCountry()));
            buffer.append("</").append("country").append(">");
        }
        buffer.append("<").append("/").append("address").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Writes an empty app element that carries everything in attributes.
     */
    @Override
    public void writeApp(AppInfo app) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("app");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("appname", app.getLabel());
        attrs.put("packagename", app.getPackageName());
        attrs.put("apppath", app.getApkPath());
        attrs.put("datapath", app.getDataDir());
        attrs.put("versionname", app.getVersionName());
        attrs.put("versioncode", app.getVersionCode() + "");
        // The value is "true" only when the flags equal exactly 1; for example, flags of 1 give
        // "true" while 3 gives "false".
        attrs.put("systemapp", (app.getFlags() == 1) + "");

        buffer.append(buildAttributes(attrs));
        buffer.append(">");

        buffer.append("<").append("/").append("app").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * The account type goes in an attribute and the name becomes the element text; a null name
     * gives an empty element instead of being passed to escapeXml.
     */
    @Override
    public void writeAccount(ContactAccount account) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("account");
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("type", account.getType());
        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        String accountName = account.getName();
        buffer.append(accountName == null ? "" : escapeXml(accountName));
        buffer.append("<").append("/").append("account").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Writes an empty calllog element. Several attribute keys differ from the getter names: type
     * holds getSubscription, anew holds getType, numbertype holds getStatus, numberlabel holds
     * getCachedName and name holds getNote. A reader of this output must look the values up by
     * these keys.
     */
    @Override
    public void writeCallLog(CallRecord calllog) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("calllog");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("number", calllog.getNumber());
        attrs.put("date", calllog.getDate() + "");
        attrs.put("duration", calllog.getDuration() + "");
        attrs.put("anew", calllog.getType() + "");
        attrs.put("type", calllog.getSubscription() + "");
        attrs.put("numbertype", calllog.getStatus() + "");
        attrs.put("numberlabel", calllog.getCachedName());
        attrs.put("name", calllog.getNote());
        buffer.append(buildAttributes(attrs));
        buffer.append(">");

        buffer.append("</").append("calllog").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Opens the people element and leaves it open, so the contact's detail writes that follow
     * become its children until endPerson closes it. Name parts are added only when the contact
     * has a Name, and the starred flag goes under the key istared.
     */
    @Override
    public void writePerson(Contact contact) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("people");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("displayname", contact.getDisplayName());

        Name name = contact.getName();
        if (name != null) {
            attrs.put("givenname", name.getGivenName());
            attrs.put("familyname", name.getFamilyName());
            attrs.put("middlenames", name.getMiddleNames());
        }

        attrs.put("istared", contact.getStarred() + "");

        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Writes a dim element with the value as escaped text and the type, label, primary flag and
     * aux data as attributes.
     */
    @Override
    public void writeImEntry(AuxDataIm entry) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("dim");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("type", entry.getType());
        attrs.put("label", entry.getLabel());
        attrs.put("primary", entry.getPrimary() + "");
        attrs.put("auxdata", entry.getAuxData());

        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        buffer.append(escapeXml(entry.getValue()));
        buffer.append("<").append("/").append("dim").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Follows the same shape as writeImEntry but writes an eim element, adding the protocol and
     * custom protocol under the keys protocal and custom_protocal.
     */
    @Override
    public void writeCustomIm(ImWithExtras eim) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("eim");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("type", eim.getType());
        attrs.put("label", eim.getLabel());
        attrs.put("primary", eim.getPrimary() + "");
        attrs.put("protocal", eim.getProtocol());
        attrs.put("custom_protocal", eim.getCustomProtocol());

        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        buffer.append(escapeXml(eim.getValue()));
        buffer.append("<").append("/").append("eim").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Writes an empty orgnization element with all ten organization fields as attributes; the
     * phonetic name goes under pname.
     */
    @Override
    public void writeOrganization(Organization org) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("orgnization");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("company", org.getCompany());
        attrs.put("label", org.getLabel());
        attrs.put("title", org.getJobTitle());
        attrs.put("type", org.getType() + "");
        attrs.put("primary", org.getPrimary() + "");
        attrs.put("department", org.getDepartment());
        attrs.put("jobdescription", org.getJobDescription());
        attrs.put("symbol", org.getSymbol());
        attrs.put("pname", org.getPhoneticName());
        attrs.put("officelocation", org.getOfficeLocation());

        buffer.append(buildAttributes(attrs));
        buffer.append(">");

        buffer.append("<").append("/").append("orgnization").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * The address is the element's escaped text; type, label and primary are attributes.
     */
    @Override
    public void writeEmail(Email email) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("email");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("type", email.getType());
        attrs.put("label", email.getLabel());
        attrs.put("primary", email.getPrimary() + "");

        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        buffer.append(escapeXml(email.getAddress()));
        buffer.append("<").append("/").append("email").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Writes an empty event element; the start date is turned into text with + "", so it is always
     * present.
     */
    @Override
    public void writeEvent(Event event) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("event");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("type", event.getType() + "");
        attrs.put("label", event.getLabel());
        attrs.put("startdate", event.getStartDate() + "");

        buffer.append(buildAttributes(attrs));
        buffer.append(">");

        buffer.append("<").append("/").append("event").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Only titled groups are written; the system id is stored under the key note and the numeric
     * id as a string.
     */
    @Override
    public void writeGroup(ContactGroup group) throws IOException {
        if (TextUtils.isEmpty(group.getTitle())) {
            // Don't export groups with null or empty titles.
            return;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("group");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("name", group.getTitle());
        attrs.put("note", group.getSystemId());
        attrs.put("id", group.getId() + "");
        attrs.put("accountname", group.getAccountName());
        attrs.put("accounttype", group.getAccountType());

        buffer.append(buildAttributes(attrs));
        buffer.append(">");

        buffer.append("<").append("/").append("group").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Writes an empty nickname element, holding the name in an attribute rather than as text.
     */
    @Override
    public void writeNickname(Nickname nickname) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("nickname");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("name", nickname.getName());
        attrs.put("type", nickname.getType() + "");
        attrs.put("label", nickname.getLabel());

        buffer.append(buildAttributes(attrs));
        buffer.append(">");

        buffer.append("<").append("/").append("nickname").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Uses the same orgnization element name as writeOrganization but writes only company, label,
     * title, type and primary, so the two can be told apart only by which attributes are present.
     */
    @Override
    public void writeOrganizationSummary(BasicOrganization org) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("orgnization");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("company", org.getCompany());
        attrs.put("label", org.getLabel());
        attrs.put("title", org.getJobTitle());
        attrs.put("type", org.getType() + "");
        attrs.put("primary", org.getPrimary() + "");

        buffer.append(buildAttributes(attrs));
        buffer.append(">");

        buffer.append("<").append("/").append("orgnization").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * The number is the escaped element text; the primary attribute is filled from getPriority.
     */
    @Override
    public void writePhone(Phone phone) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("phone");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("type", phone.getType() + "");
        attrs.put("label", phone.getLabel());
        attrs.put("primary", phone.getPriority() + "");

        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        buffer.append(escapeXml(phone.getNumber()));
        buffer.append("<").append("/").append("phone").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Writes an empty relation element whose name, type and label are all attributes.
     */
    @Override
    public void writeRelation(Relation relation) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("relation");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("name", relation.getName());
        attrs.put("type", relation.getType() + "");
        attrs.put("label", relation.getLabel());

        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        buffer.append("<").append("/").append("relation").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Writes an empty sms element with every field as an attribute, the body included, so the
     * message text is escaped through buildAttributes.
     */
    @Override
    public void writeSms(Sms sms) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("sms");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("address", sms.getAddress());
        attrs.put("body", sms.getBody());
        attrs.put("date", sms.getDate() + "");
        attrs.put("protocal", sms.getProtocol() + "");
        attrs.put("read", sms.getRead() + "");
        attrs.put("service_center", sms.getServiceCenter());
        attrs.put("status", sms.getStatus() + "");
        attrs.put("subject", sms.getSubject());
        attrs.put("type", sms.getType() + "");
        attrs.put("read", sms.getRead() + "");

        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        buffer.append("<").append("/").append("sms").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * The URL is the escaped element text, and type and label are attributes.
     */
    @Override
    public void writeWebsite(Website site) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("website");

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("type", site.getType() + "");
        attrs.put("label", site.getLabel());

        buffer.append(buildAttributes(attrs));
        buffer.append(">");
        buffer.append(escapeXml(site.getUrl()));
        buffer.append("<").append("/").append("website").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Closes any tag by name; the caller must pass the name it gave to the matching
     * startTagWithNum.
     */
    @Override
    public void endTag(String tag) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("</").append(tag).append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Writes an opening tag with a num attribute but no XML declaration; tag t with 4 gives <t
     * num="4">.
     */
    @Override
    public void startTagWithNum(String tag, int num) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append(tag).append(" ").append("num").append("=\"").append(num).append("\">");
        writeRaw(buffer.toString());
    }

    /**
     * Ends the call-log section.
     */
    @Override
    public void endCallLogs() throws IOException {
        writeCloseTag("calllogs");
    }

    /**
     * Emits the XML declaration and the smses tag in one write; because a declaration may appear
     * only at the very start of a document, this must be the first output on the stream.
     */
    @Override
    public void startSmses(int smscount) throws IOException {
        writeOpenTagWithAttr("smses", "num", smscount);
    }

    /**
     * Writes the note text, escaped, inside a note element with no attributes.
     */
    @Override
    public void writeNote(String text) throws IOException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<").append("note");
        buffer.append(">");
        buffer.append(escapeXml(text));
        buffer.append("<").append("/").append("note").append(">");
        writeRaw(buffer.toString());
    }

    /**
     * Ends the SMS section.
     */
    @Override
    public void endSmses() throws IOException {
        writeCloseTag("smses");
    }

    /**
     * Like startSmses, this begins with the XML declaration; for 12 contacts it writes the
     * declaration and then <peoples num="12">.
     */
    @Override
    public void startPeoples(int number) throws IOException {
        writeOpenTagWithAttr("peoples", "num", number);
    }

    /**
     * Ends the peoples section.
     */
    @Override
    public void endPeoples() throws IOException {
        writeCloseTag("peoples");
    }

}
