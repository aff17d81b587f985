/*
 * Builds PCI special-note rows for a report schema by running two queries over the latest asset
 * data and streaming the results through one Postgres COPY stream into asset_pci_special_note.
 * storePCINotes opens the stream, then runs the directory-browsing pass (note 1) and the
 * remote-access pass (note 2) in that order, each with its own NoteStreamHandler. The handler
 * collapses consecutive rows that share asset, port, protocol and note into one row whose items
 * are joined into text, so both queries must return rows sorted by those keys. Row counts from
 * both passes are summed for a completion log line.
 */
package com.belbeno.nexpose.report.custom;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.report.PCISpecialNotesParams;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.report.ReportInterruptException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class ReportingDataModelPCIBuilder {

    /**
     * Device-type matches in the HTTP branch need OS certainty strictly above this; a missing
     * certainty reads as 0 and never passes.
     */
    private static final double SYSTEM_FP_CERTAINTY_THRESHOLD = 0.69d;
    private static final String TEXT_RUNNING_ON = " running on ";

    private PostgresDB m_database;
    private ReportConfig m_reportConfig;
    private String m_schemaName;

    public ReportingDataModelPCIBuilder(PostgresDB database, ReportConfig reportConfig, String schemaName) {
        m_database = database;
        m_reportConfig = reportConfig;
        m_schemaName = schemaName;
    }

    /**
     * Reads source rows over the caller's connection but writes through a COPY stream obtained
     * from the database object for the report's silo.
     */
    public void storePCINotes(Connection conn) throws IOException, ReportInterruptException, SQLException {
        // Wall-clock milliseconds, handed to LogUtils.withTime for the completion log line.
        long startNanoTime = System.currentTimeMillis();
        SiloID siloID = m_reportConfig.getID().getSiloID();
        int totalRows = 0;
        try (PostgresCopyOutputStream noteStream =
                     m_database.getCopyOutputStream(siloID, Postgres.escapeName(m_schemaName) + ".asset_pci_special_note")) {
            totalRows += writeNoteOneEntries(conn, new NoteStreamHandler(noteStream));
            // Runs after the note 1 pass has flushed its last group, and gets a fresh handler, so
            // rows from the two passes never merge.
            totalRows += writeNoteTwoEntries(conn, new NoteStreamHandler(noteStream));

            // totalRows counts source rows handed to the handlers, so it can exceed the number of
            // COPY rows written when items merge.
            LoggerConstants.DEFAULT_LOGGER.info(
                    LogUtils.format("Completed loading pci notes, {} entries inserted.", LogUtils.forReport(m_reportConfig),
                            LogUtils.withTime(startNanoTime)),
                    totalRows);
        }
    }

    private int writeNoteOneEntries(Connection conn, NoteStreamHandler handler)
            throws SQLException, ReportInterruptException, IOException {
        int rowCount = 0;
        try (Statement stmt = conn.createStatement()) {
            // Sorting by asset, port and protocol makes every row of one group arrive together,
            // which the handler's consecutive-row grouping depends on.
            try (ResultSet rs = stmt.executeQuery("SELECT asset_id, scan_id, vuln_nexid, service_id, port, protocol_id, key " +
                    "FROM asset_vulnerability_instance('latest', true, false) avi " +
                    "   JOIN vuln_defs v ON avi.vulnerability_id = v.vuln_id " +
                    "   JOIN vuln_tags vt ON v.vuln_id = vt.vuln_id " +
                    "   JOIN vtag_defs vd ON vt.vtag_id = vd.vtag_id " +
                    "WHERE vd.vtag_name = 'Directory Browsing' " +
                    "ORDER BY asset_id, port, protocol_id, key, vuln_nexid")) {
                while (rs.next()){
                    // Checked on each row so a cancelled report stops mid-result; the exception
                    // leaves through the try-with-resources blocks, closing the result set,
                    // statement and stream.
                    ReportGenerator.checkInterrupted();
                    Long assetID = rs.getLong("asset_id");
                    Long scanID = rs.getLong("scan_id");
                    // getInt and getLong return 0 for SQL NULL, so these boxed values are never
                    // null, which handleNoteEntry relies on when it calls equals.
                    Integer serviceID = rs.getInt("service_id");
                    Integer port = rs.getInt("port");
                    Integer protocol = rs.getInt("protocol_id");
                    String key = rs.getString("key");

                    handler.handleNoteEntry(assetID, scanID, serviceID, port, protocol, NoteIDs.NOTE_1, key);
                    rowCount++;
                }
                // Writes the last open group; the guard is needed because with no rows the
                // handler's item set is still null.
                if (rowCount > 0) handler.flushNoteToStream();
            }
        }
        return rowCount;
    }

    private int writeNoteTwoEntries(Connection conn, NoteStreamHandler handler)
            throws ReportInterruptException, SQLException, IOException {
        int rowCount = 0;
        try (Statement stmt = conn.createStatement()) {
            // Left outer joins keep endpoints with no OS, device type or fingerprint match; those
            // columns then come back as null.
            try (ResultSet rs = stmt.executeQuery(
                    "SELECT raln.asset_id, raln.scan_id, e.svc_id AS service_id, s.svc_name AS service_name, e.ep_port AS port, e.ep_proto AS protocol_id, sfp.product AS service_fingerprint, dt.description AS device_description, no.certainty AS os_certainty " +
                            "FROM report_asset_latest_nodes raln " +
                            "JOIN node_ep e ON e.node_id = raln.node_id " +
                            "JOIN service_types s ON s.svc_id = e.svc_id " +
                            "JOIN device_synopsis ds ON raln.asset_id = ds.dev_id AND raln.node_id = ds.node_id " +
                            "LEFT OUTER JOIN node_os no ON ds.node_id = no.node_id AND ds.os_id = no.os_id " +
                            "LEFT OUTER JOIN os_types os ON os.os_id = ds.os_id " +
                            "LEFT OUTER JOIN device_types dt ON dt.dtype_id = os.dtype_id " +
                            "LEFT OUTER JOIN ep_fp ef ON ef.ep_id = e.ep_id " +
                            "LEFT OUTER JOIN service_fp sfp ON sfp.svcfp_id = ef.svcfp_id " +
                            "ORDER BY asset_id, port, protocol_id")) {

                while (rs.next()) {
                    ReportGenerator.checkInterrupted();
                    Long assetID = rs.getLong("asset_id");
                    Long scanID = rs.getLong("scan_id");
                    Integer serviceID = rs.getInt("service_id");
                    Integer port = rs.getInt("port");
                    Integer protocol = rs.getInt("protocol_id");
                    String serviceName = rs.getString("service_name");
                    String serviceFP = rs.getString("service_fingerprint");
                    String description = rs.getString("device_description");
                    // A NULL certainty reads as 0.0 here.
                    Double certainty = rs.getDouble("os_certainty");
                    String item = null;

                    // Remote-access service: the item is the name plus the fingerprint in
                    // parentheses when one exists, e.g. name N with fingerprint F gives "N (F)".
                    if (PCISpecialNotesParams.getRemoteAccessServiceTypes().contains(serviceName)) {
                        StringBuilder itemBuilder = new StringBuilder();
                        itemBuilder.append(serviceName);
                        if (serviceFP != null) {
                            itemBuilder.append(" (").append(serviceFP).append(")");
                        }
                        item = itemBuilder.toString();
                        handler.handleNoteEntry(assetID, scanID, serviceID, port, protocol, NoteIDs.NOTE_2, item);
                        rowCount++;

                    } else if ("HTTP".equalsIgnoreCase(serviceName) || "HTTPS".equalsIgnoreCase(serviceName)) {

                        // Known remote-access web fingerprint: the fingerprint itself is the item,
                        // or the service name when the fingerprint is empty.
                        if (serviceFP != null && PCISpecialNotesParams.getHTTPRemoteAccessServiceFPs().contains(serviceFP)) {
                            item = serviceFP.isEmpty() ? serviceName : serviceFP;
                            handler.handleNoteEntry(assetID, scanID, serviceID, port, protocol, NoteIDs.NOTE_2, item);
                            rowCount++;

                        } else if (description != null && PCISpecialNotesParams.getEmbeddedDeviceTypes().contains(description) && (certainty > SYSTEM_FP_CERTAINTY_THRESHOLD)) {
                            // Embedded device above the certainty threshold, e.g. HTTP with
                            // fingerprint F and description D gives "HTTP (F) running on D"; an
                            // empty fingerprint or description drops its part.
                            StringBuilder itemBuilder = new StringBuilder();
                            itemBuilder.append(serviceName);
                            if (serviceFP != null && !serviceFP.isEmpty()) {
                                itemBuilder.append(" (").append(serviceFP).append(")");
                            }
                            if (!description.isEmpty()) {
                                itemBuilder.append(TEXT_RUNNING_ON).append(description);
                            }
                            item = itemBuilder.toString();
                            handler.handleNoteEntry(assetID, scanID, serviceID, port, protocol, NoteIDs.NOTE_2, item);
                            rowCount++;

                        }
                    }
                }
                if (rowCount > 0) {
                    handler.flushNoteToStream();
                }
            }
        }
        return rowCount;
    }

    /**
     * Accumulates one group of items at a time and writes it as a COPY row; it keeps state between
     * calls, so each pass needs its own instance and must call flushNoteToStream once after its
     * last entry.
     */
    private static class NoteStreamHandler {
        private PostgresCopyOutputStream m_noteStream;
        private Long m_lastAssetID = null;
        private Long m_scanID = null;
        private Integer m_serviceID = null;
        private Integer m_lastPort = null;
        private Integer m_lastProtocol = null;
        private ReportingDataModelPCIBuilder.NoteIDs m_noteID = null;
        private Set<String> m_itemsNoted = null;

        private NoteStreamHandler(PostgresCopyOutputStream noteStream) {
            m_noteStream = noteStream;
        }

        private void handleNoteEntry(Long assetID, Long scanID, Integer serviceID, Integer port,
                                     Integer protocol, ReportingDataModelPCIBuilder.NoteIDs noteID, String item)
                throws IOException {
            // An entry joins the open group only when asset, port, protocol and note all match;
            // scan and service are not compared, so the group keeps the first row's values.
            if (assetID.equals(m_lastAssetID) &&
                    port.equals(m_lastPort) &&
                    protocol.equals(m_lastProtocol) &&
                    noteID == m_noteID) {
                // The set drops duplicate items within a group.
                m_itemsNoted.add(item);
            } else {
                // Skipped on the first call, when no group is open yet.
                if (m_lastAssetID != null) {
                    flushNoteToStream();
                }
                m_lastAssetID = assetID;
                m_lastPort = port;
                m_lastProtocol = protocol;
                m_scanID = scanID;
                m_serviceID = serviceID;
                m_noteID = noteID;
                m_itemsNoted = new HashSet<>();
                m_itemsNoted.add(item);
            }
        }

        /**
         * Joins the open group's items with ", " after the note prefix, e.g. items A and B under
         * note 2 give "Remote Access Software: A, B", in set iteration order. State is not reset,
         * so a second call writes the same row again.
         */
        private void flushNoteToStream() throws IOException {
            StringBuilder itemsBuilder = new StringBuilder();
            for (String s : m_itemsNoted) {
                if (itemsBuilder.length() > 0) {
                    itemsBuilder.append(", ");
                } else {
                    itemsBuilder.append(m_noteID.getItemsNotedPrefix());
                }
                itemsBuilder.append(s);
            }

            // Field order is asset, scan, service, port, protocol, note ID, items, and must match
            // the column order the COPY target expects.
            m_noteStream.write(Postgres.buildCopyRow(new String[]{m_lastAssetID.toString(),
                            m_scanID.toString(),
                            m_serviceID.toString(),
                            m_lastPort.toString(),
                            m_lastProtocol.toString(),
                            m_noteID.getNoteID(),
                            itemsBuilder.toString()}));
        }
    }

    /**
     * Each constant pairs the ID written to the note column with the prefix placed before its
     * items.
     */
    private enum NoteIDs {
        NOTE_1("1", "Directory Browsing: "), NOTE_2("2", "Remote Access Software: "), NOTE_3("3", ""), NOTE_4("4", "");

        private String m_noteID;
        private String m_itemsNotedPrefix;

        NoteIDs(String noteID, String itemsNotedPrefix) {
            m_noteID = noteID;
            m_itemsNotedPrefix = itemsNotedPrefix;
        }

        private String getNoteID() {
            return m_noteID;
        }

        private String getItemsNotedPrefix() {
            return m_itemsNotedPrefix;
        }
    }
}
