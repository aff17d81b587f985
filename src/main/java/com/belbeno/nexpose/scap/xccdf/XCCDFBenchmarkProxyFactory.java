package com.belbeno.nexpose.scap.xccdf;

import com.google.common.base.Strings;
import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.XCCDFComplexCheck12Proxy;
import com.belbeno.assessment.policy.scap.cce.CCESystemType;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFOverrideTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFProfileProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFTestResultProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFScoringModel;
import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFBenchmark114Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFOverrideType114Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFRuleResultType114Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v114.XCCDFTestResult114Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFBenchmark12Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFOverrideType12Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFRuleResultType12Proxy;
import com.belbeno.assessment.policy.scap.xccdf.v12.XCCDFTestResult12Proxy;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.jaxb.xccdf114.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf114.IdentType;
import com.belbeno.model.scap.jaxb.xccdf114.ObjectFactory;
import com.belbeno.model.scap.jaxb.xccdf114.Profile;
import com.belbeno.model.scap.jaxb.xccdf114.Rule;
import com.belbeno.model.scap.jaxb.xccdf114.Status;
import com.belbeno.model.scap.jaxb.xccdf114.TextType;
import com.belbeno.model.scap.jaxb.xccdf114.TextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf114.VersionType;
import com.belbeno.model.scap.jaxb.xccdf12.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf12.ComplexCheckType;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileRefineRuleType;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.policy.PolicyCheckResultSummary;
import com.belbeno.nexpose.policy.PolicyResultSummary;
import com.belbeno.nexpose.policy.PolicyRuleResultSummary;
import com.belbeno.nexpose.policy.PolicyXCCDFScore;
import com.belbeno.nexpose.report.AssetIPPolicyIDKey;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The XCCDFBenchmarkProxyFactory is responsible for instantiating XCCDFBenchmarkProxy objects.
 * The creation of the proxy will depend on the SCAP version used and whether or not the user wants
 * to access the XCCDFBenchmark object (if it exists and if it can be reconstructed) or not.
 */
public class XCCDFBenchmarkProxyFactory {
    private static final String SCAN_RUN_ON = "Scan Run on";
    private static final String SCAN_TITLE  = "Scan Title";
    
    /**
     * matches() requires the whole ID to fit: "xccdf_", a segment without underscores, the type
     * word, then at least one more character. "xccdf_a.b_benchmark_x" fits, while "b1" does not
     * and gets prefixed.
     */
    private static final String PATTERN_BENCHMARK_ID = "xccdf_[^_]+_benchmark_.+";
    private static final String PATTERN_TESTRESULT_ID = "xccdf_[^_]+_testresult_.+";
    private static final String PATTERN_RULE_ID = "xccdf_[^_]+_rule_.+";
    private static final String PATTERN_PROFILE_ID = "xccdf_[^_]+_profile_.+";

    /**
     * Fixed status written into every benchmark rebuilt from cached data, whatever the policies'
     * actual state.
     */
    private static final String ACCEPTED = "accepted";
    
    /**
     * Using the contents of the policy benchmark parameter, this method will instantiate either
     * a 1.2 or 1.1.4 XCCDF benchmark proxy as the implementing class of the IXCCDFBenchmarkProxy
     * interface.
     * 
     * @param benchmark
     *            the policy benchmark whose schema selects the XCCDF version
     * @return the new IXCCDFBenchmarkProxy
     * @throws ValidatorException
     *            if an error occurs while creating the new XCCDFBenchmarkProxy
     * @throws IllegalArgumentException
     *            if the PolicyBenchmark argument is null
     */

    public <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(PolicyBenchmark benchmark)
            throws ValidatorException {
        if (benchmark == null) {
            throw new IllegalArgumentException("The policy benchmark parameter cannot be null");
        }
        if (benchmark.getSchema().equals(SupportedSchema.XCCDF114)) {
            return (IXCCDFBenchmarkProxy) get114BenchmarkProxy(benchmark);
        } else if (benchmark.getSchema().equals(SupportedSchema.XCCDF120)) {
            return (IXCCDFBenchmarkProxy) get120BenchmarkProxy(benchmark);
        }
        // Only XCCDF114 and XCCDF120 are supported. Any other schema fails instead of returning a
        // proxy.
        throw new IllegalStateException("Unknown schema type: " + benchmark.getSchema());
    }
    
    /**
     * Using the contents of the policy benchmark parameter, this method will instantiate either
     * a 1.2 or 1.1.4 XCCDF benchmark proxy as the implementing class of the IXCCDFBenchmarkProxy
     * interface. If a source file is given, the factory will attempt to read it; if successful then
     * a benchmark proxy will be created from the source file, otherwise a new benchmark
     * will be built from the cached benchmark data.
     * 
     * @param benchmark
     *            the policy benchmark
     * @param prefer120
     *            whether a benchmark built from the cached data uses XCCDF 1.2 rather than 1.1.4
     * @param sourceFile
     *            the path to the original XCCDF benchmark file, may be null
     * @return the new IXCCDFBenchmarkProxy
     * @throws ValidatorException
     *            if an error occurs while creating the new XCCDFBenchmarkProxy
     * @throws IllegalArgumentException
     *            if the PolicyBenchmark argument is null
     */

