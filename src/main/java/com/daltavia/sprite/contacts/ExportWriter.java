/*
 * Declares the operations an exporter offers for turning contacts, SMS messages, call logs and app
 * entries into an output stream; every operation may fail with IOException. Sections come in
 * start/end pairs: startPeoples/endPeoples, startSmses/endSmses and startCallLogs/endCallLogs, and
 * each start takes the number of records that follow. A person is opened by writePerson and closed
 * by endPerson, with that contact's detail writes in between.
 */
package com.daltavia.sprite.contacts;

import java.io.IOException;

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
import com.daltavia.sprite.contact.Nickname;
import com.daltavia.sprite.contact.Organization;
import com.daltavia.sprite.contact.BasicOrganization;
import com.daltavia.sprite.contact.Phone;
import com.daltavia.sprite.contact.Relation;
import com.daltavia.sprite.contact.Sms;
import com.daltavia.sprite.contact.Website;

/**
 * interface for write object as a stream
 * 
 */
public interface ExportWriter {

    /**
     * Closes the element writePerson opened and must follow all of that contact's detail writes.
     */
    public void endPerson() throws IOException;

    public void startCallLogs(int count) throws IOException;

    public void writeAddress(Address address) throws IOException;

    public void writeApp(AppInfo app) throws IOException;

    public void writeAccount(ContactAccount account) throws IOException;

    public void writeCallLog(CallRecord calllog) throws IOException;

    /**
     * Opens a contact; the detail write methods called after it belong to this contact until
     * endPerson.
     */
    public void writePerson(Contact contact) throws IOException;

    public void writeImEntry(AuxDataIm entry) throws IOException;

    public void writeCustomIm(ImWithExtras eim) throws IOException;

    public void writeOrganization(Organization org) throws IOException;

    public void writeEmail(Email email) throws IOException;

    public void writeEvent(Event event) throws IOException;

    public void writeGroup(ContactGroup group) throws IOException;

    public void writeNickname(Nickname nickname) throws IOException;

    public void writeOrganizationSummary(BasicOrganization org) throws IOException;

    public void writePhone(Phone phone) throws IOException;

    public void writeRelation(Relation relation) throws IOException;

    public void writeSms(Sms sms) throws IOException;

    public void writeWebsite(Website site) throws IOException;

    /**
     * Generic counterparts to the named section methods, taking the tag name from the caller;
     * endTag should close the tag a startTagWithNum call opened.
     */
    public void endTag(String tag) throws IOException;

    public void startTagWithNum(String tag, int num) throws IOException;

    public void writeNote(String note) throws IOException;

    public void endSmses() throws IOException;

    public void startSmses(int smscount) throws IOException;

    public void endCallLogs() throws IOException;

    public void startPeoples(int number) throws IOException;

    public void endPeoples() throws IOException;

}
