/*
 * Builds the risk trend part of a cumulative report. It reads day-by-day risk history through
 * CumulativeReportDataStoreManager, turns it into JFreeChart time-series line charts, and adds the
 * charts, summary tables and notices to a document Section. initialize must run first to load
 * every localized label; build then fixes the date range, checks that history exists, and calls
 * one generator per enabled option in the order all assets, sites, asset groups, tags, assets.
 * Those generators choose a query and pass its scroller to generateRiskTrendContent, which builds
 * one series per entity. The target section and the three dates are state shared by all methods,
 * and build overwrites them on every call.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableColumnHeader;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;
import com.belbeno.nexpose.report.RiskTrendProperties;
import com.belbeno.nexpose.risk.RiskData;
import com.belbeno.nexpose.risk.RiskUtils;
import com.belbeno.nexpose.site.repo.RiskScrollableResults;
import com.belbeno.util.TimeUtils;

import java.awt.Color;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Each instance keeps the section it writes into and the dates of the current build, so one
 * instance serves one build at a time.
 */
public class RiskTrendReportSection extends ReportSection
{
	/**
	 * Every paragraph, chart and table goes here. It comes either from the constructor or from
	 * build, which creates one on first use.
	 */
	private Section m_section;

	/**
	 * Heading of the section build creates when none was passed to the constructor.
	 */
	private String m_title;
	private String m_assetCountColumnHeader;
	private String m_aggregateRiskColumnHeader;
	private String m_averageRiskColumnHeader;
	private String m_highestRiskSiteColumnHeader;
	private String m_highestRiskAssetGroupColumnHeader;
	private String m_highestRiskTagColumnHeader;
	private String m_highestRiskAssetColumnHeader;
	/**
	 * Label shown by addPercentageDifference when the start and end values are exactly equal.
	 */
	private String m_noChange;
	private String m_percentageIncreaseText;
	private String m_percentageDecreaseText;
	/**
	 * MessageFormat pattern that wraps a start-date value next to the end-date figure in every
	 * summary cell, with the value as argument {0}.
	 */
	private String m_endDateSummaryData;
	private String m_overallRiskTrendChartTitle;
	private String m_aggregateRiskScoreAxisLabel;
	private String m_averageRiskScoreAxisLabel;
	private String m_numberOfAssetAxisLabel;
	private String m_siteNameTextHeader;
	private String m_assetGroupNameTextHeader;
	private String m_tagNameTextHeader;
	private String m_noOfAssetTextHeader;
	
	/**
	 * Start of the requested range, computed in the report time zone by build.
	 */
	private Date m_startDate;
	/**
	 * End of the requested range. Charts use it as the right edge of the time axis even when
	 * history stops earlier.
	 */
	private Date m_endDate;
	/**
	 * Stays null until build queries it. Once set, the delta and entity-history queries use it as
	 * their end date in place of m_endDate.
	 */
	private Date m_availableHistoryEndDate = null; // The end date of the available risk history record within the specified date range. 
	
	private String m_highestRiskSitesChartTitle;
	private String m_highestRiskAssetGroupsChartTitle;
	private String m_highestRiskTagsChartTitle;
	private String m_highestRiskAssetsChartTitle;
	private String m_insufficientRiskiestSitesHistoryText;
	private String m_insufficientRiskiestAssetsHistoryText;
	private String m_insufficientRiskiestAssetGroupsHistoryText;
	private String m_insufficientRiskiestTagsHistoryText;
	private String m_insufficientAssetsHistoryText;
	private String m_highesetRiskAssetsAxisLabel;
	
	private String m_insufficientDataToGenerateRiskTrend;
	private String m_noDataText;
	
	/**
	 * Locale.ROOT fixes '.' as the decimal separator, so the formatted text can always be parsed
	 * back by Float.valueOf in roundToSingleDecimalPlace.
	 */
	private static DecimalFormat ms_singleDecimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
	
	/**
	 * Fewer rows than this prints an insufficient-history notice instead of a chart. For the
	 * all-assets chart the rule is per series; for the entity charts it is the total of rows
	 * across all entities.
	 */
	private static final int ms_minHistoryRecordsToShowTrendChart = 8;
	/**
	 * Passed as the result limit to every highest-risk and membership history query. It also sizes
	 * the map of start and end asset counts.
	 */
	private static final int ms_maxNoOfEntityToShowRiskTrend = 5;
	private static final String ms_summaryTableFirstColumnWidth = "20";
	/**
	 * Five line colors, matching the five-entity limit, passed to createTimeSeriesChart for every
	 * chart.
	 */
	private static final Color[] CHART_LINE_COLORS = new Color[] {
			new Color(204, 0, 59), new Color(0, 0, 128), new Color(0, 128, 0),
			new Color(102, 0, 0), new Color(255, 140, 0) };
	
	/**
	 * Content is added to the given section, and build does not create a new one.
	 */
	public RiskTrendReportSection(Section s)
	{
		m_section = s;
	}
	
	/**
	 * Leaves m_section null, so build creates its own titled section and attaches it to the main
	 * document.
	 */
	public RiskTrendReportSection() {}
	