    public <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(PolicyBenchmark benchmark, Boolean prefer120, Path sourceFile)
            throws ValidatorException {
        if (benchmark == null) {
            throw new IllegalArgumentException("The policy benchmark parameter cannot be null");
        }
        if (sourceFile != null) {
            IValidator validator = benchmark.getValidator();
            // The whole file is read into memory and always decoded as UTF-8. A parse or IO
            // failure is logged and falls through to the cached-data path below, while other
            // exceptions propagate.
            try (InputStream in = new ByteArrayInputStream(Files.readAllBytes(sourceFile))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    
                    /*
                     * If at this point we were able to unmarshall the source file, 
                     * then we can return a source file based benchmark proxy.
                     */
                    Object obj = validator.unmarshal(reader);
                    
                    switch (benchmark.getSchema()) {
                        case XCCDF114: {
                            return (IXCCDFBenchmarkProxy) new XCCDFBenchmark114Proxy((com.belbeno.model.scap.jaxb.xccdf114.Benchmark) obj);
                        }
                        case XCCDF120: {
                            return (IXCCDFBenchmarkProxy) new XCCDFBenchmark12Proxy((Benchmark) obj); 
                        }
                        // An unexpected schema leaves the switch without returning, closes the
                        // streams and falls back to the cached data.
                        default: {
                            LoggerConstants.DEFAULT_LOGGER.warn(
                                "Cannot parse benchmark file {} due to unexpected schema version {}, fall back to report generation using cached benchmark.", 
                                sourceFile, 
                                benchmark.getSchema());
                        }
                    }
                }
            } catch (ValidatorException | IOException e) {
                LoggerConstants.DEFAULT_LOGGER.warn(
                    "Cannot parse benchmark file {} due to parsing error, fall back to report generation using cached benchmark.",
                    sourceFile,
                    e);
            }
        }
        
        /*
         * No benchmark proxy could be created from a source file, so build one from the cached
         * benchmark data.
         */

