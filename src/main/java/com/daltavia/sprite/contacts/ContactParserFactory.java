/*
 * Builds one chain of element handlers that turns XML pull-parser events into contact fields,
 * creates record readers over an input stream, and converts flat attribute maps into Sms,
 * CallRecord and Name values. The static initializer builds the chain once and stores it in a
 * static field, so every caller shares the same handler objects. An event enters at the phone
 * handler, and each handler either consumes it or passes it on. The last handler has no successor,
 * so an event that no handler matches is dropped without error.
 */
package com.daltavia.sprite.contacts;

import com.daltavia.sprite.contact.CallRecord;
import com.daltavia.sprite.contact.Contact;
import com.daltavia.sprite.contact.Name;
import com.daltavia.sprite.contact.Sms;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ContactParserFactory implements ReaderFactory {

    /**
     * Entry point of the handler chain. It is static, so a single chain exists for the class and
     * is shared by every caller.
     */
    static ElementHandler chain;

    static {
        // Each handler checks a tag name that no other handler checks, and stops forwarding once
        // it matches. The link order below therefore changes only how far an event travels, not
        // which handler consumes it.
        chain = new PhoneHandler();
        ElementHandler addressHandler = new AddressHandler();
        ElementHandler poboxHandler = new PoBoxHandler();
        ElementHandler streetHandler = new StreetHandler();
        ElementHandler postalcodeHandler = new PostalCodeHandler();
        ElementHandler countryHandler = new CountryHandler();
        ElementHandler stateHandler = new StateHandler();
        ElementHandler cityHandler = new CityHandler();
        ElementHandler noteHandler = new NoteHandler();
        ElementHandler auxDataImHandler = new AuxDataImHandler();
        ElementHandler imHandler = new ImHandler();
        ElementHandler eventHandler = new EventHandler();
        ElementHandler groupHandler = new GroupHandler();
        ElementHandler accountHandler = new AccountHandler();
        ElementHandler emailHandler = new EmailHandler();
        ElementHandler nicknameHandler = new NicknameHandler();
        ElementHandler websiteHandler = new WebsiteHandler();
        ElementHandler relationHandler = new RelationHandler();
        ElementHandler organizationHandler = new OrganizationHandler();

        // phone handler
        chain.setNext(addressHandler);
        // address handler
        addressHandler.setNext(poboxHandler);
        // poBox handler
        poboxHandler.setNext(streetHandler);
        // street handler
        streetHandler.setNext(postalcodeHandler);
        // postal code handler
        postalcodeHandler.setNext(countryHandler);
        // country handler
        countryHandler.setNext(stateHandler);
        // state handler
        stateHandler.setNext(cityHandler);
        // city handler
        cityHandler.setNext(noteHandler);
        // note handler
        noteHandler.setNext(auxDataImHandler);
        // AuxDataIm handler
        auxDataImHandler.setNext(imHandler);
        // im handler
        imHandler.setNext(eventHandler);
        // event handler
        eventHandler.setNext(groupHandler);
        // group handler
        groupHandler.setNext(accountHandler);
        // account handler
        accountHandler.setNext(emailHandler);
        // email handler
        emailHandler.setNext(nicknameHandler);
        // nickname handler
        nicknameHandler.setNext(websiteHandler);
        // website handler
        websiteHandler.setNext(relationHandler);
        // relation handler
        relationHandler.setNext(organizationHandler);
        // organization handler
        organizationHandler.setNext(null);
    }

    private AtomicBoolean running;
    private AtomicBoolean paused;
    private AtomicBoolean stopped;

    public ContactParserFactory() {
        running = new AtomicBoolean();
        paused = new AtomicBoolean();
        stopped = new AtomicBoolean();
    }

    @Override
    public final RecordReader createCallLogReader(InputStream is) {
        return new CallLogReader(is);
    }

    /**
     * A new reader is created on every call, and the factory keeps no reference to the stream or
     * the reader.
     */
    @Override
    public final RecordReader createContactReader(InputStream is) {
        return new ContactReader(is);
    }

    @Override
    public final RecordReader createSmsReader(InputStream is) {
        return new SmsReader(is);
    }

    /**
     * Reads every field by its attribute key. The keys date, protocal, read, status and type must
     * be present and numeric, because Long.parseLong and Integer.parseInt throw
     * NumberFormatException on null or non-numeric text. The keys address, subject, body and
     * service_center may be absent and pass through as null.
     */
    static Sms parseSms(Map<String, String> map) {
        String address = map.get("address");
        long date = Long.parseLong(map.get("date"));
        int protocal = Integer.parseInt(map.get("protocal"));
        int read = Integer.parseInt(map.get("read"));
        int status = Integer.parseInt(map.get("status"));
        int type = Integer.parseInt(map.get("type"));
        String subject = map.get("subject");
        String body = map.get("body");
        String service_center = map.get("service_center");

        return new Sms(address, date, protocal, read, status, type, subject, body, service_center);
    }

    /**
     * Sets the display name and flags on the given contact, and attaches a Name only if at least
     * one of givenname, familyname or middlenames is non-empty. For example, givenname "" with
     * familyname absent and middlenames "J" still creates a Name. A missing istared key makes
     * Integer.parseInt throw NumberFormatException.
     */
    static void parseName(Contact contact, Map<String, String> map) {
        String displayName = map.get("displayname");
        String iStared = map.get("istared");
        String givenName = map.get("givenname");
        String familyName = map.get("familyname");
        String middleNames = map.get("middlenames");

        contact.setDisplayName(displayName);
        contact.setStarred(Integer.parseInt(iStared));
        if ((givenName != null && !givenName.equals("")) || (familyName != null && !familyName.equals("")) || (middleNames != null && !middleNames.equals(""))) {
            contact.setName(new Name(displayName, givenName, familyName, middleNames));
        }
    }

    static CallRecord parseCallLog(Map<String, String> map) {
        String number = map.get("number");
        long date = Long.parseLong(map.get("date"));
        long duration = Long.parseLong(map.get("duration"));
        int anew = Integer.parseInt(map.get("anew"));
        int type = Integer.parseInt(map.get("type"));
        int numberType = Integer.parseInt(map.get("numbertype"));
        String numberLabel = map.get("numberlabel");
        String name = map.get("name");

        // The constructor takes numberType and numberLabel before type, which differs from the
        // order the values are read above. Argument positions must follow the CallRecord
        // constructor.
        return new CallRecord(number, date, duration, anew, numberType, numberLabel, type, name);
    }
}