	/**
	 * Fills every label field from the RiskTrendReport bundle. ResourceBundle.getString throws
	 * MissingResourceException for any absent key, so each key read here must exist. This must run
	 * before build, which reads m_title and the other labels.
	 */
	public void initialize(ILegacyReportCreationContext context)
	{
		ResourceBundle resources = context.loadResources("com.belbeno.nexpose.report.RiskTrendReport");
		
		m_title = resources.getString("title");
		m_assetCountColumnHeader = resources.getString("assetCountColumnHeader");
		m_aggregateRiskColumnHeader = resources.getString("aggregateRiskColumnHeader");
		m_averageRiskColumnHeader = resources.getString("averageRiskColumnHeader");
		m_highestRiskSiteColumnHeader = resources.getString("highestRiskSiteColumnHeader");
		m_highestRiskAssetGroupColumnHeader = resources.getString("highestRiskAssetGroupColumnHeader");
		m_highestRiskAssetColumnHeader = resources.getString("highestRiskAssetColumnHeader");
		m_noChange = resources.getString("noChange");
		m_percentageIncreaseText = resources.getString("percentageIncrease");
		m_percentageDecreaseText = resources.getString("percentageDecrease");
		m_endDateSummaryData = resources.getString("endDateSummaryData");
		m_overallRiskTrendChartTitle = resources.getString("overallRiskTrendChartTitle");
		m_aggregateRiskScoreAxisLabel = resources.getString("aggregateRiskScoreAxisLabel");
		m_averageRiskScoreAxisLabel = resources.getString("averageRiskScoreAxisLabel");
		m_numberOfAssetAxisLabel = resources.getString("numberOfAssetAxisLabel");
		m_siteNameTextHeader = resources.getString("siteNameTextHeader");
		m_assetGroupNameTextHeader = resources.getString("assetGroupNameTextHeader");
		m_noOfAssetTextHeader = resources.getString("noOfAssetTextHeader");
		m_highestRiskSitesChartTitle = resources.getString("highestRiskSitesChartTitle");
		m_highestRiskAssetGroupsChartTitle = resources.getString("highestRiskAssetGroupsChartTitle");
		m_highestRiskAssetsChartTitle = resources.getString("highestRiskAssetsChartTitle");
		m_insufficientRiskiestSitesHistoryText = resources.getString("insufficientRiskiestSitesHistoryText");
		m_insufficientRiskiestAssetsHistoryText = resources.getString("insufficientRiskiestAssetsHistoryText");
		m_insufficientRiskiestAssetGroupsHistoryText = resources.getString("insufficientRiskiestAssetGroupsHistoryText");
		m_insufficientAssetsHistoryText = resources.getString("insufficientAssetsHistoryText");
		m_highesetRiskAssetsAxisLabel = resources.getString("highesetRiskAssetsAxisLabel");
		m_noDataText = resources.getString("noDataText");
		m_insufficientDataToGenerateRiskTrend = resources.getString("insufficientDataToGenerateRiskTrend");
		m_highestRiskTagColumnHeader = resources.getString("highestRiskTagColumnHeader");
		m_tagNameTextHeader = resources.getString("tagNameTextHeader");
		m_highestRiskTagsChartTitle = resources.getString("highestRiskTagsChartTitle");
		m_insufficientRiskiestTagsHistoryText = resources.getString("insufficientRiskiestTagsHistoryText");
	}
	
	/**
	 * Fixed, unlocalized identifier, unlike the localized m_title.
	 */
	public String getName()
	{
		return "Risk Trend";
	}
	
	/**
	 * Resets the dates from the report's risk-trend settings, makes sure a section exists, and
	 * then adds content. A missing history end date produces only the insufficient-data notice.
	 * Any SQLException from the generators is logged with the report's config ID and rethrown as
	 * ReportException, so the caller sees one exception type.
	 */
	public void build(ILegacyReportCreationContext context) throws ReportException
	{
		ReportConfig reportConfig = context.getReportConfig();
		RiskTrendProperties riskTrendProperties = reportConfig.getRiskTrendProperties();
		// The dates and the notion of "today" passed to the group and tag generators all use the
		// report's configured time zone.
		TimeZone timeZone = TimeZone.getTimeZone(reportConfig.getTimezone());
		m_startDate = riskTrendProperties.getStartDate(timeZone);
		m_endDate = riskTrendProperties.getEndDate(timeZone);
		
		// Creates and attaches the section only once. A later build on the same instance appends
		// to the same section.
		if (m_section == null)
		{
			m_section = new Section(m_title, m_title);
			context.getMainDoc().addChild(m_section);
		}
		
		CumulativeReportDataStoreManager cumulativeReportDataStoreManager = context.getCumulativeReportDataStoreManager();

		try
		{
			// Check for availability of history within the specified date.
			m_availableHistoryEndDate = cumulativeReportDataStoreManager.getHistoryEndDate(m_startDate, m_endDate);
			// A null end date means no history falls inside the range, so no subsection would have
			// data to show.
			if (m_availableHistoryEndDate == null)
			{
				addTextToReport(m_insufficientDataToGenerateRiskTrend, true);
				return;
			}
			
			if (riskTrendProperties.getShowAllAssetsRisk())
			{
				// The filter value "1" limits the all-assets figures to each asset's most recent
				// scan. Any other value or an absent filter gives false.
				generateContentForAssets(riskTrendProperties, cumulativeReportDataStoreManager, "1".equals(reportConfig.getFilterValue("useOnlyMostRecentScan")));
			}
			
			if (riskTrendProperties.getShowHighestRiskSites())
			{
				generateContentForHighestRiskSites(riskTrendProperties, cumulativeReportDataStoreManager);
			}
			
			if (riskTrendProperties.getShowHighestRiskAssetGroup())
			{
				generateContentForHighestRiskAssetGroups(riskTrendProperties, cumulativeReportDataStoreManager, TimeUtils.getTimeZoneDate(new Date(), timeZone));
			}
			
			if (riskTrendProperties.getShowHighestRiskTag())
			{
				generateContentForHighestRiskTags(riskTrendProperties, cumulativeReportDataStoreManager, TimeUtils.getTimeZoneDate(new Date(), timeZone));
			}
			
			if (riskTrendProperties.getShowHighestRiskAssets())
			{
				generateContentForHighestRiskAssets(riskTrendProperties, cumulativeReportDataStoreManager);
			}
			
			// Trailing blank paragraph that separates this section from whatever the document adds
			// next.
			m_section.addChild(new Paragraph(new Text(" ")));
		}
		catch (SQLException e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Unable to generate risk trend details for report ID : " + reportConfig.getID().getConfigID());
			throw new ReportException("Error while generating the risk trend chart.", e);
		}
	}
	
