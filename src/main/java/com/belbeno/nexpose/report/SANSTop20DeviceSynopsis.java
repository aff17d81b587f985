/*
 * Builds the asset synopsis matrix: one row per device, showing its address, operating system,
 * aliases and a count cell for every SANS sub-category. build adds the titled section, an
 * explanatory paragraph and the header row. It then passes the sub-category list and this handler
 * to the data store's sansDeviceSynopsis, which feeds handleDeviceSynopsis. Each callback appends
 * a row to the shared m_devTab, so build must run before any row arrives.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.XRef;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IPAddress;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The device synopsis for the SANS Top 20 report.
 */
public class SANSTop20DeviceSynopsis extends SANSTop20Resources implements ISANSTop20DeviceSynopsisHandler {
	private String m_title, m_matrixInfo;
	private String m_ipAddress, m_os, m_osUnknown, m_aliases;
	/**
	 * Created in build and appended to by each handleDeviceSynopsis call; it stays null until
	 * build runs.
	 */
	private Table m_devTab;

    /**
     * Constructor.
     */
    public SANSTop20DeviceSynopsis() {
    }

	@Override
	public String getName() {
		return "SANS Top 20 Asset Synopsis";
	}

    @SuppressWarnings("squid:UselessVariable")
	@Override
	public void initialize(ILegacyReportCreationContext ctx) {
		super.initialize(ctx);
		ResourceBundle bundle = ctx.loadResources("com.belbeno.nexpose.report.SANSTop20DeviceSynopsis");
		m_title = bundle.getString("title");
		m_matrixInfo = bundle.getString("matrixInfo");
		m_ipAddress = bundle.getString("ipAddress");
		m_os = bundle.getString("os");
		m_osUnknown = bundle.getString("osUnknown");
		m_aliases = bundle.getString("aliases");
		Object unused = null;
	}

	@Override
	public void build(ILegacyReportCreationContext ctx) throws ReportException {
		String techLevel = getProperty("technicalLevel");
		// The section is skipped only when technicalLevel is exactly "none"; a missing or any
		// other value builds it.
		if (! (techLevel != null && techLevel.length() > 0 && "none".equals(techLevel))) {
			// Build the section only if the tech level is not set to none.
			Document doc = ctx.getMainDoc();
			ReportDataStoreManager dataStoreMgr = ctx.getDataStoreManager();
			Section sec = new Section(m_title, "SANSTop20DeviceSynopsis");
			sec.setAttribute("class", "sectionTitle");
			doc.addChild(sec);
			
			Paragraph para = new Paragraph();
			para.addChild(new Text(m_matrixInfo));
			sec.addChild(para);			
	
			try {
				String[] subCats = getSubCategories();
	
				m_devTab = new Table(null);
				sec.addChild(m_devTab);
				TableRow row = addRow(m_devTab);
				addHeader(row, m_ipAddress).setAttribute("width", "14");
				addHeader(row, m_os).setAttribute("width", "13");
				addHeader(row, m_aliases).setAttribute("width", "13");
				// One narrow column per sub-category, in the flattened order from
				// getSubCategories. The same array is passed to the data store, so row cells line
				// up with these headers.
				for (int i = 0; i < subCats.length; i++) {
					addHeader(row, subCats[i]).setAttribute("width", "3");
				}
				String yearSuffix = getYearSuffix();
				dataStoreMgr.sansDeviceSynopsis(subCats, this, yearSuffix);
			} catch (SQLException ex) {
				throw new RuntimeException("Error encountered creating section: " + getName(), ex);
			}
		}
	}

	@Override
	public void handleDeviceSynopsis(ILegacyReportCreationContext ctx, IPAddress address, List<String> aliases, long osID, String[] subCats, int[] numVulns) throws ReportException {
		TableRow row = addRow(m_devTab);
		int total = 0;
		for (int i = 0; i < numVulns.length; i++) {
			total += numVulns[i];
		}
		String ipAddrStr = address == null ? "" : address.toString();
		// The link target is the plain address string, the same id SANSTop20DeviceListing gives
		// each asset's subsection.
		if (total > 0) {
			// Has problems that we can create an intra-document link for
			addCell(row, new XRef(ipAddrStr, ipAddrStr));
		} else {
			// No problems to report on, but this is still part of the
			// synopsis table.
			addCell(row, new Text(ipAddrStr));
		}
		ISystemFingerprint fp = null;
		try {
			// An osID of -1 skips the lookup. That, or a failed query that is only logged, leaves
			// fp null, and the cell shows m_osUnknown.
			if (osID != -1) {
				fp = ctx.getDataStoreManager().getSystemFP(osID);
			}
		} catch (SQLException ex) {
			LoggerConstants.DEFAULT_LOGGER.error("Failed to load OS ID " + osID + ".", ex);
		}
		String tmpStr = fp == null ? m_osUnknown : fp.toString();
		addCell(row, tmpStr);
		// Aliases are joined with ", " in list order. A null or empty list still gets an empty
		// cell so later columns stay aligned.
		if (aliases != null && aliases.size() > 0) {
			Iterator it = aliases.iterator();
			Text txt = new Text((String)it.next());
			while (it.hasNext()) {
				txt.append(", ");
				txt.append((String)it.next());
			}
			addCell(row, txt);
		} else {
			addCell(row, "");
		}
		// numVulns is read by sub-category position. For example, counts {0, 2, 0} give the cells
		// "-", "2", "-", with the middle one styled failedSANS, and their total of 2 makes the
		// address a link.
		for (int i = 0; i < subCats.length; i++) {
			String value = Integer.toString(numVulns[i]);
			if (numVulns[i] == 0) {
				addCell(row, "-").setAttribute("class", "passedSANS");
			} else {
				addCell(row, value).setAttribute("class", "failedSANS");
			}
		}
	}
}
