package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.extension.ExtensionException;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.scan.ExecutiveScanContext;
import com.belbeno.nexpose.nsc.scan.consolidation.IScanLogRetriever;
import com.belbeno.nexpose.nsc.scan.lifecyclemonitor.IScanCompletionReporter;
import com.belbeno.nexpose.scan.ScanCreationException;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScannableScanConfig;

import java.io.IOException;

/***
 * Handles the launch, stop, and pause of subscans associated with an executive scan.
 *
 */
public interface ISubScanLifeCycle
{
    /***
     * Starts a subscans with the provided config using the provided executive scan context.
     * @param config                    the config for the subscan
     * @param subscanName               the name for the subscan
     * @param executiveScanContext      the context for the executive scan
     * @return                          the id of the subscan
     * @throws IOException              if there's an IOException starting the scan
     * @throws ScanCreationException    if there's a ScanCreationException starting the scan
     */
    ScanID startSubScan(ScannableScanConfig config, String subscanName, ExecutiveScanContext executiveScanContext)
            throws IOException, ScanCreationException, ExtensionException;

    /***
     * Pauses the provided subscan
     * @param executiveScanID   the id of the executive scan
     * @param subscanID         the id of the subscan
     * @param reason            the pause reason
     * @throws IOException              if there's an IOException pausing the scan
     * @throws ScanCreationException    if there's a ScanCreationException pausing the scan
     */
    void pauseSubScan(ScanID executiveScanID, ScanID subscanID, String reason)
            throws IOException, ScanCreationException;

    /***
     * Stops the provided subscan
     * @param executiveScanID   the id of the executive scan
     * @param subscanID         the id of the subscan
     * @param reason            the stop reason
     * @throws IOException              if there's an IOException stopping the scan
     * @throws ScanCreationException    if there's a ScanCreationException stopping the scan
     */
    void stopSubScan(ScanID executiveScanID, ScanID subscanID, String reason)
            throws IOException, ScanCreationException;

    /***
     * Returns a new {@link IScanLogRetriever}
     * @return  a new {@link IScanLogRetriever}
     */
    IScanLogRetriever getScanLogRetriever();

    /***
     * Returns the {@link IScanCompletionReporter}
     * @return  the {@link IScanCompletionReporter}
     */
    IScanCompletionReporter getScanCompletionReporter();

    /***
     * Returns the {@link EngineID} for this subscan lifecycle
     * @return  the engine ID
     */
    EngineID getEngineID();

    /***
     * Starts a subscan with the provided ID rather that requesting a new subscan ID.
     * @param subscanID         the requested ID for the subscan
     * @param config            the config for the subscan
     * @param subscanName       the name of the subscan
     * @param executiveContext  the executive scan context
     * @return                  the id for the subscan
     * @throws IOException              if there's an IOException starting the scan
     * @throws ScanCreationException    if there's a ScanCreationException starting the scan
     */
    ScanID restoreSubScan(ScanID subscanID, ScannableScanConfig config, String subscanName,
                          ExecutiveScanContext executiveContext) throws IOException, ScanCreationException;

    /***
     * Cleans up the vulnerability results stored in the DB
     * @param scanID            the id of the scan
     * @throws IOException      if there's an IOException cleaning up the results
     */
    void cleanUpSubScanResults(ScanID scanID) throws IOException;

    /***
     * Returns the subscan statistics.  Returned by the technique we use in order to collect data for a non-incremental scan.
     * @param scanID        the scan id
     * @return              the statistics
     * @throws IOException  if there's an IOException retrieving the subscan statistics
     */
    ScanStatistics getNonIncrementalSubScanStatistics(ScanID scanID) throws IOException;
}