	/**
	 * Draws the overall trend chart and the summary table for all assets. Header cells and data
	 * cells are added in the same order: count, aggregate, average, then site, group and tag when
	 * their deltas exist, then asset. Keep that order when changing either side. The chart and
	 * table are added to the section only when a series is chosen and it reaches the minimum
	 * record count.
	 */
	private void generateContentForAssets(RiskTrendProperties riskTrendProperties, CumulativeReportDataStoreManager cumulativeReportDataStoreManager, boolean onlyMostRecent) throws SQLException
	{
		// Summary header.
		List<String> colHeaders = new ArrayList<String>(); // Column headers in the summary table.
		colHeaders.add(m_assetCountColumnHeader);
		colHeaders.add(m_aggregateRiskColumnHeader);
		colHeaders.add(m_averageRiskColumnHeader);
		// Starts at 4 for the three fixed columns plus the highest-risk-asset column, which is
		// always added. Each non-empty delta adds one, so with site and tag deltas present the
		// array has 6 slots.
		int noOfColumnOnSummaryTable = 4; // Used for the size of the array to store the summary header.
		
		
		// Each delta is fetched for the range start through the available history end. Its
		// emptiness decides both whether a header column exists and whether a cell is added later.
		RiskData riskDeltaAsset = cumulativeReportDataStoreManager.getHighestRiskAssetDelta(m_startDate, m_availableHistoryEndDate, onlyMostRecent); // Used in the summary part.
		RiskData riskDeltaSite = cumulativeReportDataStoreManager.getHighestRiskSiteDelta(m_startDate, m_availableHistoryEndDate); // Used in the summary part.
		
		if (!riskDeltaSite.isEmpty())
		{
			// The highest risk site exists for the selected time range, hence add the column for it.
			colHeaders.add(m_highestRiskSiteColumnHeader);
			noOfColumnOnSummaryTable++;
		}
		
		RiskData riskDeltaAssetGroups = cumulativeReportDataStoreManager.getHighestRiskAssetGroupDelta(m_startDate, m_availableHistoryEndDate); // Used in the summary part.
		if (!riskDeltaAssetGroups.isEmpty())
		{
			// Highest risk asset group exist for the specified date range, hence add the column.
			colHeaders.add(m_highestRiskAssetGroupColumnHeader);
			noOfColumnOnSummaryTable++;
		}
		
		RiskData riskDeltaTags = cumulativeReportDataStoreManager.getHighestRiskTagDelta(m_startDate, m_availableHistoryEndDate); // Used in the summary part.
		if (!riskDeltaTags.isEmpty())
		{
			// Highest risk tag exist for the specified date range, hence add the column.
			colHeaders.add(m_highestRiskTagColumnHeader);
			noOfColumnOnSummaryTable++;
		}
		
		// Add the column for highest risk asset to the summary table.
		colHeaders.add(m_highestRiskAssetColumnHeader);


		// Sizing the array to the exact list size lets toArray fill it in place.
		Table table = newTable(colHeaders.toArray(new String[noOfColumnOnSummaryTable]), true);
		TableRow summaryTableRow = addRow(table);

		RiskScrollableResults scrollableRiskData = null;
		String domainAxisLabel = null;
		JFreeChart chart;
		
		try
		{
			String secondDomainAxisLabel = null;
			
			boolean showAverageRiskScoreTrend = false;
			boolean showNumberOfAssetsTrend = false;
			TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
			TimeSeriesCollection timeSeriesCollection2 = new TimeSeriesCollection();
			
			RiskData lastRecord = null;
			RiskData recordForStartDate = null;
			boolean findingStartDate = true;
			boolean separateRangeAxisForSecondTrend = false;
			
			// The aggregate series is independent of the trend option. Average score and number of
			// assets come from one enum, so at most one of them can be on.
			boolean showAggregateRiskTrend = riskTrendProperties.getShowAllAssetsAggregateRisk();
			
			if (!riskTrendProperties.getAllAssetsTrendOption().equals(RiskTrendProperties.AllAssetsTrendOption.NONE))
			{
				showAverageRiskScoreTrend = riskTrendProperties.getAllAssetsTrendOption().equals(RiskTrendProperties.AllAssetsTrendOption.AVERAGE_RISK_SCORE);
				showNumberOfAssetsTrend = riskTrendProperties.getAllAssetsTrendOption().equals(RiskTrendProperties.AllAssetsTrendOption.NUMBER_OF_ASSETS);
			}
			
			// One series per measure is filled on every pass, but only the selected ones are
			// attached to a collection below. TimeSeries.add rejects a second value for the same
			// Day, so each history row must fall on a distinct day.
			TimeSeries aggregateRiskSeries = new TimeSeries(m_aggregateRiskScoreAxisLabel, Day.class);
			TimeSeries averageRiskScoreSeries = new TimeSeries(m_averageRiskScoreAxisLabel, Day.class);
			TimeSeries numberOfAssetsSeries = new TimeSeries(m_numberOfAssetAxisLabel, Day.class);
	
			// This query runs through m_endDate, while the delta queries above stop at
			// m_availableHistoryEndDate.
			scrollableRiskData = cumulativeReportDataStoreManager.getAggregateAssetsHistory(m_startDate, m_endDate, onlyMostRecent);
			
			// java.sql.Date.toString renders the start date as yyyy-mm-dd. A record is treated as
			// the start-date record when its date prints the same text.
			String startDateString = new java.sql.Date(m_startDate.getTime()).toString();



			// Get the aggregate risk or average risk score for the assets. If these information does
			// not exist in the database due to missing scan or the scan does not meet the specified
			// criteria then reject the request to generate the risk trend.
			while (scrollableRiskData.hasNext())
			{
				// After the loop this holds the final row of the scroller, which
				// populateAllAssetBasicSummary uses as the end-date figures.
				lastRecord = scrollableRiskData.next();
				if (showAggregateRiskTrend)
				{
					aggregateRiskSeries.add(new Day(lastRecord.getDate()), lastRecord.getRiskscore());
				}

				if (showAverageRiskScoreTrend)
				{
					// An empty day plots as 0 instead of dividing by zero. For example, risk 12000
					// over 40 assets plots 300.
					float averageRiskScore = (lastRecord.getAssetCount() > 0) ? lastRecord.getRiskscore()/lastRecord.getAssetCount() : 0;
					averageRiskScoreSeries.add(new Day(lastRecord.getDate()), averageRiskScore);
				}
				
				if (showNumberOfAssetsTrend)
				{
					numberOfAssetsSeries.add(new Day(lastRecord.getDate()), lastRecord.getAssetCount());
				}
				
				// Remember the first record that falls on the start date.
				if (findingStartDate && lastRecord.getDate().toString().equals(startDateString))
				{
					recordForStartDate = lastRecord;
					findingStartDate = false;
				}
			}
			
			// When aggregate risk is combined with another measure, the second measure goes into
			// its own collection and gets a separate range axis, because counts and averages sit
			// on very different scales from aggregate risk. A single measure alone uses the first
			// collection and one axis.
			if (showAggregateRiskTrend && showAverageRiskScoreTrend)
			{
				domainAxisLabel = m_aggregateRiskScoreAxisLabel;
				secondDomainAxisLabel = m_averageRiskScoreAxisLabel;
				timeSeriesCollection.addSeries(aggregateRiskSeries);
				timeSeriesCollection2.addSeries(averageRiskScoreSeries);
				separateRangeAxisForSecondTrend = true;
			}
			else if (showAggregateRiskTrend && showNumberOfAssetsTrend)
			{
				domainAxisLabel = m_aggregateRiskScoreAxisLabel;
				secondDomainAxisLabel = m_numberOfAssetAxisLabel;
				timeSeriesCollection.addSeries(aggregateRiskSeries);
				timeSeriesCollection2.addSeries(numberOfAssetsSeries);
				separateRangeAxisForSecondTrend = true;
			}
			else if (showAggregateRiskTrend)
			{
				domainAxisLabel = m_aggregateRiskScoreAxisLabel;
				timeSeriesCollection.addSeries(aggregateRiskSeries);
			}
			else if (showNumberOfAssetsTrend)
			{
				domainAxisLabel = m_numberOfAssetAxisLabel;
				timeSeriesCollection.addSeries(numberOfAssetsSeries);
			}
			else if (showAverageRiskScoreTrend)
			{
				domainAxisLabel = m_averageRiskScoreAxisLabel;
				timeSeriesCollection.addSeries(averageRiskScoreSeries);
			}

			// Reached when aggregate risk is off and the trend option is NONE. The method then
			// adds nothing to the section, and the finally block still closes the scroller.
			if (timeSeriesCollection.getSeriesCount() == 0)
			{
				return;
			}

			// The check reads series 0, which is the aggregate series whenever aggregate risk is
			// on. With 7 daily rows the notice is shown; with 8 the chart is drawn.
			if (timeSeriesCollection.getSeries(0).getItemCount() < ms_minHistoryRecordsToShowTrendChart)
			{
				LoggerConstants.DEFAULT_LOGGER.debug(m_insufficientAssetsHistoryText + " Available records : " + timeSeriesCollection.getSeries(0).getItemCount() + " Minmum number of records required : " + ms_minHistoryRecordsToShowTrendChart);
				addTextToReport(m_insufficientAssetsHistoryText, true);
				return;
			}

			// Update the summary table with date from overall risk trend.
			populateAllAssetBasicSummary(summaryTableRow, recordForStartDate, lastRecord);
			
			if (!riskDeltaSite.isEmpty())
			{
				addCell(summaryTableRow, getHighestRiskColumnValue(riskDeltaSite));
			}
			
			if (!riskDeltaAssetGroups.isEmpty())
			{
				addCell(summaryTableRow, getHighestRiskColumnValue(riskDeltaAssetGroups));
			}
			
			if (!riskDeltaTags.isEmpty())
			{
				addCell(summaryTableRow, getHighestRiskColumnValue(riskDeltaTags));
			}
			
			addCell(summaryTableRow, getHighestRiskColumnValue(riskDeltaAsset));

			// An empty second collection is still passed. Only when it holds a series does the
			// secondary range axis at index 1 get its label.
			chart = createTimeSeriesChart("", null, CHART_LINE_COLORS, domainAxisLabel, separateRangeAxisForSecondTrend, new TimeSeriesCollection[] { timeSeriesCollection, timeSeriesCollection2 });
			if (!timeSeriesCollection2.getSeries().isEmpty())
			{
				chart.getXYPlot().getRangeAxis(1).setLabel(secondDomainAxisLabel);
			}
			// Pins the time axis to the requested range, so a history that stops early still shows
			// its full span.
			chart.getXYPlot().getDomainAxis().setRange(m_startDate.getTime(), m_endDate.getTime());
		}
		finally
		{
			// Runs on every exit, including the early returns, so the database scroller is always
			// released.
			if (scrollableRiskData != null)
			{
				scrollableRiskData.close();
			}
		}
		
		// Spacer, title, chart and then table. The chart is assigned on every path that reaches
		// this point.
		m_section.addChild(new Paragraph(new Text(" ")));		
		addTextToReport(m_overallRiskTrendChartTitle, true);
		m_section.addChild(createChartTable(chart));
		m_section.addChild(new Paragraph(new Text(" ")));
		m_section.addChild(table);
	}
	
