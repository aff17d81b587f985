/*
 * Holds the settings of a risk trend report: flags for which trend views to show, the option each
 * view plots, the membership flags and a date range. For relative ranges, getStartDate(TimeZone)
 * computes the start date on demand and stores it. Custom ranges use dates set through
 * startDate/endDate or through the epoch-millisecond setTrendStartDate/setTrendEndDate. The nested
 * enums map each option to the name stored in configuration and look options up by that name,
 * ignoring case. The Date getters are hidden from JSON, so dates travel there only as the trend
 * millisecond values.
 */
package com.belbeno.nexpose.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RiskTrendProperties {

  private Date m_startDate;
  private Date m_endDate;

  /**
   * By default the all-assets views are on and plot the average risk score, while the highest-risk
   * site, group, tag and asset views are off. The collection views default to the aggregate score.
   */
  private boolean m_showAllAssetsRisk = true;
  private boolean m_showAllAssetsAggregateRisk = true;
  private AllAssetsTrendOption m_allAssetsTrendOption = AllAssetsTrendOption.AVERAGE_RISK_SCORE;
  private boolean m_showHighestRiskSites = false;
  private AssetCollectionRiskTrendOption m_highestRiskSitesTrendOption = AssetCollectionRiskTrendOption.AGGREGATE_RISK_SCORE;
  private boolean m_showHighestRiskAssetGroup = false;
  private AssetCollectionRiskTrendOption m_highestRiskAssetGroupsTrendOption = AssetCollectionRiskTrendOption.AGGREGATE_RISK_SCORE;
  private boolean m_showHighestRiskTag = false;
  private AssetCollectionRiskTrendOption m_highestRiskTagsTrendOption = AssetCollectionRiskTrendOption.AGGREGATE_RISK_SCORE;
  private boolean m_showHighestRiskAssets = false;

  /**
   * Both default to false and are only stored and returned here.
   */
  private boolean m_useAssetGroupMembership = false;
  private boolean m_useTagMembership = false;

  /**
   * The default range is the last year, so getStartDate(TimeZone) computes a start unless a custom
   * option is set.
   */
  private DateRangeOption m_dateRangeOption = DateRangeOption.LAST_ONE_YEAR;

  public boolean getShowAllAssetsRisk() {
    return m_showAllAssetsRisk;
  }

  public void setShowAllAssetsRisk(boolean showAllAssetsRisk) {
    this.m_showAllAssetsRisk = showAllAssetsRisk;
  }

  public boolean getShowAllAssetsAggregateRisk() {
    return m_showAllAssetsAggregateRisk;
  }

  public void setShowAllAssetsAggregateRisk(boolean showAllAssetsAggregateRisk) {
    this.m_showAllAssetsAggregateRisk = showAllAssetsAggregateRisk;
  }

  public AllAssetsTrendOption getAllAssetsTrendOption() {
    // A null option is reported as NONE; the other trend option getters return their field
    // unchanged, null included.
    return m_allAssetsTrendOption == null ? AllAssetsTrendOption.NONE : m_allAssetsTrendOption;
  }

  public void setAllAssetsTrendOption(AllAssetsTrendOption allAssetsTrendOption) {
    this.m_allAssetsTrendOption = allAssetsTrendOption;
  }

  public boolean getShowHighestRiskSites() {
    return m_showHighestRiskSites;
  }

  public void setShowHighestRiskSites(boolean showHighestRiskSites) {
    this.m_showHighestRiskSites = showHighestRiskSites;
  }

  public AssetCollectionRiskTrendOption getHighestRiskSitesTrendOption() {
    return m_highestRiskSitesTrendOption;
  }

  public void setHighestRiskSitesTrendOption(AssetCollectionRiskTrendOption highestRiskSitesTrendOption) {
    this.m_highestRiskSitesTrendOption = highestRiskSitesTrendOption;
  }

  public boolean getShowHighestRiskAssetGroup() {
    return m_showHighestRiskAssetGroup;
  }

  public void setShowHighestRiskAssetGroup(boolean showHighestRiskAssetGroup) {
    this.m_showHighestRiskAssetGroup = showHighestRiskAssetGroup;
  }

  public boolean getShowHighestRiskTag() {
    return m_showHighestRiskTag;
  }

  public void setShowHighestRiskTag(boolean showHighestRiskTag) {
    this.m_showHighestRiskTag = showHighestRiskTag;
  }

  public AssetCollectionRiskTrendOption getHighestRiskTagTrendOption() {
    return m_highestRiskTagsTrendOption;
  }

  public void setHighestRiskTagTrendOption(AssetCollectionRiskTrendOption highestRiskTagsTrendOption) {
    this.m_highestRiskTagsTrendOption = highestRiskTagsTrendOption;
  }

  public AssetCollectionRiskTrendOption getHighestRiskAssetGroupTrendOption() {
    return m_highestRiskAssetGroupsTrendOption;
  }

  public void setHighestRiskAssetGroupTrendOption(AssetCollectionRiskTrendOption highestRiskAssetGroupsTrendOption) {
    this.m_highestRiskAssetGroupsTrendOption = highestRiskAssetGroupsTrendOption;
  }

  public boolean getShowHighestRiskAssets() {
    return m_showHighestRiskAssets;
  }

  public void setShowHighestRiskAssets(boolean showHighestRiskAssets) {
    this.m_showHighestRiskAssets = showHighestRiskAssets;
  }

  /**
   * Returns only the stored date, with no time zone conversion and no computation for relative
   * ranges.
   */
  @JsonIgnore
  public Date getStartDate() {
    return m_startDate;
  }
  
  /**
   * A custom start date is converted on each call and stays as stored. Any other computed date is
   * written back to m_startDate, so getStartDate() and getTrendStartDate() return it afterwards.
   * A null m_dateRangeOption skips both custom tests and throws NullPointerException in the
   * switch.
   */
  public Date getStartDate(TimeZone tz) {
    
    
    // doing some logic here to make the start date inclusive
    if (m_dateRangeOption == DateRangeOption.CUSTOM_RANGE || m_dateRangeOption == DateRangeOption.CUSTOM_START_DATE) {
      return TimeUtils.getTimeZoneDate(m_startDate, tz);
    }
    else {
      // Relative range: starts from the current time in tz and steps back by the chosen amount.
      Calendar cal = Calendar.getInstance(tz);
      
      switch (m_dateRangeOption) {
      case LAST_ONE_YEAR:
        cal.add(Calendar.YEAR, -1);
        break;
      case LAST_SIX_MONTHS:
        cal.add(Calendar.MONTH, -6);
        break;
      case LAST_THREE_MONTHS:
        cal.add(Calendar.MONTH, -3);
        break;
      case LAST_ONE_MONTH:
        cal.add(Calendar.MONTH, -1);
        break;
      default:
        break;
      }
      // Moving one day forward makes the start inclusive; with LAST_ONE_MONTH, for example, the
      // start is the day after the date one month back. If that day doesn't exist in the earlier
      // month, Calendar.add first clamps it to that month's last day.
      cal.add(Calendar.DAY_OF_MONTH, 1);
      m_startDate= TimeUtils.getTimeZoneDate(cal.getTime(), tz);
    }
    return m_startDate;
  }

  /**
   * Not named as a bean setter; it stores the date as given, and setTrendStartDate uses it too.
   */
  public void startDate(Date startDate) {
    this.m_startDate = startDate;
  }

  public long getTrendStartDate() {
    // Epoch milliseconds of the stored start, or 0 when none is set; for a relative range it holds
    // a value only after getStartDate(TimeZone) has run.
    return getStartDate() != null ? getStartDate().getTime() : 0;
  }

  public void setTrendStartDate(long startDate) {
    // Always stores a Date, so a value of 0 sets the start to the epoch rather than clearing it.
    startDate(new Date(startDate));
  }

  @JsonIgnore
  public Date getEndDate() {
    return m_endDate;
  }
  
  /**
   * Only CUSTOM_RANGE uses the stored end date. CUSTOM_START_DATE also ends at the current time,
   * like the relative ranges.
   */
  public Date getEndDate(TimeZone tz) {
    // if the date range is not custom just return the current date
    return TimeUtils.getTimeZoneDate(m_dateRangeOption == DateRangeOption.CUSTOM_RANGE ? m_endDate : new Date(), tz);
  }

  public void endDate(Date endDate) {
    this.m_endDate = endDate;
  }

  public long getTrendEndDate() {
    // Epoch milliseconds of the stored end, or 0; unlike getEndDate(TimeZone), it never falls back
    // to the current time.
    return getEndDate() != null ? getEndDate().getTime() : 0;
  }

  public void setTrendEndDate(long endDate) {
    endDate(new Date(endDate));
  }

  public boolean getUseAssetGroupMembership() {
    return m_useAssetGroupMembership;
  }

  public void setUseAssetGroupMembership(boolean useAssetGroupMembership) {
    this.m_useAssetGroupMembership = useAssetGroupMembership;
  }

  public boolean getUseTagMembership() {
    return m_useTagMembership;
  }

  public void setUseTagMembership(boolean useTagMembership) {
    this.m_useTagMembership = useTagMembership;
  }

  public DateRangeOption getDateRangeOption() {
    return m_dateRangeOption;
  }

  public void setDateRangeOption(DateRangeOption dateRangeOption) {
    this.m_dateRangeOption = dateRangeOption;
  }

  /**
   * The ranges a report can cover, each with the name stored in configuration.
   */
  public enum DateRangeOption {

    LAST_ONE_YEAR("years_1"),
    LAST_SIX_MONTHS("months_6"),
    LAST_THREE_MONTHS("months_3"),
    LAST_ONE_MONTH("months_1"),
    CUSTOM_RANGE("customRange"),
    CUSTOM_START_DATE("customStartDate");

    /**
     * @param name the option name, compared ignoring case
     * @return DateRangeOption object for the name given, or CUSTOM_RANGE if none matches
     */
    public static DateRangeOption getDateRangeOption(String name) {
      // Linear scan over all constants. For example, "MONTHS_6" gives LAST_SIX_MONTHS, and
      // "weeks_2" or a null name gives CUSTOM_RANGE, since equalsIgnoreCase(null) is false.
      for (DateRangeOption option : DateRangeOption.values()) {
        if (option.m_dateRangeOptionName.equalsIgnoreCase(name)) {
          return option;
        }
      }
      return CUSTOM_RANGE;
    }

    public String getDateRangeOptionName() {
      return m_dateRangeOptionName;
    }

    private String m_dateRangeOptionName;

    private DateRangeOption(String name) {
      m_dateRangeOptionName = name;
    }
  }

  /**
   * A trend option of a risk trend axis, named as the report configuration stores it.
   */
  public interface RiskTrendOption {
    String getRiskTrendOptionName();
  }

  /**
   * NONE is both a selectable value and the fallback used by getTrendOption and
   * getAllAssetsTrendOption.
   */
  public enum AllAssetsTrendOption implements RiskTrendOption {

    AVERAGE_RISK_SCORE("averageRisk"),
    NUMBER_OF_ASSETS("noOfAssets"),
    NONE("none");

    /**
     * @param name the option name, compared ignoring case
     * @return AllAssetsTrendOption object for the name given, or NONE if none matches
     */
    public static AllAssetsTrendOption getTrendOption(String name) {
      // Matching ignores case, so "AVERAGERISK" gives AVERAGE_RISK_SCORE; a null name matches
      // nothing and yields NONE.
      for (AllAssetsTrendOption option : AllAssetsTrendOption.values()) {
        if (option.m_riskTrendOptionName.equalsIgnoreCase(name)) {
          return option;
        }
      }
      return NONE;
    }

    public String getRiskTrendOptionName() {
      return m_riskTrendOptionName;
    }

    private String m_riskTrendOptionName;

    private AllAssetsTrendOption(String name) {
      m_riskTrendOptionName = name;
    }
  }

  /**
   * The option type of the site, asset group and tag settings; unlike the other two lookups, this
   * one has no fallback constant.
   */
  public enum AssetCollectionRiskTrendOption implements RiskTrendOption {
    AGGREGATE_RISK_SCORE("aggregateRisk"),
    AVERAGE_RISK_SCORE("averageRisk");

    /**
     * @param name the option name, compared ignoring case
     * @return AssetCollectionRiskTrendOption object for the name given, or null if none matches
     */
    public static AssetCollectionRiskTrendOption getRiskTrendOption(String name) {
      // Callers must handle a null result for a null or unknown name.
      for (AssetCollectionRiskTrendOption option : AssetCollectionRiskTrendOption.values()) {
        if (option.m_riskTrendOptionName.equalsIgnoreCase(name)) {
          return option;
        }
      }
      return null;
    }

    public String getRiskTrendOptionName() {
      return m_riskTrendOptionName;
    }

    private String m_riskTrendOptionName;

    private AssetCollectionRiskTrendOption(String name) {
      m_riskTrendOptionName = name;
    }
  }

}
