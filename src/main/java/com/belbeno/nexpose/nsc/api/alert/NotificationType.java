/*
 * Lists the three alerter kinds accepted in the notification property; Jackson writes each as its
 * name string and reads it back through fromString.
 */
package com.belbeno.nexpose.nsc.api.alert;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum NotificationType {
    SNMP("SNMP"),
    Syslog("Syslog"),
    SMTP("SMTP");

    private final String m_typeName;

    @JsonValue
    public String getName(){
        return m_typeName;
    }

    NotificationType(String typeName){
        m_typeName = typeName;
    }

    @JsonCreator
    public static NotificationType fromString(String name) {
        // Matching ignores case, so "syslog" gives Syslog; null or an unknown name returns null
        // instead of throwing.
        if (name != null) {
            for (NotificationType type : NotificationType.values()) {
                if (type.getName().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return null;
    }
}
