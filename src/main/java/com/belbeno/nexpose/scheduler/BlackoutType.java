/*
 * Wraps a blackout type string as a typed ID. toString returns the bare string, so the object
 * prints as its type name.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

import java.io.Serializable;

public class BlackoutType extends TypeSafeStringID implements Serializable {

    private String m_blackoutType;

    public BlackoutType(String blackoutType) {
        m_blackoutType = blackoutType;
    }

    public String getBlackoutType() {
        return m_blackoutType;
    }

    @Override
    public String toString() {
        return getBlackoutType();
    }

}
