/*
 * Builds report storage paths of the form root[/silo]/CONFIG/REPORT[/file]. Config and report IDs
 * become eight-digit uppercase hex directory names, and the file name is the format's default.
 * Each method builds on the one before it, and the silo level is left out for the default silo.
 */
package com.belbeno.nexpose.report;

import com.google.common.base.Strings;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportID;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class ReportPathAssembler
{
    public static Path getReportConfigDir(final Path rootPath, final SiloID siloID, final ReportConfigID configID)
    {
        return Paths.get(ReportPathAssembler.appendSilo(rootPath, siloID).toString(),
                ReportPathAssembler.formatDirName(configID.getConfigID()));
    }

    public static Path getReportDir(final Path rootPath, final SiloID siloID,
                                    final ReportConfigID configID, final ReportID reportID)
    {
        return Paths.get(ReportPathAssembler.getReportConfigDir(rootPath, siloID, configID).toString(),
                ReportPathAssembler.formatDirName(reportID.getID()));
    }

    /**
     * This overload treats rootPath as a parent directory that already stands for the config. It
     * adds only the report directory and the file name, with no silo or config level.
     */
    public static Path getReportFile(final Path rootPath, final ReportID reportID, final ReportFormat format)
    {
        final Path reportRoot = Paths.get(rootPath.toString(),
                ReportPathAssembler.formatDirName(reportID.getID()));

        return ReportPathAssembler.appendFileName(reportRoot, format);
    }


    public static Path getReportFile(final Path rootPath, final SiloID siloID, final ReportConfigID configID,
                                      final ReportID reportID, final ReportFormat format)
    {
        // Example: root /r, the default silo, config 10, report 255 and CSV give
        // /r/0000000A/000000FF/report.csv.
        return ReportPathAssembler.appendFileName(ReportPathAssembler.getReportDir(rootPath, siloID, configID, reportID), format);
    }

    private static Path appendSilo(final Path rootPath, final SiloID siloID)
    {
        // A non-default silo adds a directory named by siloID.toString(); the default silo keeps
        // its files directly under root.
        return siloID.isDefaultSiloID() ? rootPath : Paths.get(rootPath.toString(), siloID.toString());
    }

    private static String formatDirName(final int id)
    {
        // Example: id 255 gives "FF", padded to "000000FF". A negative id already has eight hex
        // digits (-1 gives "FFFFFFFF"), so no padding applies.
        return Strings.padStart(Integer.toHexString(id).toUpperCase(), 8, '0');
    }

    private static Path appendFileName(Path path, ReportFormat format)
    {
        final String fileName = format.getDefaultFileName();

        // Formats without a default name, such as DB, resolve to the directory itself.
        if (fileName == null)
        {
            return path;
        }

        return Paths.get(path.toString(), fileName);
    }
}
