/*
 * Writes a GlobalSettings object as XML to a BufferedFormattedWriter. export emits the root
 * element with, in order, the risk model id, the RiskConfig block from exportRiskConfig, the
 * excluded scan targets inside ExcludedHosts, and the controls-scan and asset-correlation flags,
 * which are read from global preferences and written as "1" or "0". getExportString runs export
 * against a StringWriter-backed writer and turns an IOException into an empty GlobalSettings
 * element.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nexpose.risk.RiskConfig;
import com.belbeno.nexpose.scan.ScanTargetsExporter;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * XML exporter for the {@link GlobalSettings} data type.
 */
public class GlobalSettingsExporter extends ScanTargetsExporter
{
    public static void export(GlobalSettings config, BufferedFormattedWriter bw) throws IOException
    {
        bw.write("<GlobalSettings>\n");

        bw.write("<riskModel id=\"");
        // The id goes through writeEscaped, while the other values written here are booleans,
        // formatted numbers or fixed "1"/"0" text.
        bw.writeEscaped(config.getRiskModelID());
        bw.write("\"/>\n");

        exportRiskConfig(config.getRiskConfig(), bw);

        bw.write("<ExcludedHosts>\n");
        // This call passes the excluded targets rather than a GlobalSettings, so overload
        // resolution picks the export inherited from ScanTargetsExporter instead of recursing.
        export(config.getExcludedScanTargets(), bw);
        bw.write("</ExcludedHosts>\n");

        writeControlsScanData(config, bw);

        writeAssetCorrelationData(config, bw);

        bw.write("</GlobalSettings>\n");
        // Flushing moves buffered output to the underlying writer before the method returns.
        bw.flush();
    }

    public static void exportRiskConfig(RiskConfig config, BufferedFormattedWriter bw) throws IOException
    {
        // Locale.ROOT fixes the decimal separator to a dot whatever the default locale, and
        // "#.###" keeps at most three fraction digits with no trailing zeros: 2.0 becomes "2",
        // 1.25 stays "1.25" and 0.66666 becomes "0.667".
        DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

        bw.write("<RiskConfig includeRiskModifiers=\"");
        bw.write(Boolean.toString(config.isIncludeRiskModifier()));
        bw.write("\" modifyRiskScoresOnScan=\"");
        bw.write(Boolean.toString(config.isModifyRiskScoresOnScan()));
        bw.write("\">\n");
        bw.write("<RiskModifiers");
        bw.write(" veryHigh=\"");
        bw.write(df.format(config.getVeryHighRiskModifier()));
        bw.write("\" high=\"");
        bw.write(df.format(config.getHighRiskModifier()));
        bw.write("\" medium=\"");
        bw.write(df.format(config.getMediumRiskModifier()));
        bw.write("\" low=\"");
        bw.write(df.format(config.getLowRiskModifier()));
        bw.write("\" veryLow=\"");
        bw.write(df.format(config.getVeryLowRiskModifier()));
        bw.write("\"");
        bw.write("/>\n");
        bw.write("</RiskConfig>");
    }

    private static void writeControlsScanData(GlobalSettings config, BufferedFormattedWriter bw) throws IOException
    {
        // parseBoolean yields false for null or any text other than "true" ignoring case, so an
        // unset preference is exported as "0"; the asset-correlation flag below follows the same
        // rule.
        boolean enabled = Boolean.parseBoolean(config.getGlobalPreference(SiloSetting.CONTROL_SCAN_ENABLED));

        bw.writeln(" <ControlsScan>");
        bw.write("  <enableControlsScan enabled=\"");
        bw.write((enabled) ? "1" : "0");
        bw.writeln("\"/>");
        bw.writeln(" </ControlsScan>");
    }

    private static void writeAssetCorrelationData(GlobalSettings config, BufferedFormattedWriter bw) throws IOException
    {
        String globalPreference = config.getGlobalPreference(SiloSetting.CROSS_SITE_CORRELATION_ENABLED);
        boolean enabled = Boolean.parseBoolean(globalPreference);
        bw.writeln(" <AssetCorrelation enabled=\"" + ((enabled) ? "1" : "0") + "\">");
        bw.writeln(" </AssetCorrelation>");
    }

    public static String getExportString(GlobalSettings config) {
        try {
            BufferedFormattedWriter bw = new BufferedFormattedWriter(new StringWriter());
            GlobalSettingsExporter.export(config, bw);
            String exportString = bw.toString();
            return exportString;
        } catch(IOException e) {
            // On an IOException the caller gets an empty GlobalSettings element instead of partial
            // output.
            return "<GlobalSettings />\n";
        }
    }
}
