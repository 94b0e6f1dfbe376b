/*
 * Contact gathers everything stored for one person: id, display name, Name, starred flag, raw contact
 * id and a loaded flag, plus lists of phones, emails, notes, addresses, IMs, organizations, nicknames,
 * websites, events, relations, groups and a set of accounts. Callers fill it through add methods,
 * which create a list on first use, or through set methods, which replace a whole list. writeTo
 * streams the contact into an ExportWriter. Identity rests only on id, so contacts are compared by
 * id across collections.
 */
package com.daltavia.sprite.contact;

import com.daltavia.sprite.contacts.ExportWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class Contact {

	/**
	 * Sole key for equals and hashCode.
	 */
	private int id;
	private String displayName;
	private Name name;
	private int starred;
	private int rawContactId;
	/**
	 * Read and written only through the synchronized isLoaded and markLoaded, so a change is
	 * seen across threads.
	 */
	private boolean loaded = false;

	/**
	 * Every collection stays null until its first add or set call, so getters may return null.
	 */
	private List phones;
	private List emails;
	private List addresses;
	private List ims;
	private List organizations;
	private List nicknames;
	private List websites;
	private List relations;
	private List events;
	private List groups;
	/**
	 * A HashSet, so accounts with the same name and type, by ContactAccount.equals, are stored once.
	 */
	private Set accounts;
	private List notes;

	public final void setId(int i) {
		id = i;
	}

	/**
	 * Writes in a fixed order: writePerson, then each non-empty collection wrapped in
	 * startTagWithNum and endTag, then endPerson. Null or empty collections emit no tags. The
	 * count passed to startTagWithNum is the collection size, taken before any entry is skipped.
	 */
	public final void writeTo(ExportWriter w) throws IOException {
		
		// Must come first, so the person's own fields open the record before any child section.
		w.writePerson(this);
		
		if (phones != null && phones.size() > 0) {
			w.startTagWithNum("phones", phones.size());
			Iterator it = phones.iterator();
			while(it.hasNext()) {
				Phone p = (Phone)it.next();
				w.writePhone(p);
			}
			w.endTag("phones");
		}
		if (emails != null && emails.size() > 0) {
			w.startTagWithNum("emails", emails.size());
			Iterator it = emails.iterator();
			while(it.hasNext()) {
				Email e = (Email)it.next();
				w.writeEmail(e);
			}
			w.endTag("emails");
		}
		if (notes != null && notes.size() > 0) {
			w.startTagWithNum("notes", notes.size());
			Iterator it = notes.iterator();
			while(it.hasNext()) {
				String s = (String)it.next();
				// Null notes are skipped but still counted in the tag's number.
				if (s != null) {
					w.writeNote(s);
				}
			}
			w.endTag("notes");
		}
		if (addresses != null && addresses.size() > 0) {
			w.startTagWithNum("addresses", addresses.size());
			Iterator it = addresses.iterator();
			while(it.hasNext()) {
				Address a = (Address)it.next();
				w.writeAddress(a);
			}
			w.endTag("addresses");
		}
		if (ims != null && ims.size() > 0) {
			w.startTagWithNum("ims", ims.size());
			Iterator it = ims.iterator();
			while(it.hasNext()) {
				ImEntry i = (ImEntry)it.next();
				// AuxDataIm goes to writeImEntry and ImWithExtras goes to writeCustomIm. An
				// ImEntry of any other subclass writes nothing but is still counted.
				if (i instanceof AuxDataIm) {
					w.writeImEntry((AuxDataIm)i);
				}
				if (i instanceof ImWithExtras) {
					w.writeCustomIm((ImWithExtras)i);
				}
			}
			w.endTag("ims");
		}
		if (organizations != null && organizations.size() > 0) {
			w.startTagWithNum("orgnizations", organizations.size());
			Iterator it = organizations.iterator();
			while(it.hasNext()) {
				BasicOrganization o = (BasicOrganization)it.next();
				// The Organization subclass gets the full writer. A plain BasicOrganization is written
				// as a summary.
				if (o instanceof Organization) {
					w.writeOrganization((Organization)o);
				} else {
					w.writeOrganizationSummary(o);
				}
			}
			w.endTag("orgnizations");
		}
		if (nicknames != null && nicknames.size() > 0) {
			w.startTagWithNum("nicknames", nicknames.size());
			Iterator it = nicknames.iterator();
			while(it.hasNext()) {
				Nickname n = (Nickname)it.next();
				w.writeNickname(n);
			}
			w.endTag("nicknames");
		}
		if (websites != null && websites.size() > 0) {
			w.startTagWithNum("websites", websites.size());
			Iterator it = websites.iterator();
			while(it.hasNext()) {
				Website web = (Website)it.next();
				w.writeWebsite(web);
			}
			w.endTag("websites");
		}
		if (events != null && events.size() > 0) {
			w.startTagWithNum("events", events.size());
			Iterator it = events.iterator();
			while(it.hasNext()) {
				Event e = (Event)it.next();
				w.writeEvent(e);
			}
			w.endTag("events");
		}
		if (relations != null && relations.size() > 0) {
			w.startTagWithNum("relations", relations.size());
			Iterator it = relations.iterator();
			while(it.hasNext()) {
				Relation r = (Relation)it.next();
				w.writeRelation(r);
			}
			w.endTag("relations");
		}
		if (groups != null && groups.size() > 0) {
			w.startTagWithNum("groups", groups.size());
			Iterator it = groups.iterator();
			while(it.hasNext()) {
				ContactGroup g = (ContactGroup)it.next();
				w.writeGroup(g);
			}
			w.endTag("groups");
		}
		if (accounts != null && accounts.size() > 0) {
			w.startTagWithNum("accounts", accounts.size());
			Iterator it = accounts.iterator();
			while(it.hasNext()) {
				ContactAccount a = (ContactAccount)it.next();
				w.writeAccount(a);
			}
			w.endTag("accounts");
		}

		// Closes the record opened by writePerson; every call path reaches it unless a writer call
		// throws.
		w.endPerson();
		
	}

	/**
	 * Each add method has the same pattern: create an ArrayList on first use, then append, keeping
	 * duplicates and nulls.
	 */
	public final void addAddress(Address a) {
		if (addresses == null) {
			addresses = new ArrayList();
		}
		addresses.add(a);
	}

	public final void addAccount(ContactAccount a) {
		if (accounts == null) {
			// A HashSet here, unlike the other collections, so repeated accounts collapse.
			accounts = new HashSet();
		}
		accounts.add(a);
	}

	public final void addEmail(Email e) {
		if (emails == null) {
			emails = new ArrayList();
		}
		emails.add(e);
	}

	public final void addEvent(Event e) {
		if (events == null) {
			events = new ArrayList();
		}
		events.add(e);
	}

	public final void addGroup(ContactGroup g) {
		if (groups == null) {
			groups = new ArrayList();
		}
		groups.add(g);
	}

	public final void addIm(ImEntry e) {
		if (ims == null) {
			ims = new ArrayList();
		}
		ims.add(e);
	}

	public final void addNickname(Nickname n) {
		if (nicknames == null) {
			nicknames = new ArrayList();
		}
		nicknames.add(n);
	}

	public final void addOrganization(BasicOrganization o) {
		if (organizations == null) {
			organizations = new ArrayList();
		}
		organizations.add(o);
	}

	public final void addPhone(Phone p) {
		if (phones == null) {
			phones = new ArrayList();
		}
		phones.add(p);
	}

	public final void addRelation(Relation r) {
		if (relations == null) {
			relations = new ArrayList();
		}
		relations.add(r);
	}

	public final void setName(Name n) {
		name = n;
	}

	public final void addWebsite(Website w) {
		if (websites == null) {
			websites = new ArrayList();
		}
		websites.add(w);
	}

	public final void addNote(String s) {
		if (notes == null) {
			notes = new ArrayList();
		}
		notes.add(s);
	}

	/**
	 * Set methods store the given list reference directly, so later changes to that list change
	 * this contact, and null clears the section.
	 */
	public final void setOrganizations(List l) {
		organizations = l;
	}

	public final synchronized boolean isLoaded() {
		return loaded;
	}

	public final synchronized void markLoaded() {
		loaded = true;
	}

	public final void setIms(List l) {
		ims = l;
	}

	public final void setDisplayName(String s) {
		displayName = s;
	}

	public final void setRawContactId(int r) {
		rawContactId = r;
	}

	public final List getOrganizations() {
		return organizations;
	}

	public final void setStarred(int f) {
		starred = f;
	}

	public final void setNotes(List l) {
		notes = l;
	}

	public final List getIms() {
		return ims;
	}

	public final void setAddresses(List l) {
		addresses = l;
	}

	public final List getNotes() {
		return notes;
	}

	public final void setEmails(List l) {
		emails = l;
	}

	public final boolean equals(Object obj) {
		if (obj instanceof Contact) {
			Contact c = (Contact)obj;
			// Only ids are compared, so two contacts with different content but the same id are
			// equal.
			return c.id == id;
		}
		return false;
	}

	public final List getAddresses() {
		return addresses;
	}

	public final void setPhones(List l) {
		phones = l;
	}

	public final List getEmails() {
		return emails;
	}

	public final void setGroups(List l) {
		groups = l;
	}

	public final int getId() {
		return id;
	}

	public final int hashCode() {
		// Equals 17 * 37 + id, consistent with equals using only id.
		return id + 629;
	}

	public final int getRawContactId() {
		return rawContactId;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final Name getName() {
		return name;
	}

	public final int getStarred() {
		return starred;
	}

	public final List getPhones() {
		return phones;
	}

	public final List getNicknames() {
		return nicknames;
	}

	public final List getWebsites() {
		return websites;
	}

	public final List getRelations() {
		return relations;
	}

	public final List getEvents() {
		return events;
	}

	public final List getGroups() {
		return groups;
	}

	public final Set getAccounts() {
		return accounts;
	}

	/**
	 * Only groups, accounts and phones are listed after the id and display name; other sections
	 * are left out.
	 */
	public final String toString() {
		StringBuffer sBuffer = new StringBuffer();
		if (groups != null) {
			sBuffer.append("Groups:");
			Iterator it = groups.iterator();
			while(it.hasNext()) {
				ContactGroup g = (ContactGroup)it.next();
				sBuffer.append(g.toString() + " ");
			}
		}
		if (accounts != null ) {
			sBuffer.append("-----Accounts: ");
			Iterator it = accounts.iterator();
			while(it.hasNext()) {
				ContactAccount a = (ContactAccount)it.next();
				sBuffer.append(a.toString());
			}
		}
		if (phones != null) {
			sBuffer.append("-----Phone List: ");
			Iterator it = phones.iterator();
			while(it.hasNext()) {
				Phone p = (Phone)it.next();
				sBuffer.append(p.toString());
			}
		}

		return "Contact [" + id + ", " + displayName + "]----" + sBuffer.toString();
	}
}
