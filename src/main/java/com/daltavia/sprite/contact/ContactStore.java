/*
 * Empty abstract base class of the two contact stores, with no fields or behaviour of its own.
 */
package com.daltavia.sprite.contact;

 public abstract class ContactStore {

  public ContactStore() {
  }

}
