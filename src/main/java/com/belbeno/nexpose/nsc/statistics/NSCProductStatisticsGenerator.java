/*
 * Collects product statistics from JSON files ending in ".stat" in the "temp" folder under the
 * home directory and adds them to the caller's map. Each file is parsed by scanning tokens for
 * "statistic-key" and "statistic-value" fields. Every file that is opened is deleted afterwards,
 * whether or not parsing succeeded, so each file contributes at most once. Errors are logged and
 * never propagate to the caller.
 */
package com.belbeno.nexpose.nsc.statistics;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.updater.IUpdateStatisticsGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

public class NSCProductStatisticsGenerator implements IUpdateStatisticsGenerator {
    private final Path m_statsPath;

    public NSCProductStatisticsGenerator(FeatureSet featureSet, File nexposeHome) {
        Objects.requireNonNull(nexposeHome);
        // The stats directory is fixed at construction; a null home directory fails immediately.
        this.m_statsPath = Paths.get(nexposeHome.getAbsolutePath(), "temp");
    }

    @Override
    public void generateStatistics(Map<String, String> result) {
        this.addOnDiskStatistics(result);
    }

    private void addOnDiskStatistics(Map<String, String> result) {
        try {
            // With no temp directory there is nothing to gather, and the map is left untouched.
            if (!Files.exists(this.m_statsPath)) {
                return;
            }

            // Files are parsed and deleted one at a time. A key seen in more than one file ends up
            // with the value from whichever file is processed last.
            Files.list(this.m_statsPath).filter((p) -> p.toString().endsWith(".stat")).forEach((path) -> this.addStatistic(path, result));
        } catch (Throwable e) {
            // Listing failures are swallowed too. Statistics added before the failure stay in the
            // map.
            LoggerConstants.DEFAULT_LOGGER.error("There was a problem with gathering on disk metrics.", e);
        }

    }

    private void addStatistic(Path statPath, Map<String, String> result) {
        try {
                JsonFactory jsonfactory = new JsonFactory();
                String key;
                String value;
                try (JsonParser jp = jsonfactory.createParser(statPath.toFile())) {
                    JsonToken current = jp.nextToken();
                    value = "";
                    String stat = "";

                    // Stops at the end of input or at the first END_ARRAY token, whichever comes
                    // first. A pair is stored as soon as both strings are non-empty, whichever
                    // order they appear in. For example,
                    // [{"statistic-key":"a","statistic-value":"1"}] adds a=1. Both strings then
                    // reset so that the next pair starts fresh.
                    while (current != null && current != JsonToken.END_ARRAY) {
                        key = jp.getCurrentName();
                        if (key != null) {
                            if (key.equals("statistic-key")) {
                                // Advances from the field name to its value token before reading
                                // it as a string.
                                jp.nextToken();
                                stat = jp.getValueAsString();
                            } else if (key.equals("statistic-value")) {
                                jp.nextToken();
                                value = jp.getValueAsString();
                            }
                        }
                        if (!stat.isEmpty() && !value.isEmpty()) {
                            result.put(stat, value);
                            stat = "";
                            value = "";
                        }
                        current = jp.nextToken();
                    }
                } catch (Exception ex) {
                    // A bad file is only logged; the remaining files are still processed.
                    LoggerConstants.DEFAULT_LOGGER.error("There was a problem with gathering on disk metrics for: " + statPath.toString(), ex);
                }
        } finally {
            try {
                // Runs even after a parse failure, so a malformed file is removed rather than
                // retried on every run.
                Files.delete(statPath);
            } catch (IOException ex) {
                LoggerConstants.DEFAULT_LOGGER.error("Problem cleaning up stat file", ex);
            }
        }
    }
}
