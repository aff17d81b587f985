package com.belbeno.nexpose.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.NumberFormat;

import org.junit.jupiter.api.Test;

/**
 * Risk scores as the console shows them: one decimal below 99.5, whole grouped numbers above.
 */
class RiskUtilsTest {

    @Test
    void formatsSmallScoresWithOneDecimalAndLargeOnesWhole() {
        assertEquals("12.3", RiskUtils.formatRiskScore(12.34f));
        assertEquals("12.0", RiskUtils.formatRiskScore(12f));
        assertEquals("99.4", RiskUtils.formatRiskScore(99.44f));
        assertEquals("100", RiskUtils.formatRiskScore(99.5f));
        assertEquals(NumberFormat.getIntegerInstance().format(1235), RiskUtils.formatRiskScore(1234.6f));
    }
}
