package com.belbeno.nexpose.risk;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Utilities for risk score manipulation.
 */
public class RiskUtils
{
    private static DecimalFormat ms_singleDecimalFormat;
    private static NumberFormat ms_numberFormat;
    
    static
    {
        ms_singleDecimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        ms_numberFormat = NumberFormat.getIntegerInstance();
    }

    /**
     * Returns a string representation of the given score. Scores below 99.5
     * are represented with at most one digit beyond the decimal point. Larger
     * scores are rounded to integer representations without decimal points.
     * This value is used for display purposes only. Sorting and queries should
     * be done on the numeric representation of the score.
     *
     * @param riskScore The score as a float value.
     *
     * @return The string representation of the score.
     */
    public static synchronized String formatRiskScore(float riskScore)
    {
        String displayRiskScore;
        // Example: 12.34 gives "12.3" and 12.0 gives "12.0", since the Float round trip always
        // shows one decimal; 99.46 gives "99.5"; 1234.6 gives 1235, grouped per the default
        // locale.
        if (riskScore < 99.5)
        {
            String riskString = ms_singleDecimalFormat.format(riskScore);
            displayRiskScore = Float.valueOf(riskString).toString();
        }
        else
        {
            displayRiskScore = ms_numberFormat.format(Math.round(riskScore));
        }
        return displayRiskScore;
    }
    
}
