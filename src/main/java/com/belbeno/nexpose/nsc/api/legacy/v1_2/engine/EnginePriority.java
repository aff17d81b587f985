/*
 * Scan engine priority levels. toString returns the same spellings as the XML enum values, so a
 * priority prints the way it is serialized.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * A scan engine priority.
 */
@XmlType
@XmlEnum
public enum EnginePriority {
  @XmlEnumValue(value = "very-low")
  VERY_LOW,
  @XmlEnumValue(value = "low")
  LOW,
  @XmlEnumValue(value = "normal")
  NORMAL,
  @XmlEnumValue(value = "high")
  HIGH,
  @XmlEnumValue(value = "very-high")
  VERY_HIGH;

  @Override
  public String toString() {
    switch (this) {
      case VERY_HIGH:
        return "very-high";
      case HIGH:
        return "high";
      case NORMAL:
        return "normal";
      case LOW:
        return "low";
      case VERY_LOW:
        return "very-low";
    }
    // Reached only by a constant without a case above, which would then print as normal.
    return "normal";
  }

}
