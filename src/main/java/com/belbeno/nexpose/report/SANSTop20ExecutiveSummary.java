/*
 * Produces the SANS executive summary: a preamble stamped with the report time, a link to the SANS
 * site with background text, one paragraph per scan, two bar charts and a category list.
 * initialize resolves the localized strings, the preamble and a date format in the report's time
 * zone. build lays out the section in a fixed order. It asks the data store for scan status, which
 * calls back into handleScanStatus to append paragraphs to m_section. It then gathers
 * per-sub-category vulnerability and device counts into a SANSTop20Statistics object, which feeds
 * both charts.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.Document;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.doc.UnorderedList;
import com.belbeno.util.FastStringBuffer;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The executive summary style section for the SANS Top 20 report.
 */
public class SANSTop20ExecutiveSummary extends SANSTop20Resources implements IScanStatusHandler {
	private Section m_section;
	private String m_title, m_sansSiteTitle, m_sansURL, m_preamble, m_scanSynopsis, m_sansBackground;
	private String m_vulnsByCat, m_vulns;
	private String m_vulnDevicesByCat, m_devices;
	/**
	 * Formats scan start times and the report date in the report config's time zone, using the
	 * bundle's timeFormat pattern.
	 */
	private SimpleDateFormat m_df;
	private String m_noEndTime, m_totalTimeDays, m_totalTimeHours, m_totalTimeMinutes;
	
    /**
     * Constructor.
     */
    public SANSTop20ExecutiveSummary() {
    }

	@Override
	public String getName() {
		return "SANS Top 20 Executive Summary";
	}

    @SuppressWarnings("squid:UselessVariable")
	@Override
	public void initialize(ILegacyReportCreationContext ctx) {
		super.initialize(ctx);
		ResourceBundle bundle = ctx.loadResources("com.belbeno.nexpose.report.SANSTop20ExecutiveSummary");
		// A report property overrides the bundled preamble. Either way, the product and vendor
		// names are substituted here, and build formats the result again with the current time.
		m_preamble = getProperty("preamble");
		if (m_preamble == null) {
			m_preamble = bundle.getString("preamble");
		}
		m_preamble = MessageFormat.format(m_preamble, ctx.getOEMConfig().getProductName(), ctx.getOEMConfig().getVendorName());
		m_title = bundle.getString("title");
		m_scanSynopsis = bundle.getString("scanSynopsis");
		m_sansBackground = bundle.getString("sansBackground");
		m_sansSiteTitle = bundle.getString("sansSiteTitle");
		m_sansURL = bundle.getString("sansURL");
		m_vulnsByCat = bundle.getString("vulnsByCat");
		m_vulns = bundle.getString("vulns");
		m_vulnDevicesByCat = bundle.getString("vulnDevicesByCat");
		m_devices = bundle.getString("devices");
		
		m_df = new SimpleDateFormat(bundle.getString("timeFormat"));
		TimeZone tz = TimeZone.getTimeZone(ctx.getReportConfig().getTimezone());
		m_df.setTimeZone(tz);
		m_noEndTime = bundle.getString("noEndTime");
		m_totalTimeDays = bundle.getString("totalTimeDays");
		m_totalTimeHours = bundle.getString("totalTimeHours");
		m_totalTimeMinutes = bundle.getString("totalTimeMinutes");
		Object unused = null;
	}