	/**
	 * Fetches up to five riskiest sites over the available history and shows them with a per-site
	 * asset-count table.
	 */
	private void generateContentForHighestRiskSites(RiskTrendProperties riskTrendProperties, CumulativeReportDataStoreManager cumulativeReportDataStoreManager) throws SQLException
	{
		RiskScrollableResults siteRiskData = cumulativeReportDataStoreManager.getHighestRiskSitesHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);

		generateRiskTrendContent(siteRiskData, riskTrendProperties.getHighestRiskSitesTrendOption(), m_highestRiskSitesChartTitle, m_insufficientRiskiestSitesHistoryText, m_siteNameTextHeader, true);
	}
	
	/**
	 * Chooses which asset group history to chart. With membership mode on, a custom range that
	 * ends before today (both dates truncated to midnight) uses historical membership; any other
	 * range uses current membership. With membership mode off, the highest-risk groups query is
	 * used. For example, a custom range ending yesterday uses historical membership, while a
	 * preset range always uses current membership.
	 */
	private void generateContentForHighestRiskAssetGroups(RiskTrendProperties riskTrendProperties, CumulativeReportDataStoreManager cumulativeReportDataStoreManager, Date today) throws SQLException
	{
		RiskScrollableResults assetGroupData = null;
		
		if (riskTrendProperties.getUseAssetGroupMembership())
		{
			// Use dynamic membership configuration to fetch the data.
			// Check if the end date of the date range is before today.
			if (riskTrendProperties.getDateRangeOption().equals(RiskTrendProperties.DateRangeOption.CUSTOM_RANGE) && createCalendarWithoutTimeStamp(m_endDate).before(createCalendarWithoutTimeStamp(today)))
			{
				assetGroupData = cumulativeReportDataStoreManager.getAssetGroupMembershipHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
			}
			else
			{
				// If the date range is not setup with custom range or the end date is after today, then use the current asset group membership.(i.e. for the last day).
				assetGroupData = cumulativeReportDataStoreManager.getCurrentAssetGroupMembershipHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
			}
		}
		else
		{
			assetGroupData = cumulativeReportDataStoreManager.getHighestRiskAssetGroupsHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
		}

		generateRiskTrendContent(assetGroupData, riskTrendProperties.getHighestRiskAssetGroupTrendOption(), m_highestRiskAssetGroupsChartTitle, m_insufficientRiskiestAssetGroupsHistoryText, m_assetGroupNameTextHeader, true);
	}
	
	/**
	 * Same choice as for asset groups, applied to tags: historical tag membership only for a
	 * custom range ending before today, otherwise current membership or the highest-risk tags
	 * query.
	 */
	private void generateContentForHighestRiskTags(RiskTrendProperties riskTrendProperties, CumulativeReportDataStoreManager cumulativeReportDataStoreManager, Date today) throws SQLException
	{
		RiskScrollableResults tagData = null;
		
		if (riskTrendProperties.getUseTagMembership())
		{
			if (riskTrendProperties.getDateRangeOption().equals(RiskTrendProperties.DateRangeOption.CUSTOM_RANGE) && createCalendarWithoutTimeStamp(m_endDate).before(createCalendarWithoutTimeStamp(today)))
			{
				tagData = cumulativeReportDataStoreManager.getTagMembershipHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
			}
			else
			{
				// If the date range is not setup with custom range or the end date is after today, then use the current tag membership.(i.e. for the last day).
				tagData = cumulativeReportDataStoreManager.getCurrentTagMembershipHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
			}
		}
		else
		{
			tagData = cumulativeReportDataStoreManager.getHighestRiskTagsHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
		}

		generateRiskTrendContent(tagData, riskTrendProperties.getHighestRiskTagTrendOption(), m_highestRiskTagsChartTitle, m_insufficientRiskiestTagsHistoryText, m_tagNameTextHeader, true);
	}
	
	/**
	 * Passes a null trend option so the chart plots raw risk scores under the fixed assets axis
	 * label, and asks for no summary table.
	 */
	private void generateContentForHighestRiskAssets(RiskTrendProperties riskTrendProperties, CumulativeReportDataStoreManager cumulativeReportDataStoreManager) throws SQLException
	{
		// Asset breakdown.
		RiskScrollableResults assetData = cumulativeReportDataStoreManager.getHighestRiskAssetsHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
		
		generateRiskTrendContent(assetData, null, m_highestRiskAssetsChartTitle, m_insufficientRiskiestAssetsHistoryText, "", false);
	}
	
	/**
	 * Drains the scroller into one TimeSeries per entity ID, named by the entity's first row, and
	 * records asset counts on the start and end dates. If enough rows exist, it adds a title, a
	 * chart and, optionally, a table with one column per entity. The scroller is closed here in
	 * all cases, so callers must not reuse it.
	 */
	private void generateRiskTrendContent(RiskScrollableResults scrollableRiskData, RiskTrendProperties.AssetCollectionRiskTrendOption assetCollectionRiskOption, String chartTitle, String insufficientHistoryMessage, String headerText, boolean showSummaryTable) throws SQLException
	{
		// Sites, asset group, tag or asset scroller stuff.
		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
		// Keyed by entity ID, so rows for one entity, arriving in any order, extend the same
		// series.
		Map<Long, Object> series = new HashMap<Long, Object>();
		
		boolean showAverageRiskScoreTrend = false;
		String domainAxisLabel = "";
		int recordsOnSelectedDateRangeCount = 0;
		// Capacity 5 with load factor 1 holds the five-entity limit without rehashing. HashMap
		// iteration order is unspecified, so table columns and series follow no particular order.
		Map<Long, AssetCountDelta> deltaMap = new HashMap<Long, AssetCountDelta>(ms_maxNoOfEntityToShowRiskTrend, 1);
		
		// A null option means the assets case. That case has no average variant and uses its own
		// axis label.
		if (assetCollectionRiskOption == null)
		{
			// Only highest risk assets option is selected, hence use the static value.
			domainAxisLabel = m_highesetRiskAssetsAxisLabel;
		}
		else
		{
			showAverageRiskScoreTrend = assetCollectionRiskOption.equals(RiskTrendProperties.AssetCollectionRiskTrendOption.AVERAGE_RISK_SCORE);
			domainAxisLabel = showAverageRiskScoreTrend ? m_averageRiskScoreAxisLabel : m_aggregateRiskScoreAxisLabel;
		}

		// Collect a time series per entity and the asset counts on the start and end dates.
		String startDateString = new java.sql.Date(m_startDate.getTime()).toString();
		
		try
		{
			while (scrollableRiskData.hasNext())
			{
				++recordsOnSelectedDateRangeCount;

				RiskData data = scrollableRiskData.next();
				int assetCount = data.getAssetCount();
				Long dataId = data.getId();
				
				// Takes the averaged path only when the group has assets.
				if (showAverageRiskScoreTrend && assetCount > 0) // Avoid dividing by zero for collections without assets.
				{
					if (series.containsKey(dataId))
					{
						((TimeSeries) series.get(dataId)).add(new Day(data.getDate()), data.getRiskscore()/assetCount);
					}
					else
					{
						TimeSeries timeSeries = new TimeSeries(data.getName(), Day.class); 
						timeSeries.add(new Day(data.getDate()), data.getRiskscore()/assetCount);
						series.put(dataId, timeSeries);
					}
				}
				else
				{
					// Taken for aggregate trends, for the assets case, and for any row whose asset
					// count is zero, which then plots its raw risk score.
					if (series.containsKey(dataId))
					{
						((TimeSeries) series.get(dataId)).add(new Day(data.getDate()), data.getRiskscore());
					}
					else
					{
						TimeSeries timeSeries = new TimeSeries(data.getName(), Day.class); 
						timeSeries.add(new Day(data.getDate()), data.getRiskscore());
						series.put(dataId, timeSeries);
					}
				}
				
				// The start date is matched by its yyyy-mm-dd text, while the end date below is
				// matched with equals against m_availableHistoryEndDate.
				if (data.getDate().toString().equals(startDateString))
				{
					// Shows the assets count on start date.
					AssetCountDelta countDelta = new AssetCountDelta();
					countDelta.setAssetCountOnStartDate(assetCount);
					countDelta.setAssetCollectionName(data.getName());
					deltaMap.put(dataId, countDelta);
				}
				else if (m_availableHistoryEndDate != null && data.getDate().equals(m_availableHistoryEndDate))
				{
					// An entity seen on the start date already has an entry and only gains its end
					// count. An entity first seen on the end date shows a start count of 0.
					if (deltaMap.containsKey(data.getId()))
					{
						// Update the existing one.
						AssetCountDelta countDelta = deltaMap.get(data.getId());
						countDelta.setAssetCountOnEndDate(data.getAssetCount());
					}
					else
					{
						AssetCountDelta countDelta = new AssetCountDelta();
						countDelta.setAssetCountOnEndDate(data.getAssetCount());
						countDelta.setAssetCollectionName(data.getName());
						deltaMap.put(data.getId(), countDelta);
					}
				}
			}
		}
		finally
		{
			if (scrollableRiskData != null)
			{
				scrollableRiskData.close();
			}
		}

		// Generate the chart only if the history data is sufficient, otherwise move to the next summary.
		if (recordsOnSelectedDateRangeCount < ms_minHistoryRecordsToShowTrendChart)
		{
			LoggerConstants.DEFAULT_LOGGER.debug(insufficientHistoryMessage + " Available records : " + recordsOnSelectedDateRangeCount + " Minmum number of records : " + ms_minHistoryRecordsToShowTrendChart);
			addTextToReport(insufficientHistoryMessage, true);
			return;
		}

		for (Object s : series.values())
		{
			timeSeriesCollection.addSeries((TimeSeries) s);	
		}

		m_section.addChild(new Paragraph(new Text(" ")));
		addTextToReport(chartTitle, true);
		
		// Create the chart of the selected style, add the trend based on the option and add to the report.			
		JFreeChart chart = createTimeSeriesChart("", null, CHART_LINE_COLORS, domainAxisLabel, true, new TimeSeriesCollection[] { timeSeriesCollection });
		chart.getXYPlot().getDomainAxis().setRange(m_startDate.getTime(), m_endDate.getTime());
		m_section.addChild(createChartTable(chart));
		
		// Entities with no row on either the start date or the end date have no entry in deltaMap
		// and get no column.
		if (showSummaryTable)
		{
			int size = deltaMap.size();
			Paragraph[] summaryData = new Paragraph[size];
			
			// Slot 0 holds the row-label column heading, and entity names go in slots 1 to size.
			String[] headerData = new String[size + 1]; // +1 to accommodate the header column in the table.
			headerData[0] = headerText;
			
			int index = 0;
			for (AssetCountDelta data : deltaMap.values())
			{
				// Each cell shows the end-date count, followed by the start-date count in the
				// m_endDateSummaryData pattern. MessageFormat applies locale number grouping, so
				// 1234 may print as "1,234".
				Text countEndDayData = new Text(String.valueOf(data.getAssetCountOnEndDate()));
				countEndDayData.setAttribute("class", "riskSummaryEndDayText");

				Text countStartDayData = new Text(" " + MessageFormat.format(m_endDateSummaryData, data.getAssetCountOnStartDate()));
				countStartDayData.setAttribute("class", "riskSummaryStartDayText");
				
				summaryData[index] = new Paragraph();
				summaryData[index].addChild(countEndDayData);
				summaryData[index].addChild(countStartDayData);

				// The pre-increment puts each name one slot to the right of its cell in
				// summaryData, so names and cells stay aligned.
				headerData[++index] = data.getAssetCollectionName();
			}
			
			// Create the table.
			final Table t = new Table(null);
			final TableRow headerRow = new TableRow(null);
			t.addChild(headerRow); 
			
			String[] headers = headerData;
			
			for (int col = 0; col < headers.length; ++col)
			{
				TableColumnHeader cell = new TableColumnHeader();
				
				if (col == 0)
				{
					// The first column carries the row labels and is given a fixed width. The
					// label cell in the data row below uses the same width.
					cell.setAttribute("width", ms_summaryTableFirstColumnWidth);
				}
				
				headerRow.addChild(cell);
				
				Paragraph p = new Paragraph();
				Text columnHeaderData = new Text(headers[col]);
				columnHeaderData.setAttribute("class", "riskSummaryEndDayText");
				p.addChild(columnHeaderData);
				cell.addChild(p);
			}
			
			t.setAttribute("class", "riskSummaryTableHeader");
			
			// The single data row starts with the number-of-assets label, followed by one cell per
			// entity in the header's order.
			TableRow dataRow = addRow(t);
			Text noOfAssetHeaderText = new Text(m_noOfAssetTextHeader);
			noOfAssetHeaderText.setAttribute("class", "riskSummaryEndDayText");
			addCell(dataRow, noOfAssetHeaderText).setAttribute("width", ms_summaryTableFirstColumnWidth);
			
			for (int col = 0; col < size; ++col)
			{
				addCell(dataRow, summaryData[col]);
			}
			
			m_section.addChild(new Paragraph(new Text(" ")));
			m_section.addChild(t);
		}
	}
	
	/**
	 * Appends one paragraph to m_section, which must already be set by the constructor or by
	 * build.
	 */
	private void addTextToReport(String text, boolean boldface)
	{
		Paragraph textParagraph = new Paragraph();
		Text txt = new Text(text);
		
		if (boldface)
		{
			txt.setAttribute("class", "boldDefault");
		}

		textParagraph.addChild(txt);
		m_section.addChild(textParagraph); 
	}
	
	/**
	 * Wraps the chart in a one-cell table with the chartTable class, rendered at 950 by 350.
	 */
	private Table createChartTable(JFreeChart chart)
	{
		Table tbl = new Table(null);
		tbl.setAttribute("class", "chartTable");
		
		TableRow row = new TableRow(null);
		tbl.addChild(row);
		addCell(row, new ChartFigure(chart, 950, 350));

		return tbl;
	}
	
	// Builds the summary cell for the highest risk site, asset group, tag or asset.
	private Paragraph getHighestRiskColumnValue(RiskData riskDelta)
	{
		// Produces either a name, end value and start value block, or the no-data text. It never
		// returns null.
		Paragraph summaryData = new Paragraph();
		
		// Needs exactly two entries. Entry 0 is shown as the end-day score and entry 1 as the
		// start-day score, and any other size falls back to the no-data text.
		if (riskDelta.getRiskScoreByDate() != null && riskDelta.getRiskScoreByDate().size() == 2)
		{
			Text textNameText = new Text(riskDelta.getName()); // Contains the name of the site/asset group/asset or tag 
			textNameText.setAttribute("class", "riskSummaryEndDayText");
			summaryData.addChild(textNameText);
			summaryData.addChild(new Paragraph());
			
			Text riskEndDayData = new Text(RiskUtils.formatRiskScore(riskDelta.getRiskScoreByDate().get(0).getB())); // Contains the risk of end day.
			riskEndDayData.setAttribute("class", "riskSummaryEndDayText");
			
			Text startDayText = new Text(" " + MessageFormat.format(m_endDateSummaryData, RiskUtils.formatRiskScore(riskDelta.getRiskScoreByDate().get(1).getB()))); // Contains the risk of start day.
			startDayText.setAttribute("class", "riskSummaryStartDayText");
			
			summaryData.addChild(riskEndDayData);
			summaryData.addChild(startDayText);
		}
		else
		{
			// No risk delta found, hence indicate that the data is not available.
			Text noDataText = new Text(m_noDataText);
			noDataText.setAttribute("class", "riskSummaryEndDayText");
			summaryData.addChild(noDataText);
		}
		
		return summaryData;
	}

	/**
	 * Builds the asset-count, aggregate and average cells, each showing the end value, then the
	 * start value, then the percentage change, and appends them in that order. Null records become
	 * default-constructed RiskData, so a range with no start-date row still produces three cells.
	 */
	private void populateAllAssetBasicSummary(TableRow row, RiskData recordForStartDate, RiskData lastRecord)
	{
		recordForStartDate = (recordForStartDate != null) ? recordForStartDate : new RiskData();
		lastRecord = (lastRecord != null) ? lastRecord : new RiskData();

		int assetCountForEndDate = lastRecord.getAssetCount(); 
		int assetCountForStartDate = recordForStartDate.getAssetCount();
		// Averages are guarded against zero assets. For example, 50 assets with aggregate risk
		// 10000 give 200.
		Float averageRiskScoreForEndDate = assetCountForEndDate > 0 ? lastRecord.getRiskscore() / assetCountForEndDate : 0F;
		Float averageRiskScoreForStartDate = assetCountForStartDate > 0 ? recordForStartDate.getRiskscore() / assetCountForStartDate : 0F;
		
		Paragraph assetCountSummary = new Paragraph();
		Text t = new Text(String.valueOf(assetCountForEndDate));
		t.setAttribute("class", "riskSummaryEndDayText");
		assetCountSummary.addChild(t);
		Text startDayInfo = new Text(" " + MessageFormat.format(m_endDateSummaryData, assetCountForStartDate));
		startDayInfo.setAttribute("class", "riskSummaryStartDayText");
		assetCountSummary.addChild(startDayInfo);
		
		assetCountSummary.addChild(new Paragraph());
		addPercentageDifference(assetCountForStartDate, assetCountForEndDate, assetCountSummary);

		Paragraph aggregateRiskSummary = new Paragraph();
		t = new Text(RiskUtils.formatRiskScore(lastRecord.getRiskscore()));
		t.setAttribute("class", "riskSummaryEndDayText");
		aggregateRiskSummary.addChild(t);
		startDayInfo = new Text(" " + MessageFormat.format(m_endDateSummaryData, RiskUtils.formatRiskScore(recordForStartDate.getRiskscore())));
		startDayInfo.setAttribute("class", "riskSummaryStartDayText");
		aggregateRiskSummary.addChild(startDayInfo);
		aggregateRiskSummary.addChild(new Paragraph());
		addPercentageDifference(recordForStartDate.getRiskscore(), lastRecord.getRiskscore(), aggregateRiskSummary);
		
		Paragraph averageRiskSummary = new Paragraph();
		t = new Text(RiskUtils.formatRiskScore(averageRiskScoreForEndDate));
		t.setAttribute("class", "riskSummaryEndDayText");
		averageRiskSummary.addChild(t);
		startDayInfo = new Text(" " + MessageFormat.format(m_endDateSummaryData, RiskUtils.formatRiskScore(averageRiskScoreForStartDate)));
		startDayInfo.setAttribute("class", "riskSummaryStartDayText");
		averageRiskSummary.addChild(startDayInfo);
		averageRiskSummary.addChild(new Paragraph());
		addPercentageDifference(averageRiskScoreForStartDate, averageRiskScoreForEndDate, averageRiskSummary);

		addCell(row, assetCountSummary);
		addCell(row, aggregateRiskSummary);
		addCell(row, averageRiskSummary);
	}	

	/**
	 * Adds a colored percentage with an increase or decrease label, the no-change label, or
	 * nothing. When either value rounds to 0, no text is added, which also avoids dividing by
	 * zero. For example, 200 to 250 gives |50*100/200| = 25.0, shown as "25.0% " plus the increase
	 * text.
	 */
	private void addPercentageDifference(float oldValue, float newValue, Paragraph container)
	{
		float changePercentage = 0F;
		
		if (Math.round(oldValue) == 0 || Math.round(newValue) == 0)
		{
			// -1 suppresses the percentage block below. For example, 0.4 rounds to 0, so nothing
			// is shown.
			changePercentage = -1;
		}
		else if (Float.compare(oldValue, newValue) == 0)
		{
			changePercentage = -1;
			Text noChangeText = new Text(m_noChange);
			noChangeText.setAttribute("class", "riskSummaryEndDayText");
			container.addChild(noChangeText);
		}
		else
		{
			// The absolute value means the sign is carried only by the increase or decrease branch
			// below.
			changePercentage = roundToSingleDecimalPlace(Math.abs(((newValue - oldValue)*100)/oldValue));
		}

		// A change that rounds to 0.0, such as 200 to 200.05, skips this block, so no text is
		// added at all.
		if (changePercentage > 0)
		{
			Text changePercentageText = new Text(String.valueOf(changePercentage));
			changePercentageText.append("% ");
			
			if (newValue > oldValue)
			{
				changePercentageText.setAttribute("class", "percentageIncrement");
				container.addChild(changePercentageText);
				Text increaseText = new Text(m_percentageIncreaseText);
				increaseText.setAttribute("class", "riskSummaryStartDayText");
				container.addChild(increaseText);
			}
			else
			{
				changePercentageText.setAttribute("class", "percentageDecrement");
				container.addChild(changePercentageText);
				Text decreaseText = new Text(m_percentageDecreaseText);
				decreaseText.setAttribute("class", "riskSummaryStartDayText");
				container.addChild(decreaseText);
			}
		}
	}
	
	/**
	 * DecimalFormat instances are not thread-safe, so calls on the shared static formatter are
	 * serialized. The format-and-parse round trip turns 12.345 into "12.3" and then 12.3f, using
	 * the formatter's default HALF_EVEN rounding.
	 */
	private static synchronized Float roundToSingleDecimalPlace(float value)
	{
		return Float.valueOf(ms_singleDecimalFormat.format(value));
	}
	
	/**
	 * Uses the JVM default time zone and locale. A null date yields today's date at midnight.
	 */
	private Calendar createCalendarWithoutTimeStamp(Date date)
	{
		Calendar cal = Calendar.getInstance();
		if (date != null)
		{
			cal.setTime(date);
		}
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal;
	}
	
	/**
	 * Holds one entity's asset counts on the range start and on the available history end. A count
	 * never set stays 0, and the table prints that 0.
	 */
	private class AssetCountDelta
	{
		private int m_assetCountOnStartDate;
		private int m_assetCountOnEndDate;
		private String m_assetCollectionName;

		public int getAssetCountOnStartDate()
		{
			return m_assetCountOnStartDate;
		}

		public void setAssetCountOnStartDate(int assetCountOnStartDate)
		{
			m_assetCountOnStartDate = assetCountOnStartDate;
		}

		public int getAssetCountOnEndDate()
		{
			return m_assetCountOnEndDate;
		}

		public void setAssetCountOnEndDate(int assetCountOnEndDate)
		{
			m_assetCountOnEndDate = assetCountOnEndDate;
		}

		public String getAssetCollectionName()
		{
			return m_assetCollectionName;
		}

		public void setAssetCollectionName(String assetCollectionName)
		{
			m_assetCollectionName = assetCollectionName;
		}
	}


}
