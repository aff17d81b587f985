package com.belbeno.nexpose.user;

/**
 * Utility class that contains the common string constants used to propagate user and tag statistics.
 */
public final class UserStatistics {
    public static final String HIGHEST_RISK_TAGSCORE = "highest-risk-tagscore";
    public static final String HIGHEST_RISK_TAGID = "highest-risk-tagid";
    public static final String HIGHEST_RISK_TAGNAME = "highest-risk-tagname";
    public static final String TAG_STATISTICS_UPDATE_TIME = "last-tag-statistics-update";
    /**
     * This is only a prefix; callers append a suffix to form the full key.
     */
    public static final String TOTAL_RISK_TAGSCORE_PREFIX = "total-risk-tagscore-";

    // Keys of the statistics name/value entries
    public static final String STATISTICS_NAME = "stat_name";
    public static final String STATISTICS_VALUE = "stat_val";

    /**
     * This constructor is private so the constants holder is never instantiated.
     */
    private UserStatistics(){}

}
