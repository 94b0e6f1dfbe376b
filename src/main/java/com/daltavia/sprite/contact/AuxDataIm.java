/*
 * AuxDataIm is an IM entry that adds one auxiliary string to the ImEntry fields. Contact.writeTo
 * sends it to writeImEntry.
 */
package com.daltavia.sprite.contact;

public final class AuxDataIm extends ImEntry {

  private String auxData;

  public AuxDataIm(String type, String label, int primary, String auxData) {
    super(type, label, primary);
    this.auxData = auxData;
  }

  public AuxDataIm(String value, String type,String label, int primary, String auxData) {
    super(value, type, label,primary);
    this.auxData = auxData;
  }

  public final String getAuxData() {
    return auxData;
  }

  /**
   * Appends the aux value to the superclass text under the literal label "DonutIm".
   */
  public final String toString() {
    return super.toString() + " DonutIm [aux_data=" + auxData + "]";
  }
}
