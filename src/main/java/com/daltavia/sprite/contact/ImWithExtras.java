/*
 * ImWithExtras is an IM entry that adds a protocol and a custom protocol to the ImEntry
 * fields. Contact.writeTo routes it to writeCustomIm instead of writeImEntry.
 */
package com.daltavia.sprite.contact;

public final class ImWithExtras extends ImEntry {

  private String protocol;
  private String customProtocol;

  public ImWithExtras(String type, String label, int primary, String protocol, String customProtocol) {
    super(type, label, primary);
    this.protocol = protocol;
    this.customProtocol = customProtocol;
  }

  public ImWithExtras(String value, String type, String label, int primary, String protocol, String customProtocol) {
    super(value, type,label, primary);
    this.protocol = protocol;
    this.customProtocol = customProtocol;
  }

  public final String getProtocol() {
    return protocol;
  }

  public final String getCustomProtocol() {
    return customProtocol;
  }
}
