package com.belbeno.nexpose.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.csv.CSVBuilder;

import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The assets of a scan downloaded as CSV: the columns in their set order under their localized
 * headings, the status and the duration written as the table shows them.
 */
class ScannedAssetSummaryTest
{
    @Test
    void scannedAssetsDownloadAsCSV() throws Exception
    {
        List<ScannedAssetSummary> rows = List.of(
            new ScannedAssetSummary("5", "D", "17", "10.0.0.5", "db, primary", "Linux", 3, 3725000L, "C", 9L, false, "local"),
            new ScannedAssetSummary("6", "D", "18", "10.0.0.6", null, null, 0, 0L, "Pending", 9L, false, null));
        StringWriter csv = new StringWriter();
        new CSVBuilder().buildCSV(ScannedAssetSummary.class, rows, csv, column -> "[" + column + "]");

        assertEquals("[ipAddress],[hostName],[operatingSystem],[vulnerabilityCount],[duration],[scanStatus],[scanEngine]\r\n"
            + "10.0.0.5,\"db, primary\",Linux,3,1:02:05,Completed,local\r\n"
            + "10.0.0.6,,,0,Pending,Pending,\r\n", csv.toString());
    }
}
