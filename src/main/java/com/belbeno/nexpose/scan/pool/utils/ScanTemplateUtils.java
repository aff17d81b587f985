/*
 * Reads numeric tuning options from a scan template's java/NetworkScanners plugin properties,
 * falling back to a fixed default when the properties, the key or a parsable value are missing.
 */
package com.belbeno.nexpose.scan.pool.utils;

import com.google.common.base.Strings;
import com.belbeno.scan.config.BaseScanTemplate;

import java.util.Map;

public class ScanTemplateUtils
{
    /**
     * The parsed value is returned with no range check, so negatives, NaN and Infinity pass
     * through unchanged; a null, empty or unparsable value gives the default 0.16.
     */
    public static double getMinimumNmapFingerprintCertainty(BaseScanTemplate scanTemplate)
    {
        {
            final Map<String, String> scanOptions = scanTemplate.getPluginProperties("java/NetworkScanners");
            if (scanOptions != null)
            {
                if (scanOptions.containsKey("ipFingerprintLowThreshold"))
                {
                    final String lowThresholdString = scanOptions.get("ipFingerprintLowThreshold");
                    if (!Strings.isNullOrEmpty(lowThresholdString))
                    {
                        try
                        {
                            return Double.parseDouble(lowThresholdString);
                        }
                        catch (NumberFormatException exception)
                        {
                            // fall back to the default threshold
                        }
                    }
                }
            }
        }

        return 0.16;
    }

    /**
     * Unlike the threshold reader, a present key always ends here with a clamped result: a null or
     * unparsable value keeps 1, and a parsed value is clamped to 1 through 50, so 0 becomes 1 and
     * 75 becomes 50.
     */
    public static int getOSGuessRetryCount(final BaseScanTemplate scanTemplate)
    {
        {
            final Map<String, String> scanOptions = scanTemplate.getPluginProperties("java/NetworkScanners");
            if (scanOptions != null)
            {
                if (scanOptions.containsKey("OSGuessRetryCount"))
                {
                    int osGuessRetryCount = 1;
                    try
                    {
                        osGuessRetryCount = Integer.valueOf(scanOptions.get("OSGuessRetryCount"));
                    }
                    catch (NumberFormatException exception)
                    {
                        // keep the default retry count
                    }
                    // Clamping happens after parsing, so the limits also apply to values read
                    // successfully from the template.
                    osGuessRetryCount = osGuessRetryCount < 1 ? 1 : osGuessRetryCount;
                    osGuessRetryCount = osGuessRetryCount > 50 ? 50 : osGuessRetryCount;
                    return osGuessRetryCount;
                }
            }
        }

        return 1;
    }
}
