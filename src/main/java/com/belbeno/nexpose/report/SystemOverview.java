/*
 * Builds a report section that lists discovered devices in a four-column table of node, operating
 * system, risk score and aliases. build adds the section and an empty table with a header row
 * through addSysTable, then passes itself to the data store manager's device synopsis query, whose
 * callbacks to handleDeviceSynopsis each append one row to whatever table m_tabDevices holds at
 * that moment. addTrendAnalysisData reuses the same table field and m_addedRows flag for new and
 * then missing devices, so each addSysTable call must come before its own synopsis query.
 * initialize must run before build, because the headers and fallback text come from the resource
 * bundle it loads.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.nexpose.risk.RiskUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

public class SystemOverview extends ReportSection implements ITrendAnalysisHelper {
    private String m_title;
    private String m_trendTitle;
    private String m_newSubTitle;
    private String m_missingSubTitle;
    private String m_node;
    private String m_os;
    private String m_risk;
    private String m_unknown;
    private String m_aliases;

    /**
     * Table that handleDeviceSynopsis writes into; every addSysTable call replaces it, so rows
     * always go to the most recently created table.
     */
    private Table m_tabDevices;
    /**
     * Reset to false by addSysTable and set by each added row, so after a synopsis query it tells
     * whether that query produced any device.
     */
    private boolean m_addedRows;

    @Override
    public String getName() {
        return "Discovered System Information";
    }

    @Override
    public void initialize(ILegacyReportCreationContext context) {
        ResourceBundle rb = context.loadResources("com.belbeno.nexpose.report.SystemOverview");
        m_title = rb.getString("title");
        m_trendTitle = rb.getString("trendTitle");
        m_newSubTitle = rb.getString("newSubTitle");
        m_missingSubTitle = rb.getString("missingSubTitle");
        m_node = rb.getString("node");
        m_os = rb.getString("os");
        m_risk = rb.getString("risk");
        m_unknown = rb.getString("unknown");
        m_aliases = rb.getString("aliases");
        rb = null;
    }

    @Override
    public void build(ILegacyReportCreationContext context) throws ReportException {
        Document document = context.getMainDoc();

        Section section = new Section(m_title, "SystemOverview");
        section.setAttribute("class", "sectionTitle");
        document.addChild(section);

        addSysTable(section);

        try {
            // The SQLException is wrapped in an unchecked RuntimeException carrying the section
            // name, because build only declares ReportException.
            context.getDataStoreManager().deviceSynopsis(this);
        } catch (SQLException se) {
            throw new RuntimeException("Error encountered creating section: " + getName(), se);
        }
    }

    private void addSysTable(Section section) {
        m_tabDevices = new Table(null);
        TableRow row = addRow(m_tabDevices);
        TableCell cell = addHeader(row, m_node);
        // The four header widths 34, 26, 14 and 26 add up to 100.
        cell.setAttribute("width", "34");
        cell = addHeader(row, m_os);
        cell.setAttribute("width", "26");
        cell = addHeader(row, m_risk);
        cell.setAttribute("width", "14");
        cell = addHeader(row, m_aliases);
        cell.setAttribute("width", "26");
        section.addChild(m_tabDevices);
        m_addedRows = false;
    }

    public void handleDeviceSynopsis(ILegacyReportCreationContext context, String ip, List<String> aliases, long oid, float riskScore)
            throws ReportException {
        m_addedRows = true; // something was added
        String[] items;
        TableRow row = addRow(m_tabDevices, ip);
        ISystemFingerprint fp = null;
        // An oid of -1 skips the fingerprint lookup entirely; that case and a null fingerprint
        // from the store both show m_unknown in the OS column.
        if (oid != -1) {
            try {
                fp = context.getDataStoreManager().getSystemFP(oid);
            } catch (SQLException se) {
                throw new RuntimeException("Error encountered loading FP in section: " + getName(), se);
            }
        }
        if (fp == null) {
            addCell(row, m_unknown);
        } else {
            addCell(row, fp.getDescription());
        }
        addCell(row, RiskUtils.formatRiskScore(riskScore));
        // An empty alias list still gets an empty cell, so every row keeps four columns.
        if (aliases.size() == 0) {
            addCell(row, "");
        }
        else {
            if (aliases.contains(ip)) {
                aliases.remove(ip);
            }
            // Both branches give an array of the remaining aliases in list order.
            if (aliases.size() == 1) {
                items = new String[1];
                items[0] = aliases.get(0);
            } else {
                items = new String[aliases.size()];
                aliases.toArray(items);
            }
            // Fully qualified because java.util.List is imported under the same simple name.
            com.belbeno.doc.List list = newList(items, false);
            list.setAttribute("class", "compactList");
            TableCell cell = new TableCell();
            cell.addChild(list);
            row.addChild(cell);
        }
    }

    @Override
    public void addTrendAnalysisData(ILegacyReportCreationContext context, Section section) throws ReportException {
        Section trendAnalysis = new Section(m_trendTitle);
        trendAnalysis.setAttribute("class", "sectionSubtitle");
        section.addChild(trendAnalysis);

        try {
            ReportDataStoreManager mngr = context.getDataStoreManager();
            Section subsection = new Section(m_newSubTitle);
            addSysTable(subsection);
            // addSysTable just reset m_addedRows, so the check below reflects only rows from the
            // new-device query.
            mngr.newDeviceSynopsis(this);
            // The table was already added to the subsection; an empty subsection is simply never
            // attached to the trend section.
            if (m_addedRows) {
                trendAnalysis.addChild(subsection);
            }

            subsection = new Section(m_missingSubTitle);
            addSysTable(subsection);
            // Same pattern for missing devices: a fresh table, then the query, then attach only if
            // it produced a row.
            mngr.missingDeviceSynopsis(this);
            if (m_addedRows) {
                trendAnalysis.addChild(subsection);
            }
        } catch (SQLException se) {
            throw new RuntimeException("Error encountered creating trend section: " + getName(), se);
        }
    }
}
