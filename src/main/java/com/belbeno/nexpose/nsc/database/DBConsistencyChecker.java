/*
 * Runs database consistency diagnostics across silos. check hands each silo ID to checkSilo
 * through the silo service's per-silo iteration. checkSilo picks its test list from a system
 * property, runs each test in order, and asks a test to fix itself when its result code calls for
 * it. check logs failures rather than throwing them, and it logs the elapsed time at the end.
 */
package com.belbeno.nexpose.nsc.database;

import static com.belbeno.lang.Collections.listOf;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.withTime;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getAbortedScanTest;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getAssetPolicyRuleSynopsisConsistencyTest;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getAssetPolicySynopsisConsistencyTest;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getAssetSynopsisConsistencyTest;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getGroupSynopsisConsistencyTest;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getIndexConsistencyTest;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getNodeSynopsisConsistencyTest;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getPolicySynopsisConsistencyCheck;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getScanStatusConsistencyTest;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getScanSynopsisConsistencyTest;
import static com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider.getSiteSynopsisConsistencyTest;

import com.belbeno.lang.Properties;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.ISiloIDExecutor;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.diagnostics.IDiagTestResult;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.util.List;

public class DBConsistencyChecker
{
    public static void check()
    {
        DEFAULT_LOGGER.info("Performing consistency checks on database.");
        
        // This start time is used to report how long the checks across the silos took.
        long currentTimeMillis = System.currentTimeMillis();
        
        try
        {
            // The cast gives the method reference the ISiloIDExecutor functional type, whose
            // method must allow checkSilo's checked DiagnosticsException through. Anything caught
            // below is logged, and completion is still logged.
            NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSilo((ISiloIDExecutor) DBConsistencyChecker::checkSilo);
        }
        catch (Exception e)
        {
            DEFAULT_LOGGER.error("Unable to execute consistency checks", e);
        }

        DEFAULT_LOGGER.info(format("Database consistency checks completed against all silos.", withTime(currentTimeMillis)));
    }
    
    private static void checkSilo(SiloID siloID) throws DiagnosticsException
    {
        List<IDiagTest> tests;
        
        // When the dbcc property is disabled, only the index consistency test runs. Otherwise
        // eleven tests run, with the index test last.
        if (Properties.isPropertyDisabled("com.belbeno.nexpose.nsc.dbcc"))
        {
            tests = listOf(
                getIndexConsistencyTest()
            );
            
            DEFAULT_LOGGER.info("Database consistency checking is set to disabled for silo {}. Will only execute index consistency test.", siloID);
        }
        else
        {
            tests = listOf(
                    getAbortedScanTest(),
                    getNodeSynopsisConsistencyTest(),
                    getScanSynopsisConsistencyTest(),
                    getAssetSynopsisConsistencyTest(),
                    getSiteSynopsisConsistencyTest(),
                    getGroupSynopsisConsistencyTest(),
                    getScanStatusConsistencyTest(),
                    getPolicySynopsisConsistencyCheck(),
                    getAssetPolicyRuleSynopsisConsistencyTest(),
                    getAssetPolicySynopsisConsistencyTest(),
                    getIndexConsistencyTest()
            );
        }
        
        // Tests run one after another on the calling thread. An exception from a test or fix
        // leaves the loop, skips the remaining tests for this silo and propagates out of
        // checkSilo.
        for (IDiagTest test : tests)
        {
            IDiagTestResult result = test.test();
            // a result code of 2 triggers a fix attempt
            if (result.getResult() == 2)
                test.fix(result);
        }
    }
}
