/*
 * ImWithExtras is an IM entry that adds an extra data string and an extra label to the ImEntry
 * fields. Contact.writeTo routes it to writeCustomIm instead of writeImEntry.
 */
package com.daltavia.sprite.contact;

public final class ImWithExtras extends ImEntry {

  private String extraData;
  private String extraLabel;

  public ImWithExtras(String username, String domain, int protocol, String extraData, String extraLabel) {
    super(username, domain, protocol);
    this.extraData = extraData;
    this.extraLabel = extraLabel;
  }

  public ImWithExtras(String username, String domain, String labelName, int protocol, String extraData, String extraLabel) {
    super(username, domain,labelName, protocol);
    this.extraData = extraData;
    this.extraLabel = extraLabel;
  }

  public final String getExtraData() {
    return extraData;
  }

  public final String getExtraLabel() {
    return extraLabel;
  }
}
