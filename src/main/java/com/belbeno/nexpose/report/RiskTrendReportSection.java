/*
 * Builds the risk trend part of a report. After initialize has loaded the localized strings, build
 * works out the requested date range in the report time zone and asks the data store how far
 * stored history reaches. It then appends up to five blocks to one document section, in a fixed
 * order: all assets, riskiest sites, asset groups, tags and assets. Each block reads a scrollable
 * result set of dated risk records and folds it into JFreeChart day series. It then adds a title,
 * a chart table and, except for riskiest assets, a summary table of end versus start values. The
 * section, the date fields and m_availableHistoryEndDate are shared state that build sets and
 * every block reads, so the generate methods only work once build has set them.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableColumnHeader;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.log.LoggerConstants;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class RiskTrendReportSection extends ReportSection
{
    /**
     * Target for all generated content; either supplied by the one-argument constructor or created
     * by build when still null.
     */
    private Section    m_section;
    /**
     * Localized labels filled by initialize from the RiskTrendReport bundle; build and its helpers
     * read them without null checks, so initialize must run before build.
     */
    private String     
       m_title,
       m_assetCountColumnHeader, m_aggregateRiskColumnHeader, m_averageRiskColumnHeader,
       m_highestRiskSiteColumnHeader, m_highestRiskAssetGroupColumnHeader, m_highestRiskTagColumnHeader,
       m_highestRiskAssetColumnHeader, m_noChange, 
       m_percentageIncreaseText, m_percentageDecreaseText, m_endDateSummaryData,
       m_overallRiskTrendChartTitle, m_aggregateRiskScoreAxisLabel, m_averageRiskScoreAxisLabel, m_numberOfAssetAxisLabel,
       m_siteNameTextHeader, m_assetGroupNameTextHeader, m_tagNameTextHeader, m_noOfAssetTextHeader, 
       m_highestRiskSitesChartTitle, m_highestRiskAssetGroupsChartTitle, m_highestRiskTagsChartTitle, m_highestRiskAssetsChartTitle, 
       m_insufficientRiskiestSitesHistoryText, m_insufficientRiskiestAssetsHistoryText,
       m_insufficientRiskiestAssetGroupsHistoryText, m_insufficientRiskiestTagsHistoryText, m_insufficientAssetsHistoryText,
       m_highesetRiskAssetsAxisLabel, m_insufficientDataToGenerateRiskTrend, m_noDataText;
    /**
     * m_startDate and m_endDate are the requested range; m_availableHistoryEndDate is the last
     * date with stored history inside it, used to bound entity queries and to recognise
     * end-of-period records.
     */
    private Date m_startDate,  m_endDate, m_availableHistoryEndDate = null;
    /**
     * Shared formatter for one-decimal rounding; Locale.ROOT keeps the decimal separator a dot, so
     * Float.valueOf can parse what it prints. DecimalFormat is not thread-safe, hence the
     * synchronized roundToSingleDecimalPlace.
     */
    private static DecimalFormat ms_singleDecimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
    /**
     * Eight is the fewest records a block needs before a chart is drawn; five is the entity limit
     * passed to every riskiest-entity query.
     */
    private static final int 
       ms_minHistoryRecordsToShowTrendChart = 8, 
       ms_maxNoOfEntityToShowRiskTrend = 5;
    /**
     * Width attribute given to the first summary column header and to the label cell under it, so
     * both line up.
     */
    private static final String ms_summaryTableFirstColumnWidth = "20";
    /**
     * Line colors handed to every chart; there are five, matching the five entities a
     * riskiest-entity query may return.
     */
    private static final Color[] CHART_LINE_COLORS = {
       new Color(0xcc003b),
       new Color(0, 0, 0x80),
       new Color(0, 0x80, 0),
       new Color(0x660000),
       new Color(255, 0x8c, 0) };                                            
    
    /**
     * Content is added to the given section instead of a newly created one.
     */
    public RiskTrendReportSection(Section section)
    {
        m_section = section;
    }
    
    /**
     * Leaves m_section null, so build creates its own section and attaches it to the main
     * document.
     */
    public RiskTrendReportSection()
    {
    }
    
    /**
     * @see com.belbeno.nexpose.report.ReportSection#initialize(com.belbeno.nexpose.report.ILegacyReportCreationContext)
     */
    @Override
    public void initialize(ILegacyReportCreationContext context)
    {
       // Every key read below must exist in the bundle; ResourceBundle.getString throws
       // MissingResourceException otherwise, which ends initialization with the remaining labels
       // unset.
       ResourceBundle res = context
             .loadResources("com.belbeno.nexpose.report.RiskTrendReport");

       m_title = res.getString("title");
       m_assetCountColumnHeader = res.getString("assetCountColumnHeader");
       m_aggregateRiskColumnHeader = res.getString("aggregateRiskColumnHeader");
       m_averageRiskColumnHeader = res.getString("averageRiskColumnHeader");
       m_highestRiskSiteColumnHeader = res.getString("highestRiskSiteColumnHeader");
       m_highestRiskAssetGroupColumnHeader = res.getString("highestRiskAssetGroupColumnHeader");
       m_highestRiskAssetColumnHeader = res.getString("highestRiskAssetColumnHeader");
       m_noChange = res.getString("noChange");
       m_percentageIncreaseText = res.getString("percentageIncrease");
       m_percentageDecreaseText = res.getString("percentageDecrease");
       m_endDateSummaryData = res.getString("endDateSummaryData");
       m_overallRiskTrendChartTitle = res.getString("overallRiskTrendChartTitle");
       m_aggregateRiskScoreAxisLabel = res.getString("aggregateRiskScoreAxisLabel");
       m_averageRiskScoreAxisLabel = res.getString("averageRiskScoreAxisLabel");
       m_numberOfAssetAxisLabel = res.getString("numberOfAssetAxisLabel");
       m_siteNameTextHeader = res.getString("siteNameTextHeader");
       m_assetGroupNameTextHeader = res.getString("assetGroupNameTextHeader");
       m_noOfAssetTextHeader = res.getString("noOfAssetTextHeader");
       m_highestRiskSitesChartTitle = res.getString("highestRiskSitesChartTitle");
       m_highestRiskAssetGroupsChartTitle = res.getString("highestRiskAssetGroupsChartTitle");
       m_highestRiskAssetsChartTitle = res.getString("highestRiskAssetsChartTitle");
       m_insufficientRiskiestSitesHistoryText = res.getString("insufficientRiskiestSitesHistoryText");
       m_insufficientRiskiestAssetsHistoryText = res.getString("insufficientRiskiestAssetsHistoryText");
       m_insufficientRiskiestAssetGroupsHistoryText =  res.getString("insufficientRiskiestAssetGroupsHistoryText");
       m_insufficientAssetsHistoryText = res.getString("insufficientAssetsHistoryText");
       m_highesetRiskAssetsAxisLabel = res.getString("highesetRiskAssetsAxisLabel");
       m_noDataText = res.getString("noDataText");
       m_insufficientDataToGenerateRiskTrend = res.getString("insufficientDataToGenerateRiskTrend");
       m_highestRiskTagColumnHeader = res.getString("highestRiskTagColumnHeader");
       m_tagNameTextHeader = res.getString("tagNameTextHeader");
       m_highestRiskTagsChartTitle = res.getString("highestRiskTagsChartTitle");
       m_insufficientRiskiestTagsHistoryText = res.getString("insufficientRiskiestTagsHistoryText");
    }
    
    /**
     * @see com.belbeno.nexpose.report.ReportSection#getName()
     */
    @Override
    public String getName()
    {
        return "Risk Trend";
    }

    /**
     * @see com.belbeno.nexpose.report.ReportSection#build(com.belbeno.nexpose.report.ILegacyReportCreationContext)
     */
    @Override
    public void build(ILegacyReportCreationContext context)
          throws ReportException
    {
       ReportConfig reportConfig = context.getReportConfig();
       RiskTrendProperties riskTrendProperties = reportConfig.getRiskTrendProperties();
       // Both range ends are computed in the report's configured zone, so day boundaries follow
       // that zone rather than the server's.
       TimeZone timeZone = TimeZone.getTimeZone(reportConfig.getTimezone());
       m_startDate = riskTrendProperties.getStartDate(timeZone);
       m_endDate = riskTrendProperties.getEndDate(timeZone);

       // Only the no-argument constructor reaches this branch; the new section uses the bundle
       // title as both its arguments.
       if (m_section == null)
       {
          m_section = new Section(m_title, m_title);
          context.getMainDoc().addChild(m_section);
       }
       ReportDataStoreManager dataStoreManager = context.getDataStoreManager();
       try
       {
          // Null means no stored history falls inside the range; then the section holds only the
          // insufficient-data message and no block is attempted.
          m_availableHistoryEndDate = dataStoreManager.getHistoryEndDate(m_startDate, m_endDate);

          if(m_availableHistoryEndDate == null)
          {
             addTextToReport(m_insufficientDataToGenerateRiskTrend, true);
             return;
          }

          // Blocks are appended in this fixed order, each only when its flag is set, and each adds
          // its output directly to m_section.
          if(riskTrendProperties.getShowAllAssetsRisk())
             generateContentForAllAssets(riskTrendProperties, dataStoreManager);

          if(riskTrendProperties.getShowHighestRiskSites())
             generateContentForHighestRiskSites(riskTrendProperties, dataStoreManager);

          // The current date, obtained through TimeUtils for the report time zone, lets the
          // membership choice tell whether a custom range ended before today.
          if(riskTrendProperties.getShowHighestRiskAssetGroup())
             generateContentForHighestRiskAssetGroups(riskTrendProperties, dataStoreManager, TimeUtils.getTimeZoneDate(new Date(), timeZone));

          if(riskTrendProperties.getShowHighestRiskTag())
             generateContentForHighestRiskTags(riskTrendProperties, dataStoreManager, TimeUtils.getTimeZoneDate(new Date(), timeZone));

          if(riskTrendProperties.getShowHighestRiskAssets())
             generateContentForHighestRiskAssets(riskTrendProperties, dataStoreManager);

          // Trailing spacer after all blocks; it is skipped on the insufficient-data return above.
          m_section.addChild(new Paragraph(new Text(" ")));
       }
       catch (SQLException ex)
       {
          // Only the report configuration id is logged; the SQL cause travels inside the
          // ReportException to the caller.
          LoggerConstants.DEFAULT_LOGGER.error("Unable to generate risk trend details for report ID : " +reportConfig.getID().getConfigID());
          throw new ReportException("Error while generating the risk trend chart.", ex);
       }
    }
    
    /**
     * Builds the all-assets block: a one-row summary of end versus start values and a chart of up
     * to two measures chosen by the trend options.
     */
    private void generateContentForAllAssets(RiskTrendProperties riskTrendProperties, ReportDataStoreManager dataStoreManager) throws SQLException 
    {
          // Header columns are the three fixed ones, then site, asset group and tag only when the
          // data store has a delta for them, then the riskiest asset last. tagCount starts at 4
          // for the three fixed columns plus the last one, so site and tag present but no group
          // gives 6.
          List<String> tableHeaderColumns = new ArrayList<String>();                
          tableHeaderColumns.add(m_assetCountColumnHeader);
          tableHeaderColumns.add(m_aggregateRiskColumnHeader);
          tableHeaderColumns.add(m_averageRiskColumnHeader);                             
          int tagCount = 4;
          // Deltas are queried only up to the available history end, while the chart history below
          // is read up to the requested end.
          RiskData highestRiskAssetRetriever = dataStoreManager.getHighestRiskAssetDelta(m_startDate, m_availableHistoryEndDate);                              
          RiskData highestRiskSiteRetriever = dataStoreManager.getHighestRiskSiteDelta(m_startDate, m_availableHistoryEndDate);

          if(!highestRiskSiteRetriever.isEmpty())
          {             
              tableHeaderColumns.add(m_highestRiskSiteColumnHeader);
              tagCount++;
          }

          RiskData highestRiskAssetGroupRetriever = dataStoreManager.getHighestRiskAssetGroupDelta(m_startDate, m_availableHistoryEndDate);
          if(!highestRiskAssetGroupRetriever.isEmpty())
          {             
              tableHeaderColumns.add(m_highestRiskAssetGroupColumnHeader);
              tagCount++;
          }

          RiskData highestRiskTagRetriever = dataStoreManager.getHighestRiskTagDelta(m_startDate, m_availableHistoryEndDate);
          if(!highestRiskTagRetriever.isEmpty())
          {
              tableHeaderColumns.add(m_highestRiskTagColumnHeader);
              tagCount++;
          }                                                    

          tableHeaderColumns.add(m_highestRiskAssetColumnHeader);                              

          // The row is filled only after the history check, and its cells must be added in the
          // same order as these headers.
          Table summaryTable = newTable(tableHeaderColumns.toArray(new String[tagCount]), true);
          TableRow row = addRow(summaryTable);
          RiskData riskRetriever  = null;
          RiskScrollableResults riskCollection = null;

          JFreeChart chart = null;
          try
          {
             String axislabel = null, axislabel1 = null;
             boolean istrendValueAverage = false, istrendValueNoOfAsset = false, isSOCSeriesAvailable = false;
             TimeSeriesCollection collection = new TimeSeriesCollection();
             TimeSeriesCollection collection1 = new TimeSeriesCollection();   
             RiskData riskRetrieverSOC = null;
             // Stays true until the first start-date record is seen, so only that record becomes
             // the start-of-period snapshot.
             boolean isSOC = true;

             boolean showAllAssetAggRisk = riskTrendProperties.getShowAllAssetsAggregateRisk();
             // Any option other than NONE sets at most one of the two flags, by comparing against
             // AVERAGE_RISK_SCORE and NUMBER_OF_ASSETS.
             if(!riskTrendProperties.getAllAssetsTrendOption().equals(RiskTrendProperties.AllAssetsTrendOption.NONE))
             { 
                istrendValueAverage = riskTrendProperties.getAllAssetsTrendOption().equals(RiskTrendProperties.AllAssetsTrendOption.AVERAGE_RISK_SCORE);
                istrendValueNoOfAsset = riskTrendProperties.getAllAssetsTrendOption().equals(RiskTrendProperties.AllAssetsTrendOption.NUMBER_OF_ASSETS);                
             }

             // Three candidate series are filled in the same pass; the selection after the loop
             // decides which reach the chart, and unchosen ones are dropped.
             TimeSeries series = new TimeSeries(m_aggregateRiskScoreAxisLabel, Day.class);                   
             TimeSeries seriesAveRiskScore = new TimeSeries(m_averageRiskScoreAxisLabel, Day.class);
             TimeSeries seriesNoAsset = new TimeSeries(m_numberOfAssetAxisLabel, Day.class);

             // History is read to the requested end date, and the finally block closes the results
             // even when the method returns early.
             riskCollection = dataStoreManager.getAggregateAssetsHistory(m_startDate, m_endDate);

             // The start date in yyyy-mm-dd form from java.sql.Date.toString; a record counts as
             // the start snapshot only when its date's string form equals this text.
             String socDate = new java.sql.Date(m_startDate.getTime()).toString();
             while (riskCollection.hasNext())
             {
                // After the loop this holds the last record read, which the summary row uses as
                // the end-of-period snapshot.
                riskRetriever = riskCollection.next();                    
                if(showAllAssetAggRisk)
                {                  
                    Day day = new Day(riskRetriever.getDate());
                    // TimeSeries.add throws a SeriesException when the day is already in the
                    // series, so two records for the same day abort the block.
                    series.add(day, riskRetriever.getRiskscore());                    
                }
                if(istrendValueAverage)
                {
                        float aveRisk = 0.0f;                        
                        // Average is aggregate score over asset count, e.g. 1200 over 4 assets
                        // plots 300; a day with no assets plots 0 instead of dividing by zero.
                        if(riskRetriever.getAssetCount()>0)
                            aveRisk = riskRetriever.getRiskscore()/(riskRetriever.getAssetCount());
                        Day day = new Day(riskRetriever.getDate());
                        seriesAveRiskScore.add(day, aveRisk);                        
                }
                if(istrendValueNoOfAsset)
                {                        
                        Day day = new Day(riskRetriever.getDate());
                        seriesNoAsset.add(day, riskRetriever.getAssetCount());
                }
                // The same start-date match applies whatever measures are plotted, so the summary
                // has a start snapshot even when only one series is charted.
                if(isSOC && riskRetriever.getDate().toString().equals(socDate))
                {
                   riskRetrieverSOC = riskRetriever;
                   isSOC = false;
                }  
             }                               

            // With the aggregate plus a second measure, the second goes into collection1 for a
            // second range axis and isSOCSeriesAvailable is set; a single measure uses collection
            // alone.
            if(showAllAssetAggRisk && istrendValueAverage)
            {
                axislabel = m_aggregateRiskScoreAxisLabel;
                axislabel1 = m_averageRiskScoreAxisLabel;
                collection.addSeries(series);
                collection1.addSeries(seriesAveRiskScore);
                isSOCSeriesAvailable = true;
            }
            else if(showAllAssetAggRisk && istrendValueNoOfAsset)
            {
                axislabel = m_aggregateRiskScoreAxisLabel;
                axislabel1 = m_numberOfAssetAxisLabel;
                collection.addSeries(series);
                collection1.addSeries(seriesNoAsset);
                isSOCSeriesAvailable = true;
            }
            else if(showAllAssetAggRisk)
            {
                axislabel = m_aggregateRiskScoreAxisLabel;
                collection.addSeries(series);
            }
            else if(istrendValueNoOfAsset )
            {
                axislabel = m_numberOfAssetAxisLabel;
                collection.addSeries(seriesNoAsset);
            }
            else if(istrendValueAverage)
            {
                axislabel = m_averageRiskScoreAxisLabel;
                collection.addSeries(seriesAveRiskScore);
            }

            // No measure selected: the method returns without adding anything, so the summary
            // table built above is dropped as well.
            if(collection.getSeriesCount() == 0)
                return;

            // Only series 0 is counted; in the two-series cases both series get one point per
            // record, so their sizes match.
            if(collection.getSeries(0).getItemCount() < ms_minHistoryRecordsToShowTrendChart)
            {                                  
                LoggerConstants.DEFAULT_LOGGER.debug(m_insufficientAssetsHistoryText + 
                    " Available records : " + collection.getSeries(0).getItemCount() + " Minmum number of records required : " +
                    ms_minHistoryRecordsToShowTrendChart);

                addTextToReport(m_insufficientAssetsHistoryText, true);
                return;
            }

            // riskRetriever is non-null here because at least eight records were read;
            // riskRetrieverSOC is null when no record fell on the start date.
            populateAllAssetBasicSummary(row, riskRetrieverSOC, riskRetriever);                   

            // These checks repeat the header checks, so each optional cell lands under its own
            // column.
            if(!highestRiskSiteRetriever.isEmpty())
                addCell(row, getHighestRiskColumnValue(highestRiskSiteRetriever));

            if(!highestRiskAssetGroupRetriever.isEmpty())                    
                addCell(row, getHighestRiskColumnValue(highestRiskAssetGroupRetriever));                                                                       

            if(!highestRiskTagRetriever.isEmpty())
                addCell(row, getHighestRiskColumnValue(highestRiskTagRetriever));

            addCell(row, getHighestRiskColumnValue(highestRiskAssetRetriever));

            chart = createTimeSeriesChart("", null, CHART_LINE_COLORS, axislabel, isSOCSeriesAvailable, collection, collection1);
            // Labels the second range axis only in the two-series cases, when collection1 holds a
            // series.
            if(!collection1.getSeries().isEmpty())                    
                chart.getXYPlot().getRangeAxis(1).setLabel(axislabel1);                    
            // The time axis spans the whole requested range, so days without history at either end
            // show as empty space.
            chart.getXYPlot().getDomainAxis().setRange(m_startDate.getTime(), m_endDate.getTime());                
          }
          finally
          {
              if(riskCollection != null)
                  riskCollection.close();
          }
          // Reached only when a chart was built; both early returns skip the title, chart and
          // summary table.
          m_section.addChild(new Paragraph(new Text(" ")));
          addTextToReport(m_overallRiskTrendChartTitle, true);
          m_section.addChild(createChartTable(chart));
          m_section.addChild(new Paragraph(new Text(" ")));
          m_section.addChild(summaryTable);    
    }
    
    /**
     * Riskiest sites over the available history, at most five, using the site trend option and a
     * summary table.
     */
    private void generateContentForHighestRiskSites(RiskTrendProperties riskTrendProperties, ReportDataStoreManager dataStoreManager) throws SQLException
    {   
        generateRiskTrendContent(dataStoreManager.getHighestRiskSitesHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend),
                                 riskTrendProperties.getHighestRiskSitesTrendOption(), 
                                 m_highestRiskSitesChartTitle, 
                                 m_insufficientRiskiestSitesHistoryText, 
                                 m_siteNameTextHeader, 
                                 true);        

    }

    private void generateContentForHighestRiskAssetGroups(RiskTrendProperties riskTrendProperties, ReportDataStoreManager dataStoreManager, Date currentDate) 
       throws SQLException
    {
        RiskScrollableResults riskCollection = null;        
        if(riskTrendProperties.getUseAssetGroupMembership())
        {
            // Historical membership is used only for a custom range whose end day is before today,
            // compared by calendar day with time zeroed. Any other range, including one ending
            // today, uses current membership.
            if(riskTrendProperties.getDateRangeOption().equals(RiskTrendProperties.DateRangeOption.CUSTOM_RANGE) &&
               createCalendarWithoutTimeStamp(m_endDate).before(createCalendarWithoutTimeStamp(currentDate)))
                riskCollection = dataStoreManager.getAssetGroupMembershipHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
            else
                riskCollection = dataStoreManager.getCurrentAssetGroupMembershipHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
        }
        else
           riskCollection = dataStoreManager.getHighestRiskAssetGroupsHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);

        generateRiskTrendContent(riskCollection,
                                 riskTrendProperties.getHighestRiskAssetGroupTrendOption(), 
                                 m_highestRiskAssetGroupsChartTitle, 
                                 m_insufficientRiskiestAssetGroupsHistoryText, 
                                 m_assetGroupNameTextHeader, 
                                 true);    
    }

    private void generateContentForHighestRiskTags(RiskTrendProperties riskTrendProperties, ReportDataStoreManager dataStoreManager, Date currentDate) 
       throws SQLException
    {
        RiskScrollableResults riskCollection = null;        
        if(riskTrendProperties.getUseTagMembership())
        {
            // Same rule as for asset groups: historical tag membership only for a custom range
            // that ended before today, otherwise current membership.
            if(riskTrendProperties.getDateRangeOption().equals(RiskTrendProperties.DateRangeOption.CUSTOM_RANGE) &&
               createCalendarWithoutTimeStamp(m_endDate).before(createCalendarWithoutTimeStamp(currentDate)))
                riskCollection = dataStoreManager.getTagMembershipHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
            else
                riskCollection = dataStoreManager.getCurrentTagMembershipHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);
        }
        else
            riskCollection = dataStoreManager.getHighestRiskTagsHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend);

        generateRiskTrendContent(riskCollection,
                                 riskTrendProperties.getHighestRiskTagTrendOption(), 
                                 m_highestRiskTagsChartTitle, 
                                 m_insufficientRiskiestTagsHistoryText, 
                                 m_tagNameTextHeader, 
                                 true);    
    }

    private void generateContentForHighestRiskAssets(RiskTrendProperties riskTrendProperties, ReportDataStoreManager dataStoreManager) throws SQLException
    {
        // The null option makes generateRiskTrendContent plot aggregate scores under the
        // riskiest-assets axis label, and false skips the summary table, so the empty header is
        // never shown.
        generateRiskTrendContent(dataStoreManager.getHighestRiskAssetsHistory(m_startDate, m_availableHistoryEndDate, ms_maxNoOfEntityToShowRiskTrend),
                                 null, //not needed.
                                 m_highestRiskAssetsChartTitle, 
                                 m_insufficientRiskiestAssetsHistoryText, 
                                 "", 
                                 false);
    }

    /**
     * Shared by the four riskiest-entity blocks. It consumes and closes the result set and builds
     * one series per entity id. When isSummaryTableRequired is set, it also adds a table of end
     * versus start asset counts per entity. Too few records replace the whole block with
     * insufficientDataHistoryText.
     */
    private void generateRiskTrendContent(RiskScrollableResults riskCollection, RiskTrendProperties.AssetCollectionRiskTrendOption assetCollectionRiskTrendOption, 
                                          String chartTitle, String insufficientDataHistoryText, String summaryTabletextHeader, boolean isSummaryTableRequired) 
       throws SQLException
    {
       TimeSeriesCollection collection = new TimeSeriesCollection();
       Map<Long, TimeSeries> seriesCollection = new HashMap<Long, TimeSeries>();
       boolean istrendValueAverage = false;
       String axislabel = "";
       int noOfRisk= 0;

       // Per-entity start and end asset counts for the summary table; capacity 5 with load factor
       // 1 matches the five-entity query limit.
       Map<Long, AssetCountDelta> physiscalAssetDeltaDataMap = new HashMap<Long, AssetCountDelta>(ms_maxNoOfEntityToShowRiskTrend, 1);

       // Null is passed only by the riskiest-assets block; any non-null option selects the average
       // or aggregate label and plotting.
       if(assetCollectionRiskTrendOption == null)            
          axislabel= m_highesetRiskAssetsAxisLabel;
        else
        {
            istrendValueAverage = assetCollectionRiskTrendOption.equals(RiskTrendProperties.AssetCollectionRiskTrendOption.AVERAGE_RISK_SCORE);
            axislabel=istrendValueAverage ? m_averageRiskScoreAxisLabel : m_aggregateRiskScoreAxisLabel; 
        }

        TimeSeries physicalAssetSeries = null;                
        RiskData keyCurrentRiskCollection = null;
        String socDate = new java.sql.Date(m_startDate.getTime()).toString();       

        try
        {
            while (riskCollection.hasNext())
            {
                keyCurrentRiskCollection = riskCollection.next();
                int assetCount = keyCurrentRiskCollection.getAssetCount();
                // Entities are told apart by id, not name; each new id starts a series named after
                // that entity.
                Long collectionId = keyCurrentRiskCollection.getId();
                // With the average option the point is score over asset count, e.g. 900 over 3
                // assets plots 300; a record with zero assets skips the division and takes the
                // raw-score branch below.
                if(istrendValueAverage && assetCount > 0)
                {
                    if(seriesCollection.containsKey(collectionId))
                    {
                        physicalAssetSeries = seriesCollection.get(collectionId);
                        physicalAssetSeries.add(new Day(keyCurrentRiskCollection.getDate()), keyCurrentRiskCollection.getRiskscore()/assetCount);
                    }
                    else
                    {
                        physicalAssetSeries = new TimeSeries(keyCurrentRiskCollection.getName(), Day.class);
                        physicalAssetSeries.add(new Day(keyCurrentRiskCollection.getDate()), keyCurrentRiskCollection.getRiskscore()/assetCount);
                        seriesCollection.put(collectionId, physicalAssetSeries);
                    }
                }                                        
                else if(seriesCollection.containsKey(collectionId))
                {
                    physicalAssetSeries = seriesCollection.get(collectionId);
                    physicalAssetSeries.add(new Day(keyCurrentRiskCollection.getDate()), keyCurrentRiskCollection.getRiskscore());
                }                        
                else
                {
                    physicalAssetSeries = new TimeSeries(keyCurrentRiskCollection.getName(), Day.class);
                    physicalAssetSeries.add(new Day(keyCurrentRiskCollection.getDate()), keyCurrentRiskCollection.getRiskscore());
                    seriesCollection.put(collectionId, physicalAssetSeries);
                }                                                                

                // A start-date record, matched as yyyy-mm-dd text, opens an entry with the start
                // count; an end record is matched with Date.equals against
                // m_availableHistoryEndDate, so its time part must also match.
                if(keyCurrentRiskCollection.getDate().toString().equals(socDate))
                {
                    AssetCountDelta physiscalDeltaData = new AssetCountDelta();
                    physiscalDeltaData.setAssetCountOnStartDate(assetCount);
                    physiscalDeltaData.setAssetCollectionName(keyCurrentRiskCollection.getName());
                    physiscalAssetDeltaDataMap.put(collectionId, physiscalDeltaData);
                }                                        
                else if(m_availableHistoryEndDate != null && keyCurrentRiskCollection.getDate().equals(m_availableHistoryEndDate))
                {
                    // An entity with no start-date record gets an entry whose start count stays 0;
                    // an entity seen on neither date gets no summary column.
                    if(physiscalAssetDeltaDataMap.containsKey(keyCurrentRiskCollection.getId()))
                        physiscalAssetDeltaDataMap.get(keyCurrentRiskCollection.getId()).setAssetCountOnEndDate(keyCurrentRiskCollection.getAssetCount());
                    else                               
                    {
                        AssetCountDelta physiscalDeltaData = new AssetCountDelta();
                        physiscalDeltaData.setAssetCountOnEndDate(keyCurrentRiskCollection.getAssetCount());
                        physiscalDeltaData.setAssetCollectionName(keyCurrentRiskCollection.getName());
                        physiscalAssetDeltaDataMap.put(keyCurrentRiskCollection.getId(), physiscalDeltaData);
                    }
                }                         

               // Counts records across all entities, not per series; e.g. five entities with two
               // days each give 10, which passes the threshold of eight.
               noOfRisk++; 
            }
        }
        finally
        {
            // The results are closed before any output is added, including when a SeriesException
            // leaves the loop.
            if(riskCollection != null)
                riskCollection.close(); 
        }
       if(noOfRisk < ms_minHistoryRecordsToShowTrendChart)
        {                  
            LoggerConstants.DEFAULT_LOGGER.debug(insufficientDataHistoryText + " Available records : " + noOfRisk + " Minmum number of records : " +
                ms_minHistoryRecordsToShowTrendChart);

            addTextToReport(insufficientDataHistoryText, true);
            return;
        }

        // HashMap iteration order is unspecified, so series order need not follow the order in
        // which the records arrived.
        Iterator<TimeSeries> iterator = seriesCollection.values().iterator();

        while(iterator.hasNext())
        {
            collection.addSeries(iterator.next());
        }

        m_section.addChild(new Paragraph(new Text(" ")));
        addTextToReport(chartTitle, true);
        JFreeChart chart = createTimeSeriesChart("", null, CHART_LINE_COLORS, axislabel, true, collection);
        chart.getXYPlot().getDomainAxis().setRange(m_startDate.getTime(), m_endDate.getTime());                
        m_section.addChild(createChartTable(chart));

        if(isSummaryTableRequired)
        {
            // One column per map entry plus the leading label column; e.g. three entities give a
            // four-element header array.
            int tagCount = physiscalAssetDeltaDataMap.size();
            String[] tableHeaderColumns = new String[tagCount+1];           
            tableHeaderColumns[0] = summaryTabletextHeader;
            int column = 0;
            int physicalAssetStartDayCount = 0; 
            Paragraph[] physicalAssetDeatas = new Paragraph[tagCount];
            String collectionName = null;                    
            Text text = null, text1 =null; 
            Iterator<AssetCountDelta> it = physiscalAssetDeltaDataMap.values().iterator();                     
            while(it.hasNext())
            {  
                AssetCountDelta physicalDeltaData = it.next();
                text = new Text(String.valueOf(physicalDeltaData.getAssetCountOnEndDate()));
                text.setAttribute("class","riskSummaryEndDayText");
                physicalAssetStartDayCount = physicalDeltaData.getAssetCountOnStartDate();
                collectionName = physicalDeltaData.getAssetCollectionName();
                // Each cell shows the end count, then the start count passed as the only argument
                // to the m_endDateSummaryData pattern.
                text1 = new Text(" "+ MessageFormat.format(m_endDateSummaryData, physicalAssetStartDayCount));
                text1.setAttribute("class","riskSummaryStartDayText");

                physicalAssetDeatas[column] = new Paragraph();
                physicalAssetDeatas[column].addChild(text);
                // column is incremented after the paragraph is stored, so entity 0's name lands in
                // header slot 1 above data cell 0, leaving slot 0 for the label header.
                physicalAssetDeatas[column++].addChild(text1);
                tableHeaderColumns[column] = collectionName;            
            }  

            // The header row uses TableColumnHeader cells, and the first one gets the same width
            // as the label cell of the data row.
            Table summaryTable = new Table(null);
            TableRow row = new TableRow(null);
            summaryTable.addChild(row);
            TableColumnHeader colHdr;

            for(int i=0; i<tableHeaderColumns.length; i++)
            {
                colHdr = new TableColumnHeader();
                if(i == 0)
                    colHdr.setAttribute("width", ms_summaryTableFirstColumnWidth);
                row.addChild(colHdr);
                Paragraph p = new Paragraph();
                text = new Text(tableHeaderColumns[i]);
                text.setAttribute("class", "riskSummaryEndDayText");
                p.addChild(text);
                colHdr.addChild(p);
            }

            summaryTable.setAttribute("class", "riskSummaryTableHeader");
            row = addRow(summaryTable);  
            text = new Text(m_noOfAssetTextHeader);
            text.setAttribute("class", "riskSummaryEndDayText");
            // The label cell comes first, so entity cells follow in the same order as the header
            // names.
            addCell(row, text).setAttribute("width", ms_summaryTableFirstColumnWidth);
            for(int i=0; i<tagCount; i++)
                addCell(row, physicalAssetDeatas[i]);
            m_section.addChild(new Paragraph(new Text(" ")));
            m_section.addChild(summaryTable); 
        }
    }

    /**
     * Appends one paragraph to m_section; the bold flag adds the boldDefault style class.
     */
    private void addTextToReport(String text, boolean bold)
    {
        Paragraph para = new Paragraph();
        Text textTag = new Text(text);

        if(bold)
           textTag.setAttribute("class", "boldDefault");

        para.addChild(textTag);
        m_section.addChild(para);
    }

    /**
     * Wraps the chart in a one-row, one-cell table styled chartTable, drawn at 950 by 350.
     */
    private Table createChartTable(JFreeChart chart)
    {
        Table table = new Table(null);
        table.setAttribute("class","chartTable");
        TableRow row = new TableRow(null);
        table.addChild(row);
        addCell(row, new ChartFigure(chart, 950, 350));
        return table;
    }

    private Paragraph getHighestRiskColumnValue(RiskData data)
    {     
        Paragraph para = new Paragraph();
        Text textvalue;
        // Needs exactly two dated scores; anything else, including null, shows the no-data text.
        // Entry 0 gets end-day styling and entry 1 goes into the m_endDateSummaryData pattern with
        // start-day styling, as in the asset summary.
        if(data.getRiskScoreByDate() == null || data.getRiskScoreByDate().size() != 2)
        {
           textvalue = new Text(m_noDataText);
           textvalue.setAttribute("class","riskSummaryEndDayText");
           para.addChild(textvalue);                   
        }
        else
        {
            textvalue = new Text(data.getName());
            textvalue.setAttribute("class","riskSummaryEndDayText");
            para.addChild(textvalue);
            // An empty nested paragraph sits between the entity name and its scores.
            para.addChild(new Paragraph());

            textvalue = new Text(RiskUtils.formatRiskScore((float) (data.getRiskScoreByDate().get(0)).getB()));
            textvalue.setAttribute("class","riskSummaryEndDayText");
            Text text = new Text(" "+ MessageFormat.format(m_endDateSummaryData, RiskUtils.formatRiskScore(data.getRiskScoreByDate().get(1).getB())));
            text.setAttribute("class","riskSummaryStartDayText");                    

            para.addChild(textvalue);
            para.addChild(text);
        }
        return para;
    }

    private void populateAllAssetBasicSummary(TableRow row, RiskData riskSOCRetriever, RiskData riskEOCRetriever)
    {    
        // A missing snapshot is replaced by a fresh RiskData, so all three cells still render.
        if(riskSOCRetriever == null)
           riskSOCRetriever =  new RiskData();

        if(riskEOCRetriever == null)
           riskEOCRetriever = new RiskData();

        int eocAssetCount = riskEOCRetriever.getAssetCount();
        int socAssetCount = riskSOCRetriever.getAssetCount();

        // Average is score over asset count, 0 when there are no assets; e.g. 1500 over 5 gives
        // 300.
        Float eocAverageRisk  = (eocAssetCount > 0) ? (riskEOCRetriever.getRiskscore()/eocAssetCount) : 0.0f;
        Float socAverageRisk  = (socAssetCount > 0) ? (riskSOCRetriever.getRiskscore()/socAssetCount) : 0.0f;

        Paragraph para = new Paragraph();
        Text assetcount = new Text(String.valueOf(eocAssetCount));
        assetcount.setAttribute("class","riskSummaryEndDayText");
        Text text = new Text(" "+MessageFormat.format(m_endDateSummaryData, socAssetCount));
        text.setAttribute("class","riskSummaryStartDayText");
        para.addChild(assetcount);
        para.addChild(text);
        para.addChild(new Paragraph());                
        // The three cells are added in the order of the first three header columns: asset count,
        // aggregate risk, average risk.
        addPercentageDifference(socAssetCount, eocAssetCount, para);
        addCell(row, para);

        para = new Paragraph();        
        Text textvalue = new Text(RiskUtils.formatRiskScore(riskEOCRetriever.getRiskscore()));
        textvalue.setAttribute("class","riskSummaryEndDayText");
        text = new Text(" "+MessageFormat.format(m_endDateSummaryData, RiskUtils.formatRiskScore(riskSOCRetriever.getRiskscore())));
        text.setAttribute("class","riskSummaryStartDayText");
        para.addChild(textvalue);
        para.addChild(text);
        para.addChild(new Paragraph());                
        addPercentageDifference(riskSOCRetriever.getRiskscore(), riskEOCRetriever.getRiskscore(), para);
        addCell(row, para);

        para = new Paragraph();
        textvalue = new Text(RiskUtils.formatRiskScore(eocAverageRisk));
        textvalue.setAttribute("class","riskSummaryEndDayText");
        text = new Text(" "+ MessageFormat.format(m_endDateSummaryData, RiskUtils.formatRiskScore(socAverageRisk)));                
        text.setAttribute("class","riskSummaryStartDayText");
        para.addChild(textvalue);
        para.addChild(text);
        para.addChild(new Paragraph());                
        addPercentageDifference(socAverageRisk, eocAverageRisk, para);
        addCell(row, para);
    }

    private void addPercentageDifference(float sdv, float edv, Paragraph para)
    {        
        float percentage = 0.0f;
        // Math.round counts values under 0.5 as zero; when either end rounds to zero no percentage
        // is shown, which also keeps a near-zero sdv out of the division.
        if((Math.round(sdv) == 0) || (Math.round(edv) == 0))
            percentage = -1.0f;
        else if(Float.compare(sdv, edv) == 0)
        {                    
            // -1 suppresses the percentage block below; only the equal case adds the no-change
            // text.
            percentage = -1.0f;
            Text text = new Text(m_noChange);
            text.setAttribute("class","riskSummaryEndDayText"); 
            para.addChild(text);
        }
        else
            percentage = roundToSingleDecimalPlace(Math.abs(((edv-sdv)*100)/sdv));

        if(percentage > 0)
        {
            Text text = new Text(String.valueOf(percentage));
            text.append("% ");

            // Direction comes from comparing the raw values, since the computed percentage is
            // always unsigned.
            if(edv>sdv)
            {
                text.setAttribute("class","percentageIncrement");
                para.addChild(text);
                text = new Text(m_percentageIncreaseText);
                text.setAttribute("class","riskSummaryStartDayText"); 
                para.addChild(text);
            }
            else
            {
                text.setAttribute("class","percentageDecrement");
                para.addChild(text);
                text = new Text(m_percentageDecreaseText);
                text.setAttribute("class","riskSummaryStartDayText"); 
                para.addChild(text);
            }
        }
    }

    /**
     * Formats to at most one decimal and parses back, e.g. 12.345 becomes 12.3 and 25.04 becomes
     * 25.0; synchronized because the shared static formatter is not thread-safe.
     */
    private static synchronized Float roundToSingleDecimalPlace(float value)
    {
        return Float.valueOf(ms_singleDecimalFormat.format(value));
    }

    private Calendar createCalendarWithoutTimeStamp(Date date)
    {
       // Uses the JVM default time zone, and today when date is null; with the time fields zeroed,
       // before compares whole calendar days.
       Calendar calendar = Calendar.getInstance();
       if (date != null)
          calendar.setTime(date);
       calendar.set(Calendar.HOUR_OF_DAY, 0);
       calendar.set(Calendar.MINUTE, 0);
       calendar.set(Calendar.SECOND, 0);
       calendar.set(Calendar.MILLISECOND, 0);
       return calendar;
    }     
    
    /**
     * Start and end asset counts and the display name of one entity for the summary table; a count
     * never set stays 0.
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
            this.m_assetCountOnStartDate = assetCountOnStartDate;
        }

        public int getAssetCountOnEndDate()
        {
            return m_assetCountOnEndDate;
        }

        public void setAssetCountOnEndDate(int assetCountOnEndDate)
        {
            this.m_assetCountOnEndDate = assetCountOnEndDate;
        }

        public String getAssetCollectionName()
        {
            return m_assetCollectionName;
        }

        public void setAssetCollectionName(String assetCollectionName)
        {
            this.m_assetCollectionName = assetCollectionName;
        }
    }
}
