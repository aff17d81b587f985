/*
 * Adds engine name, status and type to the shared product info. The EngineType enum's toString
 * returns a short display label instead of the constant name, so AWS_RESTRICTED prints "AWS".
 */
package com.belbeno.nexpose.util;

import java.util.Objects;

public interface IEngineProductInfo extends IProductInfo
{
    /** @return The defined engine name. */
    String getDefinedName();
    /** @return The engine status. */
    String getStatus();

    /** @return The engine type. */
    String getEngineType();

    enum EngineType
    {
        LOCAL("Local"),
        REMOTE("Remote"),
        SHARED("Shared"),
        AWS_RESTRICTED("AWS"),
        EPSEC("EPSec");

        private final String m_humanReadableRepresentation;
        @Override public String toString() { return m_humanReadableRepresentation; }
        EngineType(String humanReadableRepresentation)
        {
            // A null label would fail during enum initialization.
            m_humanReadableRepresentation = Objects.requireNonNull(humanReadableRepresentation);
        }
    }
}
