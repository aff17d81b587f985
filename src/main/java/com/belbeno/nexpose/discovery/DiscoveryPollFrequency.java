package com.belbeno.nexpose.discovery;

import com.google.common.base.Strings;
import com.belbeno.log.LoggerConstants;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Utility for getting the discovery poll frequency.
 */
public class DiscoveryPollFrequency {

    public static final long DEFAULT_MIN_POLL_FREQUENCY = 60000; // 60 seconds

    /**
     * Returns the poll frequency in milliseconds as defined by the given system property.
     *
     * @param customPropertyName The name of the property holding the frequency.
     * @param defaultValueFrequency The default frequency, also used as the lower bound of the configured value.
     * @param unit The unit of time that the configured value is in (e.g. MINUTES).
     * @return The poll frequency as a long.
     */
    public static long getPollFrequency(final String customPropertyName, final int defaultValueFrequency, final TimeUnit unit) {
        Objects.requireNonNull(unit, "The TimeUnit cannot be null.");
        if (Strings.isNullOrEmpty(customPropertyName))
            throw new IllegalArgumentException("The custom property name cannot be null or empty.");
        int value;
        try {
            // An unset property falls back to the default, and a smaller configured value is
            // raised to the default. The result is converted to milliseconds and floored at 60000.
            // With a default of 5 MINUTES, a property of "2" gives 300000 ms. With a default of 10
            // SECONDS, the 10000 ms is raised to 60000.
            value = Integer.parseInt(System.getProperty(customPropertyName, Integer.toString(defaultValueFrequency)));
            value = Math.max(value, defaultValueFrequency);
            return Math.max(TimeUnit.MILLISECONDS.convert(value, unit), DEFAULT_MIN_POLL_FREQUENCY);

        } catch (NumberFormatException e) {
            // A non-integer property is logged and replaced by the default, which gets the same
            // 60000 ms floor.
            LoggerConstants.DEFAULT_LOGGER.error("\"{}\" is not set to an integer in CustomEnvironment.properties. Using {} as default value.", customPropertyName, defaultValueFrequency);
        }
        return Math.max(TimeUnit.MILLISECONDS.convert(defaultValueFrequency, unit), DEFAULT_MIN_POLL_FREQUENCY);
    }
}
