package com.belbeno.nexpose.alert;

/**
 * An alert filter that selects scan status changes.
 */
public interface IScanAlertFilter extends IAlertFilter
{
    /** Type mask bit of a scan start. */
    int SCAN_START = 0x10000;
    /** Type mask bit of a scan stop. */
    int SCAN_STOP = 0x20000;
    /** Type mask bit of a failed scan. */
    int SCAN_FAIL = 0x40000;
    /** Type mask bit of a paused scan. */
    int SCAN_PAUSE = 0x100000;
    /** Type mask bit of a resumed scan. */
    int SCAN_RESUME = 0x200000;

    boolean acceptScanStart();

    boolean acceptScanStop();

    boolean acceptScanFail();

    boolean acceptScanResume();

    boolean acceptScanPause();
}