	@Override
	public void build(ILegacyReportCreationContext ctx) throws ReportException {
		Document doc = ctx.getMainDoc();
		ReportDataStoreManager dataStoreMgr = ctx.getDataStoreManager();
		m_section = new Section(m_title, "SANSTop20ExecutiveSummary");
		m_section.setAttribute("class", "execSummaryTitle");
		doc.addChild(m_section);
		
		Paragraph para = new Paragraph();
		m_section.addChild(para);
		para.addChild(new Text(MessageFormat.format(m_preamble, m_df.format(new Date()))));
		
		para = new Paragraph();
		para.addChild(new URLLink(m_sansSiteTitle, m_sansURL));
		para.addChild(new Text(" "));
		para.addChild(new Text(m_sansBackground));
		m_section.addChild(para);

		// scanStatus calls back handleScanStatus, which appends to m_section. The section must
		// therefore exist first, and the scan paragraphs land after the SANS background paragraph.
		try {
			// Add the scan synopsis and gather the statistics
			dataStoreMgr.scanStatus(this);
			String[] subCats = getSubCategories();
			SANSTop20Statistics stats = new SANSTop20Statistics(subCats);
			String yearSuffix = getYearSuffix();
			dataStoreMgr.sansStatistics(stats, yearSuffix);
			Table bulletTab = new Table(null);
			
			DefaultCategoryDataset vulnDataset = new DefaultCategoryDataset();
			DefaultCategoryDataset devVulnDataset = new DefaultCategoryDataset();
			// num walks the sub-categories across all categories in the same flattened order as
			// getSubCategories, the array stats was built from, so stats.getVulns(num) belongs to
			// subCat.
			int num = 0;
			for (int i = 0; i < m_cats.length; i++) {
				TableRow row = new TableRow(null);	// Create a row explicitly
				// so the bullet list
				// will work properly.
				String cat = m_cats[i];
				addCell(row, new Text(m_catTitles[i]));
				bulletTab.addChild(row);
				String catsubs[] = m_subcats.get(cat);
				String catsubtitles[] = m_subcatTitles.get(cat);
				UnorderedList catList = new UnorderedList();
				addCell(row, catList);
				for (int j = 0; j < catsubs.length; j++) {
					ListItem item = new ListItem();
					item.addChild(new Text(catsubtitles[j]));
					catList.addChild(item);
					String subCat = catsubs[j];
					int val = stats.getVulns(num);
					// Zero counts are left out of the datasets, so a sub-category with no findings
					// gets no bar. subCat serves as both the row and the column key.
					if (val > 0) {
						vulnDataset.addValue(val, subCat, subCat);
					}
					val = stats.getVulnDevices(num);
					if (val > 0) {
						devVulnDataset.addValue(val, subCat, subCat);
					}
					num++;
				}
			}

			// Create the table to hold the charts.
			Table tab = new Table(null);
			tab.setAttribute("class", "chartTable");
			// The chart table is attached before bulletTab, so the charts appear above the
			// category list even though the list was built first.
			m_section.addChild(tab);
			TableRow row = new TableRow(null);
			tab.addChild(row);
			
			JFreeChart chart1 = createBarChart(m_vulnsByCat, null, m_vulns, vulnDataset, null, true, true);
			JFreeChart chart2 = createBarChart(m_vulnDevicesByCat, null, m_devices, devVulnDataset, null, true, true);
			addCell(row, new ChartFigure(chart1, 450, 254));
			addCell(row, new ChartFigure(chart2, 450, 254));
			m_section.addChild(bulletTab);
		} catch (SQLException ex) {
			throw new RuntimeException("Error encountered creating section: " + getName(), ex);
		}
	}

	@Override
	public void handleScanStatus(ILegacyReportCreationContext ctx, long scanID, String startedBy, String siteName, long startTime, long endTime, String status, String stopReason) {
		String endTimeStr;
		
		// An endTime of -1 means no end time is recorded, and m_noEndTime replaces the duration.
		if (endTime == -1) {
			endTimeStr = m_noEndTime;
		} else {
			// Elapsed milliseconds are truncated to whole minutes, then split into days, hours and
			// minutes. For example, 93,780,000 ms is 1563 minutes: 3 minutes remain after 26 whole
			// hours, and 26 hours is 1 day and 2 hours, giving "1 <days> 2 <hours> 3 <minutes>"
			// with the bundle's words. Days and hours are dropped when zero, but minutes are
			// always shown, even when 0.
			long endMin = (endTime - startTime) / 60000;
			int minutes = (int)(endMin % 60);
			long endHour = endMin/60;
			int hours = (int)(endHour % 24);
			int days = (int)(endHour / 24);
			FastStringBuffer buf = new FastStringBuffer(128);
			if (days > 0) {
				buf.append(String.valueOf(days));
				buf.append(" ");
				buf.append(m_totalTimeDays);
				buf.append(" ");
			}
			if (hours > 0) {
				buf.append(String.valueOf(hours));
				buf.append(" ");
				buf.append(m_totalTimeHours);
				buf.append(" ");
			}
			buf.append(String.valueOf(minutes));
			buf.append(" ");
			buf.append(m_totalTimeMinutes);
			endTimeStr = buf.toString();
		}
		Paragraph para = new Paragraph();
		m_section.addChild(para);
		para.addChild(new Text(MessageFormat.format(m_scanSynopsis, startedBy, m_df.format(new Date(startTime)), endTimeStr)));
	}
	
	/**
	 * Return the resource value for the preamble.
	 */
	public String getPreambleResourceValue()
	{
		// Returns the preamble after the product and vendor substitution but before the date is
		// applied; it is null until initialize runs.
		return m_preamble;
	}
}
