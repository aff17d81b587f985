/*
 * Integer codes for the regular and maintenance boot modes.
 */
package com.belbeno.nexpose.nsc.maintenance;

public interface IMaintenanceConstants
{
    public static final int BOOTMODE_REGULAR = 1;
    public static final int BOOTMODE_MAINTENANCE = 2;
}
