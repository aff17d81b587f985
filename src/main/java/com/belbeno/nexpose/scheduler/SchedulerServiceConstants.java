/*
 * Groups scheduler values as public static fields: nine strings, some starting with a dash and
 * three reading as sentence fragments, plus one integer delay.
 */
package com.belbeno.nexpose.scheduler;

public class SchedulerServiceConstants {
	public static String DURATION_STOP = "-stop";
	public static String BLACKOUT_END = "-END";
	public static String SITE_BLACKOUT = "-SITE";
	public static String SILO_BLACKOUT = "GLOBAL";
	public static String BLACKOUT_SITE_MONITOR = "-SITE-MONITOR";
	public static String BLACKOUT_SILO_MONITOR = "GLOBAL-MONITOR";
	public static String BLACKOUT_PAUSE = "system because a scan blackout has started";
	public static String DURATION = "system because the scan duration has been met";
	public static String SCHEDULED_SCAN_MANUALLY_RESUMED = "scan blackout window, this scheduled scan was manually restarted.";
	public static int BLACKOUT_DELAY = 5000;
}