        if (prefer120) {
            return (IXCCDFBenchmarkProxy) get120BenchmarkProxy(benchmark);
        } else {
            return (IXCCDFBenchmarkProxy) get114BenchmarkProxy(benchmark);
        }

    }

    /**
     * Creates the benchmark proxy like the three-argument variant, using XCCDF 1.2 when the
     * generateXCCDF120ReportFlag parameter of the report context is set, removes the hidden items
     * and adds a test result for each policy result summary.
     * 
     * @param resultNamesByPath
     *            consists of a mapping of the unique Source policy path and the unique ID to the result name defined at the
     *            policy level for that ID.
     */

    public <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(PolicyBenchmark benchmark,
                                                                       Collection<PolicyResultSummary> summaries, String organization, ILegacyReportCreationContext context, Path sourceFile,
                                                                       Map<String, Map<String, String>> resultNamesByPath) throws ValidatorException, XCCDFParsingException {
        if (benchmark == null) {
            throw new IllegalArgumentException("The policy benchmark parameter cannot be null");
        }
        if (summaries == null) {
            throw new IllegalArgumentException("The policy results cannot be null");
        }

        // The flag is optional but must be a Boolean when present. When it is absent, cached data
        // is rebuilt as XCCDF 1.1.4.
        Object obj = context.getParam("generateXCCDF120ReportFlag");
        boolean xccdf120ReportFlag = false;
        if (obj != null) {
            if (!(obj instanceof Boolean)) {
                throw new IllegalArgumentException("Unexpected value for parameter XCCDFXMLReportExporter.GENERATE_XCCDF120_REPORT_FLAG.");
            }
            xccdf120ReportFlag = (Boolean) obj;
        }


        // Hidden items are removed before any test result is built, and each summary's test result
        // is added in the order of the collection.
        IXCCDFBenchmarkProxy benchmarkProxy = createXCCDFBenchmarkProxy(benchmark, xccdf120ReportFlag, sourceFile);
        removeHiddenItems(benchmarkProxy);
        
        // add the test results to the benchmark proxy

        for (PolicyResultSummary summary : summaries) {
            // Every summary must name a policy of this benchmark. One unknown policy ID aborts the
            // whole proxy with IllegalStateException.
            Policy policy = benchmark.getPolicy(summary.getPolicyID());
            if (policy == null) {
                throw new IllegalStateException("The policy result refers to a policy ID " + summary.getPolicyID()
                        + " that does not exist in benchmark");
            }
            // The test result uses the schema of the proxy, not of the benchmark. When the proxy
            // was built from cached data, the report flag decides, so a 1.1.4 benchmark can
            // produce 1.2 results.
            benchmarkProxy.addTestResultProxy(createXCCDFTestResultProxy(benchmarkProxy, policy, summary, summary.getNodeID(),
                  organization, benchmarkProxy.getSchema(), context, resultNamesByPath));
        }
        
        return benchmarkProxy;
    }
    
    
    /*
     * Creates a new XCCDFTestResultProxy based on the PolicyResultSummary and the SupportedSchema
     */
    
    private IXCCDFTestResultProxy<?> createXCCDFTestResultProxy(IXCCDFBenchmarkProxy<?, ?> benchmarkProxy, Policy policy, PolicyResultSummary summary,
                                                                NodeID nodeID, String organization, SupportedSchema schema, ILegacyReportCreationContext context,
                                                                Map<String, Map<String, String>> resultNamesByPath) throws XCCDFParsingException {

        // resultNamesByPath and context must be non-null, because both are dereferenced without
        // checks. The concrete proxy class follows the schema, which the 1.2 casts below rely on.
        PolicyID policyID = summary.getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();
        IXCCDFTestResultProxy<?> testResultProxy = createXCCDFTestResultProxy(schema);

        // Add identifiers; be mindful that the 1.1.4 and 1.2 schema are quite different

        testResultProxy.setTargetBenchmark(policyBenchmarkID.getID());
        testResultProxy.setTestResultTitle(SCAN_TITLE);
        testResultProxy.setTestResultRemark(SCAN_RUN_ON + " " + summary.getScanStartTime());
        testResultProxy.setTestResultOrganization(organization);

        // The default profile ID is not set as the test result profile

        if (!("xccdf_default_profile_0".equals(policyID.getID()))) {
            testResultProxy.setTestResultProfile(policyID.getID());
        }

        // add times

        testResultProxy.setStartTime(summary.getScanStartTime());
        testResultProxy.setStopTime(summary.getScanStopTime());

        if (schema.equals(SupportedSchema.XCCDF120)) {
            // A 1.2 ID not already in test-result form is prefixed, so policy ID "p1" becomes
            // "xccdf_test.policy_testresult_p1".
            testResultProxy.setTestResultID(createXCCDF120PolicyTestResultID(policyID.getID(), nodeID.getID().toString()));
            // Add the policy's values as profile set values
            List pvTypes = policy.getAllPolicyValues();
            ((XCCDFTestResult12Proxy) testResultProxy).addProfileSetValue(pvTypes);
        } else if (schema.equals(SupportedSchema.XCCDF114)) {
            // The 1.1.4 ID is "_", the node's string form, "_", then the policy ID. With node "N"
            // and policy "p1" this gives "_N_p1".
            testResultProxy.setTestResultID("_" + nodeID.toString() + "_" + policyID.getID());
        }

        // Add a test system using CPE URI

        OEMConfig oemConfig = context.getOEMConfig();
        if (oemConfig != null) {
            // Vendor and product IDs are lower-cased into a CPE URI, so "Vendor" and "Tool" give
            // "cpe:/a:vendor:tool". Both must be non-null when an OEM config is present.
            testResultProxy.setTestSystem("cpe:/a:" + oemConfig.getVendorID().toLowerCase() + ":" + oemConfig.getProductID().toLowerCase());
        }

        // set identity

        testResultProxy.setTestResultIdentity(context.getReportConfig().getOwnerLogin());
        
        /*
         * Create a mapping for rule IDs and the policy checks that are a part of those rules.  
         */

        Map<String, IXCCDFCheckProxy> complexChecks = new HashMap<>();
        // Maps each rule ID to a list of check-ID sets. A rule whose checks have no result-name
        // mapping keeps its own check IDs as one set. A mapped source yields one single-element
        // set per mapped name.
        Map<String, List<Set<PolicyCheckID>>> ruleToCheckMapping = new HashMap<>();
        for (PolicyRule rule : policy.getAllPolicyRules()) {
            for (PolicyCheckID policyCheckID : rule.getPolicyCheckIDs()) {

                /*
                 * If there exists a result name mapping for the policy source path, then each ID in
                 * that mapping becomes a policy check of the rule.
                 */

                List<Set<PolicyCheckID>> policyCheckIDSets = new ArrayList<>();

                if (resultNamesByPath.containsKey(policyCheckID.getPolicySource().getFullPath())) {
                    PolicySource source = policyCheckID.getPolicySource();
                    Map<String, String> results = resultNamesByPath.get(source.getFullPath());
                    for (String checkID : results.keySet()) {

                        // Build the check ID from the source path and the mapped ID

                        PolicyCheckID suffixed = new PolicyCheckID(source, source + "/" + checkID, policy.getSiloID());
                        Set<PolicyCheckID> policyCheckIDSet = new HashSet<>(1);
                        policyCheckIDSet.add(suffixed);
                        policyCheckIDSets.add(policyCheckIDSet);
                    }
                } else {
                    policyCheckIDSets.add(rule.getPolicyCheckIDs());
                }
                ruleToCheckMapping.put(rule.getID(), policyCheckIDSets);
            }
            
            /*
             * Look up the rule and keep its complex check if it is an XCCDF 1.2 complex check.
             */
            
            IXCCDFItemProxy itemProxy = benchmarkProxy.getItemProxy(rule.getID());
            if (itemProxy != null && itemProxy instanceof IXCCDFRuleItemProxy) {
                Object complexCheck = ((IXCCDFRuleItemProxy) itemProxy).getComplexCheck();
                if (complexCheck != null && complexCheck instanceof ComplexCheckType) {
                    XCCDFComplexCheck12Proxy complexCheckProxy = new XCCDFComplexCheck12Proxy((ComplexCheckType) complexCheck);
                    complexChecks.put(rule.getID(), complexCheckProxy);
                }
            }
        }

        // add proxies for rule result

        Map<String, String> assetIPToARFAssetIDMap = (Map<String, String>) context.getParam("assetIPToARFAssetIDMap");
        Map<AssetIPPolicyIDKey, String> assetIPPolicyIDOVALReportIDMap = (Map<AssetIPPolicyIDKey, String>) context.getParam("assetIPPolicyIDOVALReportIDMap");
        Set<String> addedTargetNames = new HashSet<String>();
        Set<String> addedMacAddresses = new HashSet<String>();
        List<PolicyRuleResultSummary> ruleResults = summary.getPolicyRuleResults();
        if (ruleResults != null) {
            for (PolicyRuleResultSummary ruleResult : ruleResults) {
                String targetIPAddress = null;
                for (PolicyCheckResultSummary checkResult : ruleResult.getPolicyCheckResults()) {
                    String targetName = checkResult.getHostname();
                    targetIPAddress = checkResult.getIPAddress();
                    String macAddress = checkResult.getMacAddress();

                    // use the IP address as the target name if there is no host name

                    if ((targetName == null) || targetName.isEmpty()) {
                        targetName = targetIPAddress;
                    }

                    // Each target name is added only once, together with its IP address

                    if (!addedTargetNames.contains(targetName)) {
                        testResultProxy.addTarget(targetName);
                        addedTargetNames.add(targetName);

                        if ((targetIPAddress != null) && !targetIPAddress.isEmpty()) {
                            testResultProxy.addIPAddress(targetIPAddress);

                            // For SCAP 1.2, add the target IDREF, for this we use the ARF IDREF for the IP address

                            if (schema.equals(SupportedSchema.XCCDF120) && (assetIPToARFAssetIDMap != null)) {
                                ((XCCDFTestResult12Proxy) testResultProxy).addTargetIDRef(assetIPToARFAssetIDMap.get(targetIPAddress));
                            }
                        }
                    }

                    // each MAC address is added only once

                    if ((macAddress != null) && !macAddress.isEmpty() && !addedMacAddresses.contains(macAddress)) {
                        testResultProxy.addMacAddress(macAddress);
                        addedMacAddresses.add(macAddress);
                    }
                }

                // If the rule maps to policy checks, add a rule result for each check (or a single one
                // if the rule has a complex check). Otherwise add a single rule result without a check.

                List<Set<PolicyCheckID>> checkIDs = ruleToCheckMapping.get(ruleResult.getPolicyRuleID().getID());
                // No entry means the rule is not among the policy's rules that have checks, so the
                // result is added without a check.
                if ((checkIDs != null) && !checkIDs.isEmpty()) {

                    // Rules that have complex checks get one rule result, not one rule result per check.
                    
                    if (complexChecks.containsKey(ruleResult.getPolicyRuleID().getID())) {
                        testResultProxy.addRuleResultTypeProxy(createRuleResultTypeProxy(benchmarkProxy, ruleResult, schema, targetIPAddress, policyID,
                              assetIPPolicyIDOVALReportIDMap, null, ruleResult.getXCCDFResultName(), complexChecks));
                    } else {
                        for (Set<PolicyCheckID> checkIDSet : checkIDs) {
                            for (PolicyCheckID checkID : checkIDSet) {

                                String resultName = null;

                                String sourcePath = checkID.getPolicySource().getFullPath();
                                // When the check's source path has a result-name mapping, the name
                                // comes from that mapping, and it is null if the check ID has no
                                // entry. Otherwise the rule's own result name is used.
                                if (resultNamesByPath.containsKey(sourcePath)) {
                                    Map<String, String> resultsByCheckName = resultNamesByPath.get(sourcePath);
                                    resultName = resultsByCheckName.get(checkID.getID());
                                } else {
                                    resultName = ruleResult.getXCCDFResultName();
                                }

                                testResultProxy.addRuleResultTypeProxy(createRuleResultTypeProxy(benchmarkProxy, ruleResult, schema, targetIPAddress, policyID,
                                      assetIPPolicyIDOVALReportIDMap, checkID, resultName, complexChecks));
                            }
                        }
                    }
                } else {
                    testResultProxy.addRuleResultTypeProxy(createRuleResultTypeProxy(benchmarkProxy, ruleResult, schema, targetIPAddress, policyID,
                          assetIPPolicyIDOVALReportIDMap, null, ruleResult.getXCCDFResultName(), complexChecks));
                }
            }
        }

        // Add a score for each scoring model enabled in the benchmark. If no model is enabled,
        // the default scoring model is used.

        String profileID = policyID.getID();
        // Profiles in a 1.2 benchmark built from cached data carry the prefixed ID, so the same
        // transformation is applied here for the lookup to find them.
        if (benchmarkProxy.getSchema().equals(SupportedSchema.XCCDF120)) {
            profileID = createXCCDF120PolicyProfileID(profileID);
        }
        
        /*
         * Scores are only added when the benchmark proxy has the profile of the policy.
         */
        
        if (benchmarkProxy.getProfile(profileID) != null) {
            PolicyXCCDFScore score = new PolicyXCCDFScore(policy, summary);
            boolean addedScore = false;
            
            // Every enabled scoring model adds its own score, so several scores can appear. The
            // default model is used as a fallback when none is enabled.
            if (benchmarkProxy.isScoringModelEnabled(XCCDFScoringModel.DEFAULT.getModelURI())) {
                testResultProxy.addScore(XCCDFScoringModel.DEFAULT, score.getXCCDFDefaultScore(), null); 
                addedScore = true;
            }

            if (benchmarkProxy.isScoringModelEnabled(XCCDFScoringModel.FLAT.getModelURI())) {
                testResultProxy.addScore(XCCDFScoringModel.FLAT, score.getXCCDFFlatScore(), score.getXCCDFMaxFlatScore());
                addedScore = true;
            }

            if (benchmarkProxy.isScoringModelEnabled(XCCDFScoringModel.FLAT_UNWEIGHTED.getModelURI())) {
                testResultProxy.addScore(XCCDFScoringModel.FLAT_UNWEIGHTED, score.getXCCDFFlatUnweightedScore(), score.getXCCDFMaxFlatUnweightedScore());
                addedScore = true;
            }

            if (benchmarkProxy.isScoringModelEnabled(XCCDFScoringModel.ABSOLUTE.getModelURI())) {
                testResultProxy.addScore(XCCDFScoringModel.ABSOLUTE, score.getXCCDFAbsoluteScore(), null);
                addedScore = true;
            }
            
            if (!addedScore) {
                testResultProxy.addScore(XCCDFScoringModel.DEFAULT, score.getXCCDFDefaultScore(), null);
            }
        }
        return testResultProxy;
    }
    
    /**
     * Builds one rule result for a rule and, optionally, a single policy check. policyCheck is
     * null for complex-check rules and for rules without mapped checks. xccdfResult becomes the
     * result status as given, and may be null.
     */
    IXCCDFRuleResultTypeProxy<?> createRuleResultTypeProxy(IXCCDFBenchmarkProxy<?, ?> benchmarkProxy, PolicyRuleResultSummary summary, SupportedSchema schema, String defaultTargetAddress,
                                 PolicyID policyID, Map<AssetIPPolicyIDKey, String> assetIDPolicyIDOVALReportIDMap, PolicyCheckID policyCheck, String xccdfResult, Map<String, IXCCDFCheckProxy> complexChecks) throws XCCDFParsingException {

        PolicyRuleID policyRuleID = summary.getPolicyRuleID();
        IXCCDFRuleResultTypeProxy<?> ruleResultProxy = createRuleResultTypeProxy(schema);

        String ruleID = policyRuleID.getID();
        // Only the ID written into the result is prefixed for 1.2. All benchmark lookups in this
        // method use the raw rule ID.
        if (schema.equals(SupportedSchema.XCCDF120)) {
            ruleID = createXCCDF120PolicyRuleID(ruleID);
        }
        
        // do we add OVAL reference data?

        if ((assetIDPolicyIDOVALReportIDMap != null) && (defaultTargetAddress != null)) {

            /*
             * In the case that we did not get any rule information from the profile, we want
             * to at least attempt to use the rule information as defined in the benchmark.
             */

            boolean retrievedProfileRuleInformation = false;
            String selector = null;
            
            // The profile is looked up by the raw policy ID, and refine-rules are matched against
            // the raw rule ID, not the 1.2-prefixed one. The first matching refine-rule supplies
            // severity, weight, role and selector, and the rule's own values are then ignored.
            IXCCDFProfileProxy profileProxy = benchmarkProxy.getProfile(policyID.getID());
            if (profileProxy != null) {
                List<Object> objects = profileProxy.getSelectsAndSetValuesAndRefineValues();
                for (Object obj : objects) {
                    if (obj instanceof ProfileRefineRuleType) {
                        ProfileRefineRuleType refineRule = (ProfileRefineRuleType) obj;
                        if (refineRule.getIdref().equals(policyRuleID.getID())) {
                            ruleResultProxy.setRuleSeverity(refineRule.getSeverity());
                            ruleResultProxy.setRuleWeight(refineRule.getWeight());
                            ruleResultProxy.setRuleRole(refineRule.getRole());
                            selector = refineRule.getSelector();
                            retrievedProfileRuleInformation = true;
                            break;
                        }
                    } else if (obj instanceof com.belbeno.model.scap.jaxb.xccdf114.ProfileRefineRuleType) {
                        com.belbeno.model.scap.jaxb.xccdf114.ProfileRefineRuleType refineRule = (com.belbeno.model.scap.jaxb.xccdf114.ProfileRefineRuleType) obj;
                        if (refineRule.getIdref().equals(policyRuleID.getID())) {
                            ruleResultProxy.setRuleSeverity(refineRule.getSeverity());
                            ruleResultProxy.setRuleWeight(refineRule.getWeight());
                            ruleResultProxy.setRuleRole(refineRule.getRole());
                            selector = refineRule.getSelector();
                            retrievedProfileRuleInformation = true;
                            break;
                        }
                    }
                }
            }

            // Falls back to the rule's own role, weight and severity only when no refine-rule
            // matched. A missing or non-rule item leaves them unset.
            if (!retrievedProfileRuleInformation) {
                IXCCDFItemProxy ruleProxy = benchmarkProxy.getItemProxy(policyRuleID.getID());
                if (ruleProxy instanceof IXCCDFRuleItemProxy) {
                    ruleResultProxy.setRuleRole(((IXCCDFRuleItemProxy) ruleProxy).getRole());
                    ruleResultProxy.setRuleWeight(((IXCCDFRuleItemProxy) ruleProxy).getWeight());
                    ruleResultProxy.setRuleSeverity(((IXCCDFRuleItemProxy) ruleProxy).getSeverity());
                }
            }

            // based on the target, retrieve the OVAL results ID

            String id = assetIDPolicyIDOVALReportIDMap.get(new AssetIPPolicyIDKey(defaultTargetAddress, policyID.toString()));
            if (id == null) {
                LoggerConstants.DEFAULT_LOGGER.warn("No ARF report ID found for asset with IP address {} and for policy {}", defaultTargetAddress, policyID);
            } else {

                // A complex check replaces all single checks, so a rule listed in complexChecks
                // gets exactly one complex-check element and no check element.
                if ((complexChecks != null) && (complexChecks.containsKey(policyRuleID.getID()))) {
                    /*
                     * There can only be one complex check <complex-check> element per rule result
                     */

                    IXCCDFCheckProxy check = complexChecks.get(policyRuleID.getID());
                    ruleResultProxy.addComplexCheck("http://oval.mitre.org/XMLSchema/oval-definitions-5", id, check);

                } else if (policyCheck != null) {
                    // A rule result of type NOT_APPLICABLE gets no check element. Its rule ID and
                    // result status are still set below.
                    if (summary.getPolicyResultType() != PolicyResultType.NOT_APPLICABLE) {

                        // Only add a <check> element for a policy check, and only if the check result
                        // is not NOT_APPLICABLE.

                        Boolean negate = null;

                        // Convert the check ID to an OVAL definition ID: a leading "oval-" becomes "oval:"
                        // and "-def-" becomes ":def:"

                        String href = policyCheck.getID().replaceFirst("^(oval\\-)", "oval:").replaceFirst("\\-def\\-", ":def:");
                        IXCCDFItemProxy itemProxy = benchmarkProxy.getItemProxy(policyRuleID.getID());

                        // Find the first check of the rule that refers to this definition and whose selector
                        // matches; its selector and negate flag are used for the <check> element.

                        boolean selectorMatch = false;
                        if ((itemProxy != null) && (itemProxy instanceof IXCCDFRuleItemProxy)) {
                            for (IXCCDFCheckProxy checkProxy : ((IXCCDFRuleItemProxy) itemProxy).getCheckProxies()) {

                                // The first check proxy with a matching reference and selector
                                // wins. The inner break only leaves the reference loop, so this
                                // flag is what stops the outer loop.
                                if (selectorMatch) {
                                    break;
                                }

                                for (Pair<String, String> checkNameAndRef : checkProxy.getCheckContentReferences()) {
                                    String ref = checkNameAndRef.getB();
                                    if ((ref != null) && ref.equals(href)) {

                                        // if there was a selector that we used, then either check has no selector
                                        // or the selector is the same as the one we used for the given content ref
                                        // otherwise, we skip that check

                                        if (selector == null) {
                                            selectorMatch = Strings.isNullOrEmpty(checkProxy.getSelector());
                                        } else {
                                            selectorMatch = selector.equals(checkProxy.getSelector());
                                        }

                                        if (selectorMatch) {
                                            // Adopts the check's own selector when it has one. If
                                            // the profile gave a selector, this is the same value.
                                            if (!Strings.isNullOrEmpty(checkProxy.getSelector())) {
                                                selector = checkProxy.getSelector();
                                            }
                                            // negate is left null unless the matching check
                                            // negates, so a non-negated check never passes an
                                            // explicit false.
                                            if (checkProxy.getNegate()) {
                                                negate = checkProxy.getNegate();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // The check element is added even when no check proxy of the rule matched.
                        // It then carries the profile selector (or null) and a null negate.
                        ruleResultProxy.addCheck("http://oval.mitre.org/XMLSchema/oval-definitions-5", id, href, negate, selector);
                    }
                }
            }
        }

        ruleResultProxy.setRuleID(ruleID);
        ruleResultProxy.setResultStatus(xccdfResult);

        // add override proxy if an override applies
        BasePolicyOverride latestOverride = summary.getLatestOverride();
        // Only the latest override is recorded, with its old and new result, author, remark and
        // time.
        if (latestOverride != null) {
            IXCCDFOverrideTypeProxy<?> overrideTypeProxy = createOverrideTypeProxy(schema);
            overrideTypeProxy.setAuthority(latestOverride.getSubmittedUser().getUserName());
            overrideTypeProxy.setNewResult(latestOverride.getNewResultType().getName());
            overrideTypeProxy.setOldResult(latestOverride.getOldResultType().getName());
            overrideTypeProxy.setRemark(latestOverride.getRemark());
            overrideTypeProxy.setTime(latestOverride.getSubmittedDate());
            ruleResultProxy.addOverrideTypeProxy(overrideTypeProxy);
        }

        // add rule proxy if a matching rule exists in the benchmark
        IXCCDFItemProxy itemProxy = benchmarkProxy.getItemProxy(policyRuleID.getID());
        // The cast depends on items of type "Rule" implementing IXCCDFRuleItemProxy. Groups and
        // other items get no metadata.
        if ((itemProxy != null) && ("Rule".equals(itemProxy.getType()))) {
          ruleResultProxy.setMetaData((IXCCDFRuleItemProxy) itemProxy);
        }
        
        return ruleResultProxy;
    }
  
    /*
     * Some Check elements may be marked as hidden and need to be removed. Handle both Items which are
     * directly placed in the benchmark and those that are nested inside Group elements. Since the
     * location and type of the Item is unknown the proxy should know where to find the items and
     * provide a way to remove them.
     */
    private void removeHiddenItems(IXCCDFBenchmarkProxy<?, ?> benchmarkProxy) throws XCCDFParsingException {
        // Hidden items inside a group are removed from that group, and top-level ones from the
        // benchmark. A failed removal is only logged at debug level and leaves the item in place.
        for (IXCCDFItemProxy item : benchmarkProxy.getItemProxies()) {
            if (item.isHidden()) {
                if (item.getParent() != null) {
                    IXCCDFGroupItemProxy group = item.getParent();
                    if (!group.removeItem(item)) {
                        LoggerConstants.DEFAULT_LOGGER.debug("The item {} was not successfully removed from the group {}.",
                                                             item.getItemID(),
                                                             group.getItemID());
                    }
                } else {
                    if (!benchmarkProxy.removeItem(item)) {
                        LoggerConstants.DEFAULT_LOGGER.debug("The item {} was not successfully removed from the benchmark {}",
                                                             item.getItemID(),
                                                             benchmarkProxy.getBenchmarkID());
                    }
                }
            }
        }
    }
    
    private IXCCDFTestResultProxy<?> createXCCDFTestResultProxy(SupportedSchema schema) {
        IXCCDFTestResultProxy<?> proxy = null;
        if (schema.equals(SupportedSchema.XCCDF114)) {
            proxy = new XCCDFTestResult114Proxy();
        } else if (schema.equals(SupportedSchema.XCCDF120)) {
            proxy = new XCCDFTestResult12Proxy();
        } else {
            throw new IllegalStateException("Unknown schema type: " + schema);
        }
        return proxy;
    }
    
    private IXCCDFRuleResultTypeProxy<?> createRuleResultTypeProxy(SupportedSchema schema) {
        IXCCDFRuleResultTypeProxy<?> proxy = null;
        if (schema.equals(SupportedSchema.XCCDF114)) {
            proxy = new XCCDFRuleResultType114Proxy();
        } else if (schema.equals(SupportedSchema.XCCDF120)) {
            proxy = new XCCDFRuleResultType12Proxy();
        } else {
            throw new IllegalStateException("Unknown schema type: " + schema);
        }
        return proxy;
    }

    /**
     * Creates a new XCCDF 1.1.4 benchmark proxy from the cached results. This method creates a proxy
     * which has the same rules and ruleIDs as PolicyBenchmark. This method could be used to create a
     * completely new XCCDF benchmark file from the cached results if one was not available
     * 
     * @param <T>
     *            the type of the delegate to the implementing class
     * @param benchmark
     *            the policy benchmark holding the cached policies and rules
     * @return a new IXCCDFBenchmarkProxy
     * @throws ValidatorException
     */
    
    private <T> XCCDFBenchmark114Proxy get114BenchmarkProxy(PolicyBenchmark benchmark) throws ValidatorException {
        
        // The rebuilt benchmark has one profile per policy, carrying only title and description.
        // Rules sit at top level with no groups.
        ObjectFactory factory = new ObjectFactory();
        com.belbeno.model.scap.jaxb.xccdf114.Benchmark retVal = factory.createBenchmark();
        Status status = factory.createStatus();
        VersionType version = factory.createVersionType();
        
        // Set the benchmark ID
        
        retVal.setMBenchmarkID(benchmark.getID());
        
        // Set a fictional status as the guess would be that the benchmark is accepted
        
        status.setValue(ACCEPTED);
        retVal.getStatuses().add(status);

        // Set the version
        
        version.setValue(benchmark.getVersion());
        retVal.setVersion(version);
        
        // Add a description body
        
        HtmlTextWithSubType description = factory.createHtmlTextWithSubType();
        description.getContent().add(benchmark.getTitle());
        retVal.getDescriptions().add(description);
        
        // Set the benchmark title
        
        TextType title = factory.createTextType();
        title.setValue(benchmark.getTitle());
        retVal.getTitles().add(title);
        
        // Add a profile for each policy and a rule for each distinct policy rule
        
        Set<String> ruleIDEntries = new HashSet<String>();
        List<Object> groupsAndRules = retVal.getGroupsAndRules();
        for (Policy policy : benchmark.getPolicies()) {
            
            PolicyID policyID = policy.getTypedID();
            
            // Create a Profile element and add the ID
            
            Profile profile = factory.createProfile();
            profile.setMProfileTypeID(policyID.getID());
            
            // Add a title and description
            
            TextWithSubType titleWithSubtype = factory.createTextWithSubType();
            titleWithSubtype.getContent().add(policy.getTitle());
            profile.getTitles().add(titleWithSubtype);
            
            HtmlTextWithSubType descriptionWithSubType = factory.createHtmlTextWithSubType();
            descriptionWithSubType.getContent().add(policy.getDescription());
            profile.getDescriptions().add(descriptionWithSubType);
            
            // Add the profile
            
            retVal.getProfiles().add(profile);
            
            // For each rule defined in the policy, add a new rule element unless its ID was already added
            
            for (PolicyRule policyRule : policy.getAllPolicyRules()) {
                // Rule IDs are deduplicated across all policies, so a rule shared by several
                // policies appears once, with the title, description and CCE idents of its first
                // occurrence.
                if (!ruleIDEntries.contains(policyRule.getID())) {
                    
                    Rule rule = factory.createRule();
                    rule.setMItemTypeID(policyRule.getID());
                    
                    HtmlTextWithSubType ruleDescription = factory.createHtmlTextWithSubType();
                    ruleDescription.getContent().add(policyRule.getDescription());
                    rule.getDescriptions().add(ruleDescription);
                    
                    TextWithSubType ruleTitle = factory.createTextWithSubType();
                    ruleTitle.getContent().add(policyRule.getTitle());
                    rule.getTitles().add(ruleTitle);
                    
                    List<IdentType> idents = rule.getIdents();
                    for (String cceItemNames : policyRule.getCCEItemNames()) {
                        IdentType ruleIdent = new IdentType();
                        ruleIdent.setValue(cceItemNames);
                        // Every CCE item name becomes an ident tagged with the CCE 5 system URI.
                        ruleIdent.setSystem(CCESystemType.CCE_5.getSystemURI());
                        idents.add(ruleIdent);
                    }

                    groupsAndRules.add(rule);
                    ruleIDEntries.add(policyRule.getID());
                }
            }
        }
        return new XCCDFBenchmark114Proxy(retVal);
    }
    
    /**
     * Creates a new XCCDF 1.2 benchmark proxy from the cached results. This method creates a proxy
     * which has the same rules and ruleIDs as PolicyBenchmark. This method could be used to create a
     * completely new XCCDF benchmark file from the cached results if one was not available
     * 
     * @param <T>
     *            the type of the delegate to the implementing class
     * @param benchmark
     *            the policy benchmark holding the cached policies and rules
     * @return a new IXCCDFBenchmarkProxy
     * @throws ValidatorException
     */

    private <T> XCCDFBenchmark12Proxy get120BenchmarkProxy(PolicyBenchmark benchmark) throws ValidatorException {

        com.belbeno.model.scap.jaxb.xccdf12.ObjectFactory factory = new com.belbeno.model.scap.jaxb.xccdf12.ObjectFactory();
        com.belbeno.model.scap.jaxb.xccdf12.Benchmark retVal = factory.createBenchmark();
        com.belbeno.model.scap.jaxb.xccdf12.Status status = factory.createStatus();
        com.belbeno.model.scap.jaxb.xccdf12.VersionType version = factory.createVersionType();

        // Set the benchmark ID; regex constraint may not be met so we will have to create a proper value
        
        retVal.setMBenchmarkID(createXCCDF120PolicyBenchmarkID(benchmark.getID()));
        
        // Set a fictional status
        
        status.setValue(ACCEPTED);
        retVal.getStatuses().add(status);

        // Set the version
        
        version.setValue(benchmark.getVersion());
        retVal.setVersion(version);
        
        // Add a description body
        
        com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType description = factory.createHtmlTextWithSubType();
        description.getContent().add(benchmark.getTitle());
        retVal.getDescriptions().add(description);
        
        // Set the benchmark title
        
        com.belbeno.model.scap.jaxb.xccdf12.TextType title = factory.createTextType();
        title.setValue(benchmark.getTitle());
        retVal.getTitles().add(title);
        
        // Add a profile for each policy and a rule for each distinct policy rule
        
        Set<String> ruleIDEntries = new HashSet<String>();
        List<Object> groupsAndRules = retVal.getGroupsAndRules();
        for (Policy policy : benchmark.getPolicies()) {
            
            PolicyID policyID = policy.getTypedID();
            
            // Create a Profile element and add the ID
            
            com.belbeno.model.scap.jaxb.xccdf12.Profile profile = factory.createProfile();
            // The profile ID is prefixed when needed so the 1.2 XSD accepts it. Test results look
            // profiles up with the same transformation.
            profile.setMProfileTypeID(createXCCDF120PolicyProfileID(policyID.getID()));
            
            // Add a title and description
            
            com.belbeno.model.scap.jaxb.xccdf12.TextWithSubType titleWithSubtype = factory.createTextWithSubType();
            titleWithSubtype.getContent().add(policy.getTitle());
            profile.getTitles().add(titleWithSubtype);
            
            com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType descriptionWithSubType = factory.createHtmlTextWithSubType();
            descriptionWithSubType.getContent().add(policy.getDescription());
            profile.getDescriptions().add(descriptionWithSubType);
            
            // Add the profile
            
            retVal.getProfiles().add(profile);
            
            // For each rule defined in the policy, add a new rule element unless its ID was already added
            
            for (PolicyRule policyRule : policy.getAllPolicyRules()) {
                // Deduplication uses the raw rule ID, before the 1.2 prefix is applied to the
                // element ID.
                if (!ruleIDEntries.contains(policyRule.getID())) {
                    
                    com.belbeno.model.scap.jaxb.xccdf12.Rule rule = factory.createRule();
                    rule.setMRuleTypeID(createXCCDF120PolicyRuleID(policyRule.getID()));
                    
                    com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType ruleDescription = factory.createHtmlTextWithSubType();
                    ruleDescription.getContent().add(policyRule.getDescription());
                    rule.getDescriptions().add(ruleDescription);
                    
                    com.belbeno.model.scap.jaxb.xccdf12.TextWithSubType ruleTitle = factory.createTextWithSubType();
                    ruleTitle.getContent().add(policyRule.getTitle());
                    rule.getTitles().add(ruleTitle);
                    
                    List<com.belbeno.model.scap.jaxb.xccdf12.IdentType> idents = rule.getIdents();
                    for (String cceItemNames : policyRule.getCCEItemNames()) {
                        com.belbeno.model.scap.jaxb.xccdf12.IdentType ruleIdent = new com.belbeno.model.scap.jaxb.xccdf12.IdentType();
                        ruleIdent.setValue(cceItemNames);
                        ruleIdent.setSystem(CCESystemType.CCE_5.getSystemURI());
                        idents.add(ruleIdent);
                    }

                    groupsAndRules.add(rule);
                    ruleIDEntries.add(policyRule.getID());
                }
            }
        }
        return new XCCDFBenchmark12Proxy(retVal);
    }
    
    private IXCCDFOverrideTypeProxy<?> createOverrideTypeProxy(SupportedSchema schema) {
        IXCCDFOverrideTypeProxy<?> proxy = null;
        if (schema.equals(SupportedSchema.XCCDF114)) {
            proxy = new XCCDFOverrideType114Proxy();
        } else if (schema.equals(SupportedSchema.XCCDF120)) {
            proxy = new XCCDFOverrideType12Proxy();
        }
        if (proxy == null) {
            throw new IllegalStateException("Unknown schema type: " + schema);
        }
        return proxy;
    }

    
    /*
     * Using the policy ID, this method will create an ID that will be accepted by the XCCDF 1.2 XSD
     */

    private String createXCCDF120PolicyTestResultID(String id, String nodeID) {
        // Returns IDs already in test-result form unchanged. Otherwise
        // "xccdf_test.policy_testresult_" is prepended, so "p1" becomes
        // "xccdf_test.policy_testresult_p1".
        if (!id.matches(PATTERN_TESTRESULT_ID)) {
           id = "xccdf_test.policy" + "_testresult_" + id;
        }
        return id;
    }
    
    /*
     * Using the policy ID, this method will create a profile ID that will be accepted by the XCCDF 1.2 XSD
     */

    private String createXCCDF120PolicyProfileID(String id) {
        
        // "p1" becomes "xccdf_test.policy_profile_p1", while an ID already matching the profile
        // pattern is kept as it is.
        if (!id.matches(PATTERN_PROFILE_ID)) {
            id = "xccdf_test.policy" + "_profile_" + id;
         }
        
        return id;
    }
    
    /*
     * Using the policy rule ID, this method will create an ID that will be accepted by the XCCDF 1.2 XSD
     */

    private String createXCCDF120PolicyRuleID(String id) {

        // "r1" becomes "xccdf_test.policy_rule_r1", while an ID already matching the rule pattern
        // is kept as it is.
        if (!id.matches(PATTERN_RULE_ID)) {
            id = "xccdf_test.policy" + "_rule_" + id;
        }

        return id;
    }
    
    /*
     * Using the policy ID, this method will create an ID that will be accepted by the XCCDF 1.2 XSD
     */

    private String createXCCDF120PolicyBenchmarkID(String id) {
        // "b1" becomes "xccdf_test.policy_benchmark_b1", while an ID already matching the
        // benchmark pattern is kept as it is.
        if (!id.matches(PATTERN_BENCHMARK_ID)) {
            id = "xccdf_test.policy" + "_benchmark_" + id;
         }
        return id;
    }
}
