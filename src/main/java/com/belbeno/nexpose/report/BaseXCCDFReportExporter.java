/*
 * Builds an XCCDF results export for one policy chosen in the report configuration. The policy ID
 * comes from the first "policy-listing" filter value, and the optional organization scope comes
 * from the first "policy-organization" value. The policy is then resolved to its latest
 * replacement, and its benchmark, resource file and stored policy results are loaded. A proxy for
 * each benchmark is built by the subclass's createXCCDFBenchmarkProxy, then handed, together with
 * the results, to the subclass's abstract export. Checked data-store, SQL, policy, validation and
 * parsing failures are all rethrown as ReportException.
 */
package com.belbeno.nexpose.report;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.policy.PolicyResultSummary;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.nexpose.policy.service.PolicyService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Exports a report.
 */
public abstract class BaseXCCDFReportExporter extends ReportExporter {

    @Override
    public void export(ILegacyReportCreationContext ctx) throws IOException, ReportException {  
        ReportConfig cfg = ctx.getReportConfig();
        ReportDataStoreManager dsm = ctx.getDataStoreManager();
        
        //Used to indicate which policy results will be included on the report
        PolicyID policyID = this.fromReportConfig(cfg);
        
        // A null ID means the "policy-listing" filter had no value or the repository found no
        // policy for that surrogate ID.
        if(policyID == null){
            throw new ReportException("Invalid policy ID. Unable to create report.");
        }
        
        // Only the first organization value is used; with no filter or no values, the scope stays
        // null and reaches the proxy as its orgName argument.
        Iterator<String> filter = cfg.getFilterData("policy-organization");
        String scopeOrgId = null;
        
        if(filter != null && filter.hasNext()){
            scopeOrgId = filter.next();
        }
        
        long start = System.currentTimeMillis();
        
        // Try-with-resources closes this silo-specific manager once export finishes, on failure as
        // well as on success.
        try (DataStoreManager dataStoreManager = DataStoreManager.getInstance(cfg.getID().getSiloID())) {
            IPolicyService policyService = new PolicyService(dataStoreManager);
            
            Map<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>> benchmarks = new HashMap<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>>();
            Map<PolicyBenchmark, Collection<PolicyResultSummary>> benchmarkResults = new HashMap<PolicyBenchmark, Collection<PolicyResultSummary>>();
            
            PolicyManager policyManager = PolicyManager.getInstance();
            //Resolve the latest replacement of the provided policy.
            PolicyID topLevelPolicyID = policyManager.getLatestReplacementPolicyID(policyID);
            // The benchmark is looked up through the replacement ID, so results are reported
            // against the latest revision of the policy rather than the one named in the filter.
            PolicyBenchmark benchmark = policyService.getPolicyBenchmark(topLevelPolicyID.getPolicyBenchmarkID(), true);
            
            // With no benchmark, both maps stay empty, but the subclass export below is still
            // called with them.
            if(benchmark != null){
                File benchmarkFile = policyService.getPolicyBenchmarkResourceFile(benchmark.getTypedID());
                Policy policy = benchmark.getPolicy(topLevelPolicyID);
                // Collecting into a HashSet drops summaries that compare equal, so the proxy sees
                // each result once.
                Collection<PolicyResultSummary> summaries = new HashSet<PolicyResultSummary>();
                summaries.addAll(dsm.getPolicyResults(policy));
                IXCCDFBenchmarkProxy<?, ?> benchmarkResult;
                // No value overrides are supplied, so null is passed as the override map.
                benchmarkResult = this.createXCCDFBenchmarkProxy(benchmark, summaries, scopeOrgId, ctx, benchmarkFile.toPath(), null);
                
                // A proxy that wraps nothing is treated the same as a missing proxy.
                if(benchmarkResult == null || benchmarkResult.getProxiedItem() == null){
                    throw new ReportException("Unable to create benchmark result data.");
                }
                
                benchmarks.put(benchmark, benchmarkResult);
                benchmarkResults.put(benchmark, summaries);
            }

            export(benchmarks, benchmarkResults, getOuputFile(ctx));
        } catch (DataStoreException | SQLException | PolicyServiceException | ValidatorException | XCCDFParsingException ex) {
            throw new ReportException("Error getting policy results.", ex);
        }     
        
        // The timing is logged only when the export succeeds, since every failure path above
        // throws first.
        LoggerConstants.DEFAULT_LOGGER.info("Created XCCDF results in: " + (System.currentTimeMillis() - start) + " ms");
    }
    
    /**
     * Gets the default output filename to use if one was not specified.
     * 
     * @return The default output filename.
     */
    protected abstract String getDefaultFilename();
    
    /**
     * Subclasses turn the benchmark, its result summaries, the optional organization scope and the
     * benchmark file path into a proxy; the caller above treats a null proxy, or a null proxied
     * item, as a failure.
     */
    protected abstract <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(PolicyBenchmark policyBenchmark,
            Collection<PolicyResultSummary> policyResultSummaries, String orgName, ILegacyReportCreationContext ctx,
            Path benchmarkFilePath, Map<String, Map<String, String>> valueOverrideMap) throws ValidatorException, XCCDFParsingException;

    /*
     * Exports the data.
     * @param benchmarks
     * @param policyResults The policy results per benchmark.
     * @param outputFile The file to output the cdf data to.
     * @throws IOException
     */
    protected abstract void export(Map<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>> benchmarks, Map<PolicyBenchmark, Collection<PolicyResultSummary>> policyResults, File outputFile) throws IOException, ReportException;

    /*
     * Converts the report config into a policy ID.
     */    
    protected PolicyID fromReportConfig(ReportConfig cfg) throws ReportException {
        if (cfg == null) {
            throw new IllegalArgumentException("Report config cannot be null.");
        }
        
        Iterator<String> filter = cfg.getFilterData("policy-listing");
        PolicyID pID = null;
        
        // Only the first listed policy is used; any further values are ignored.
        if (filter.hasNext()) {
            String surrID = filter.next();
            // The filter value must be the decimal form of a long surrogate ID.
            PolicySurrogateID policySurrID = new PolicySurrogateID(Long.parseLong(surrID));
            pID = NexsharedAvoidUsingMeBeanProvider.getPolicyRepository().getPolicyID(policySurrID);
        }
        
        return pID;
    }
}
