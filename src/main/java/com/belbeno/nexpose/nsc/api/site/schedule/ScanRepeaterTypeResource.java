/*
 * Maps the API's lower-case scan repeat type names to the scheduler's ScanRepeaterType values.
 * Jackson writes each constant through getName() and reads text back through fromString(), which
 * matches case-insensitively.
 */
package com.belbeno.nexpose.nsc.api.site.schedule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.scan.ScanRepeaterType;

import java.util.Locale;

public enum ScanRepeaterTypeResource {
    CONTINUE(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE),
    RESTART(ScanRepeaterType.SCAN_REPEAT_TYPE_RESTART);

    private ScanRepeaterType m_scanRepeaterType;

    public ScanRepeaterType getScanRepeaterType() {
        return m_scanRepeaterType;
    }

    @JsonValue
    public String getName() {
        return name().toLowerCase(Locale.US);
    }

    @JsonCreator
    public static ScanRepeaterTypeResource fromString(final String text) {
        // Null or unmatched text gives null rather than an exception, so "Restart" maps to RESTART
        // and "pause" maps to null.
        if (text != null) {
            for (final ScanRepeaterTypeResource repeatType : ScanRepeaterTypeResource.values()) {
                if (repeatType.getName().equalsIgnoreCase(text)) {
                    return repeatType;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }

    private ScanRepeaterTypeResource(final ScanRepeaterType scanRepeaterType) {
        m_scanRepeaterType = Contracts.nonNullValue(scanRepeaterType, "scan repeater type");
    }
}
