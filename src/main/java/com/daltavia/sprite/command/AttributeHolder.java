/*
 * Contract for objects holding an attribute map that report validity, a description and enabled
 * state.
 */
package com.daltavia.sprite.command;

import java.util.Map;

public interface AttributeHolder {

  public boolean isValid();

  public String getDescription();

  public void setAttributes(Map attr);

  public Map getAttributes();

  public boolean isEnabled();

}
