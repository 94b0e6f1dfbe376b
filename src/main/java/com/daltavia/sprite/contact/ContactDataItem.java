/*
 * Empty abstract base class with no fields or behaviour of its own.
 */
package com.daltavia.sprite.contact;

 public abstract class ContactDataItem {

  public ContactDataItem() {
  }

}
