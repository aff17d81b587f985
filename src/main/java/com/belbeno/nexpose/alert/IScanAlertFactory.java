package com.belbeno.nexpose.alert;

/**
 * The factory that issues the alerts of one scan to the alerters of its site.
 */
public interface IScanAlertFactory
{
}
