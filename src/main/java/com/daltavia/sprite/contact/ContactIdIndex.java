/*
 * ContactIdIndex is a lightweight index entry that links a contact id to an optional raw contact
 * id and a display name. Equality and hashing use only contactId, so one index per contact
 * survives in a set whatever its raw id or name.
 */
package com.daltavia.sprite.contact;

/**
 * 联系人id索引
 */
public final class ContactIdIndex implements Cloneable
{
	public int contactId;
	public int rawContactId;
	public String displayName; // 联系人姓名

	/**
	 * rawContactId stays 0 with this constructor.
	 */
	public ContactIdIndex(int contactId, String name)
	{
		this.contactId = contactId;
		displayName = name;
	}

	public ContactIdIndex(int contactId, int rawContactId, String name)
	{
		this.contactId = contactId;
		this.rawContactId = rawContactId;
		displayName = name;
	}

	/**
	 * Shallow field copy through Object.clone, which succeeds because the class implements
	 * Cloneable.
	 */
	protected final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

  public final boolean equals(Object obj){
    if ((obj instanceof ContactIdIndex)){
      ContactIdIndex index = (ContactIdIndex)obj;
      return contactId == index.contactId;
    }
    return false;
  }

  public final int hashCode(){
    // Equals 629 + contactId, for example 630 for contactId 1.
    return 17 * 37 + contactId;
  }

  public final String toString() {

    return "ContactIDIndex [_contact_id=" + contactId 
    		+ ", _raw_contact_id=" + rawContactId 
    		+ " displayname:" + displayName + "]";

  }
}
