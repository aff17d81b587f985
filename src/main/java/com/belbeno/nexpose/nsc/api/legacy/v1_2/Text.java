/*
 * Wraps a string as the text content of an XML element.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class Text {

  private String m_text;

  public Text() {
    setValue("");
  }

  public Text(String text) {
    setValue(text);
  }

  @XmlValue
  public String getValue() {
    return m_text;
  }

  /**
   * Null is stored as an empty string, so getValue never returns null and a missing message still
   * writes an empty element.
   */
  public void setValue(String text) {
    if (text == null) {
      text = "";
    }

    m_text = text;
  }

}
