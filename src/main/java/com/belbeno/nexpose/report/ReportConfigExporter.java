/*
 * Writes a report configuration's risk trend settings as a RiskTrendConfig XML element, adding to
 * the document built by the base exporter, which calls this override between the Baseline element
 * and the Generate element. A null properties object writes nothing. Every flag is written as "1"
 * or "0". The start and end dates appear only for the two custom date-range options. Each of the
 * site, group and tag sections gets an axis child only when that section is enabled, while the
 * all-assets section gets an aggregate axis and a second axis.
 */
package com.belbeno.nexpose.report;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.TimeUtils;

import java.io.IOException;

public class ReportConfigExporter extends ReportConfigExporterV11
{
    protected void exportRiskTrendProperties(RiskTrendProperties riskTrendProperties, BufferedFormattedWriter out)
        throws IOException
    {
        // A null argument leaves the output untouched, so the exported configuration simply has no
        // RiskTrendConfig element.
        if (riskTrendProperties != null) {
            out.write("<RiskTrendConfig useAssetGroupMemberships=\"");
            out.write(riskTrendProperties.getUseAssetGroupMembership() ? "1" : "0");

            out.write("\" useTagMemberships=\"");
            out.write(riskTrendProperties.getUseTagMembership() ? "1" : "0");

            out.write("\" trendDateRange=\"");
            RiskTrendProperties.DateRangeOption dateRangeOption = riskTrendProperties.getDateRangeOption();
            out.write(dateRangeOption.getDateRangeOptionName());

            // CUSTOM_START_DATE needs only a start date, while CUSTOM_RANGE needs both ends; every
            // other option carries no date attributes at all.
            boolean customStartDate = dateRangeOption == RiskTrendProperties.DateRangeOption.CUSTOM_START_DATE;
            String strStartDate = "";
            String strEndDate = "";

            if (dateRangeOption == RiskTrendProperties.DateRangeOption.CUSTOM_RANGE || customStartDate) {
                DateFormatISO8601 dateFormat = new DateFormatISO8601();
                // Dates are formatted in GMT, so the same stored instant yields the same attribute
                // text whatever the server's zone.
                dateFormat.setTimeZone(TimeUtils.GMT);
                strStartDate = dateFormat.format(riskTrendProperties.getStartDate());

                out.write("\" trendStartDate=\"");
                out.write(strStartDate);

                // For CUSTOM_START_DATE the end date is never read, so it may be unset on the
                // properties object.
                if (!customStartDate) {
                    strEndDate = dateFormat.format(riskTrendProperties.getEndDate());

                    out.write("\" trendEndDate=\"");
                    out.write(strEndDate);
                }
            }
            // This closes the RiskTrendConfig start tag only after the optional date attributes,
            // which is why the opening quote of each attribute is written as part of the next
            // attribute's text.
            out.write("\">\n");

            boolean showAllAssetsRisk = riskTrendProperties.getShowAllAssetsRisk();
            out.write("<AllAssetRiskTrend enabled=\"");
            out.write(showAllAssetsRisk ? "1" : "0");

            out.write("\">\n");

            // With all-assets risk disabled, the element is written empty with enabled="0" and its
            // aggregate and second-axis settings are not consulted.
            if (showAllAssetsRisk) {
                boolean showAggregateRisk = riskTrendProperties.getShowAllAssetsAggregateRisk();
                out.write("<AggregateAxis enabled=\"");
                out.write(showAggregateRisk ? "1" : "0");
                out.write("\"></AggregateAxis>\n");

                RiskTrendProperties.RiskTrendOption axisOption = riskTrendProperties.getAllAssetsTrendOption();
                out.write("<SecondAxis value=\"");
                out.write(axisOption.getRiskTrendOptionName());
                out.write("\"></SecondAxis>\n");
            }
            out.write("</AllAssetRiskTrend>\n");

            boolean showHighestRiskSites = riskTrendProperties.getShowHighestRiskSites();
            out.write("<SiteRiskTrendOptions enabled=\"");
            out.write(showHighestRiskSites ? "1" : "0");
            out.write("\">\n");

            // The axis option is read only when the section is enabled, so a disabled section can
            // hold a null trend option without affecting output; the group and tag sections below
            // follow the same pattern.
            if (showHighestRiskSites) {
                RiskTrendProperties.RiskTrendOption axisOption = riskTrendProperties.getHighestRiskSitesTrendOption();
                out.write("<SiteAxis value=\"");
                out.write(axisOption.getRiskTrendOptionName());
                out.write("\"></SiteAxis>\n");
            }
            out.write("</SiteRiskTrendOptions>\n");

            boolean showHighestRiskAssetGroup = riskTrendProperties.getShowHighestRiskAssetGroup();
            out.write("<GroupRiskTrendOptions enabled=\"");
            out.write(showHighestRiskAssetGroup ? "1" : "0");
            out.write("\">\n");

            if (showHighestRiskAssetGroup) {
                RiskTrendProperties.RiskTrendOption axisOption = riskTrendProperties.getHighestRiskAssetGroupTrendOption();
                out.write("<GroupAxis value=\"");
                out.write(axisOption.getRiskTrendOptionName());
                out.write("\"></GroupAxis>\n");
            }
            out.write("</GroupRiskTrendOptions>\n");

            boolean showHighestRiskTag = riskTrendProperties.getShowHighestRiskTag();
            out.write("<TagRiskTrendOptions enabled=\"");
            out.write(showHighestRiskTag ? "1" : "0");
            out.write("\">\n");

            if (showHighestRiskTag) {
                RiskTrendProperties.RiskTrendOption axisOption = riskTrendProperties.getHighestRiskTagTrendOption();
                out.write("<TagAxis value=\"");
                out.write(axisOption.getRiskTrendOptionName());
                out.write("\"></TagAxis>\n");
            }
            out.write("</TagRiskTrendOptions>\n");

            // The highest-risk assets section is always written self-closed as a flag only, with
            // no axis child.
            boolean showHighestRiskAsset = riskTrendProperties.getShowHighestRiskAssets();
            out.write("<AssetRiskTrendOptions enabled=\"");
            out.write(showHighestRiskAsset ? "1" : "0");
            out.write("\"></AssetRiskTrendOptions>\n");

            // The element closes after the five sections, which are always written in this fixed
            // order.
            out.write("</RiskTrendConfig>\n");
        }
    }
}
