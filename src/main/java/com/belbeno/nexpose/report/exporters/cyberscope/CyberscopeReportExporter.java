/*
 * Builds a Cyberscope XML asset report from the assets in a report's scope and writes it to a
 * character stream through JAXB. export(context) opens a UTF-8 file, stores the context and the
 * policy manager, and calls export(Writer); that method loads the report node IDs and marshals the
 * tree made by buildReport. The payload holds three data points, and their order matters. The
 * configuration data point walks every policy and fills m_patchPolicyCheckResults as a side
 * effect. The vulnerability data point then maps those checks to CVEs and merges them with the
 * scanner's own CVE findings. The asset inventory data point counts assets per CPE.
 */
package com.belbeno.nexpose.report.exporters.cyberscope;

import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.assets.AssetRepository;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.policy.PolicyRepository;
import com.belbeno.nexpose.policy.PolicyRuleResultSummary;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportExporter;
import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.report.ReportInterruptException;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.AggregateValueType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.AggregationType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.AssetAttributeType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.AssetIdentificationReferenceType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.AssetReport;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.AttributeType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.DataPoint;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.DataPointType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.GroupedData;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.GroupedDataType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.OrganisationName;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.OrganisationNameType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.Organization;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.OrganizationType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.ReportInformation;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.Software;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.SoftwareType;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.Subject;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.SummaryReport;
import com.belbeno.nexpose.report.exporters.cyberscope.jaxb.SummaryReportType;
import com.belbeno.util.CVEUtils;
import com.belbeno.util.PagedIterator;
import com.belbeno.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.xml.sax.SAXException;

/**
 * Holds per-export state in fields, so one instance is filled by export and then read by the build
 * methods in a fixed order.
 */
public class CyberscopeReportExporter extends ReportExporter
{
    /**
     * Accepts "CCE-", one or more digits, a hyphen and exactly one final digit, so "CCE-1234-5"
     * matches while "CCE-1234-56" and "cce-1234-5" do not.
     */
    public static final Pattern CCE_PATTERN = Pattern.compile("^CCE-\\d+-\\d$");

    /**
     * These values are used as the names of the named attributes on the CCE and CVE grouped-data
     * entries.
     */
    private static final String CCE_ATTRIBUTE_NAME = "http://cce.mitre.org";
    private static final String CVE_ATTRIBUTE_NAME = "http://cve.mitre.org";

    /**
     * Supplies the CVE lists for policy checks in translateCheckIDsToCVEs; it is set by
     * export(context) or by the two-argument constructor.
     */
    private PolicyManager m_policyManager;
    /**
     * Assigned in export(Writer) before buildReport runs, and read by all three data-point
     * builders as the report's asset scope.
     */
    private List<NodeID> m_reportNodes;

    // The set of checks / nodes we use to report on fails are those check / node pairs that
    // are relevant to patch reporting. This subset is used to magnify the set of vulnerabilities
    // discovered by the scanner through corroborative evidence.
    private Map<PolicyCheckID, Set<NodeID>> m_patchPolicyCheckResults = new HashMap<>();
    /**
     * Gives access to the report config (filters, owner, ID, timezone) and the OEM config used for
     * the subject and the metadata.
     */
    private ILegacyReportCreationContext m_reportContext;

    @Override
    public void export(ILegacyReportCreationContext context) throws IOException, ReportException
    {
        // The output file is resolved before the fields are set, so if that lookup fails, no state
        // is changed.
        File outputFile = getOuputFile(context);
        m_reportContext = context;
        m_policyManager = PolicyManager.getInstance();
        // try-with-resources closes the file even when export throws; the writer's UTF-8 charset
        // matches the encoding declared to the marshaller.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"))
        {
            export(w);
        }
    }

    public CyberscopeReportExporter()
    {
    }

    /**
     * With this constructor, export(Writer) can be called directly on any writer without
     * export(context) opening a file.
     */
    public CyberscopeReportExporter(ILegacyReportCreationContext context, PolicyManager policyManager)
    {
        m_policyManager = policyManager;
        m_reportContext = context;
    }

    /**
     * Loads the report node IDs into m_reportNodes, then marshals the whole report into the
     * writer. Because the fields are filled here, callers must use this path and not build the
     * parts separately.
     */
    public void export(Writer writer) throws IOException, ReportException
    {
        try
        {
            // The context is created from the root element class and the summary report type, so
            // the payload's summary report can be marshalled as well.
            JAXBContext jcntxt = JAXBContext.newInstance(AssetReport.class, SummaryReportType.class);
            Marshaller marshaller = jcntxt.createMarshaller();

            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

            // Save off the set of report node IDs for use by the report creation
            // methods, below (as we'll use these IDs to retrieve PolicyRuleResults.)
            AssetRepository assetRepository = NexsharedAvoidUsingMeBeanProvider.getAssetRepository();
            ReportConfig reportConfig = m_reportContext.getReportConfig();
            // The node IDs depend on the report owner, the report ID and whether only the most
            // recent scan is included.
            m_reportNodes = assetRepository.getReportNodeIDs(reportConfig.getOwner(), reportConfig.getID(),
                    reportConfig.hasMostRecentScanEnabled());

            // The whole tree is built in memory before any XML is written, so a ReportException
            // from a build step leaves the writer empty.
            marshaller.marshal(buildReport(), writer);
        }
        catch (JAXBException e)
        {
            // Failures both from creating the context and from marshal itself reach callers as
            // this ReportException.
            throw new ReportException("Failed to establish JAXB marshalling context.");
        }
        finally
        {
            // The flush runs on success and on failure, so any partly written output reaches the
            // stream before it is closed.
            writer.flush();
        }
    }

    /**
     * Assembles metadata, then payload, then subject. Because the subject's required filters are
     * checked last, a missing component, bureau or enclave is only reported after all three data
     * points have been built.
     */
    private AssetReport buildReport() throws ReportException
    {
        ReportInformation.Report report = new ReportInformation.Report();
        report.setReportMetadata(buildReportMetadata());
        report.setReportPayloads(buildReportPayload());

        ReportInformation reportInformation = new ReportInformation();
        reportInformation.getReport().add(report);

        AssetReport assetReport = new AssetReport();
        assetReport.setReportInformation(reportInformation);
        assetReport.setSubject(buildSubject());

        return assetReport;
    }

    /**
     * Wraps the three data points in one summary report and one payload.
     */
    private ReportInformation.Report.ReportPayloads buildReportPayload() throws ReportException
    {
        SummaryReportType summaryReport = new SummaryReportType();
        summaryReport.setId("FISMA_auto_feed_fy10");
        summaryReport.setVersion("1.0beta1");

        // The configuration data point must be built first, because it fills
        // m_patchPolicyCheckResults, which the vulnerability data point reads.
        summaryReport.getDataPoint().add(buildConfigAssessmentDataPoint());
        summaryReport.getDataPoint().add(buildVulnerabilityAssessmentDataPoint());
        summaryReport.getDataPoint().add(buildAssetInventoryDataPoint());

        ReportInformation.Report.ReportPayloads.ReportPayload payload = new ReportInformation.Report.ReportPayloads.ReportPayload();
        payload.setAny(new SummaryReport(summaryReport));

        ReportInformation.Report.ReportPayloads payloads = new ReportInformation.Report.ReportPayloads();
        payloads.getReportPayload().add(payload);

        return payloads;
    }

    /**
     * Wraps one name in a single name element of an organisation name.
     */
    private OrganisationName buildOrganization(String orgName)
    {
        OrganisationNameType.NameElement nameElement = new OrganisationNameType.NameElement();
        nameElement.setValue(orgName);

        OrganisationNameType orgNameType = new OrganisationNameType();
        orgNameType.getNameElement().add(nameElement);

        return new OrganisationName(orgNameType);
    }

    /**
     * Builds a plain name/value attribute, used for the CVE, CCE and checklist named attributes.
     */
    private AttributeType buildAttributeType(String name, String value)
    {
        AttributeType attributeType = new AttributeType();
        attributeType.setName(name);
        attributeType.setValue(value);
        return attributeType;
    }

    /**
     * Turns an int count into the string form that the aggregate value holds, for example 7
     * becomes "7".
     */
    private GroupedDataType.AggregateValue buildAggregateValue(String name, AggregationType aggregationType, int value)
    {
        AggregateValueType aggregateValue = new AggregateValueType();
        aggregateValue.setName(name);
        aggregateValue.setType(aggregationType);
        aggregateValue.setValue(Integer.toString(value));
        return new GroupedDataType.AggregateValue(aggregateValue);
    }

    /**
     * Builds one inventory entry: the CPE as the operating_system asset attribute, together with
     * its number_of_systems count.
     */
    private GroupedData buildCPEGroup(String cpeName, int affectedAssets)
    {
        SoftwareType softwareType = new SoftwareType();
        softwareType.setCPE(cpeName);

        AssetAttributeType assetAttributeType = new AssetAttributeType();
        assetAttributeType.setName("operating_system");
        assetAttributeType.setAsset(new Software(softwareType));

        AggregateValueType aggregateValueType = new AggregateValueType();
        aggregateValueType.setName("number_of_systems");
        aggregateValueType.setType(AggregationType.COUNT);
        aggregateValueType.setValue(Integer.toString(affectedAssets));

        GroupedDataType groupedDataType = new GroupedDataType();
        groupedDataType.setAssetAttribute(new GroupedDataType.AssetAttribute(assetAttributeType));
        groupedDataType.getAggregateValue().add(new GroupedDataType.AggregateValue(aggregateValueType));

        return new GroupedData(groupedDataType);
    }

    /**
     * Builds one vulnerability entry: the CVE as a named attribute, together with the number of
     * affected systems.
     */
    private GroupedData buildCVEGroup(String cveName, int affectedAssets)
    {
        AggregateValueType aggregateValueType = new AggregateValueType();
        aggregateValueType.setName("number_of_affected_systems");
        aggregateValueType.setType(AggregationType.COUNT);
        aggregateValueType.setValue(Integer.toString(affectedAssets));

        GroupedDataType groupedDataType = new GroupedDataType();
        groupedDataType.setNamedAttribute(new GroupedDataType.NamedAttribute(buildAttributeType(CVE_ATTRIBUTE_NAME, cveName)));
        groupedDataType.getAggregateValue().add(new GroupedDataType.AggregateValue(aggregateValueType));

        return new GroupedData(groupedDataType);
    }

    /**
     * Builds one CCE entry with two counts: the non-compliant systems and the systems with active
     * overrides, which are reported as number_of_exceptions.
     */
    private GroupedData buildCCEGroup(String cceName, int failedAssets, int numberOfExceptions)
    {
        AggregateValueType failed = new AggregateValueType();
        failed.setName("non_compliant_systems");
        failed.setType(AggregationType.COUNT);
        failed.setValue(Integer.toString(failedAssets));

        AggregateValueType exceptions = new AggregateValueType();
        exceptions.setName("number_of_exceptions");
        exceptions.setType(AggregationType.COUNT);
        exceptions.setValue(Integer.toString(numberOfExceptions));

        GroupedDataType groupedDataType = new GroupedDataType();
        groupedDataType.setNamedAttribute(new GroupedDataType.NamedAttribute(buildAttributeType(CCE_ATTRIBUTE_NAME, cceName)));
        groupedDataType.getAggregateValue().add(new GroupedDataType.AggregateValue(failed));
        groupedDataType.getAggregateValue().add(new GroupedDataType.AggregateValue(exceptions));

        return new GroupedData(groupedDataType);
    }

    /**
     * Reads the three required Cyberscope filters and nests them as organisation names in the
     * order component, bureau, enclave. Only the first value of each filter is used. An absent
     * filter throws a ReportException.
     */
    private Subject buildSubject() throws ReportException
    {
        ReportConfig reportConfig = m_reportContext.getReportConfig();

        Iterator<String> componentIter = reportConfig.getFilterData("cyberscope-component");
        String component = null;
        if (componentIter.hasNext())
            component = componentIter.next();
        else
            throw new ReportException("Component cannot be null.");

        Iterator<String> bureauIter = reportConfig.getFilterData("cyberscope-bureau");
        String bureau = null;
        if (bureauIter.hasNext())
            bureau = bureauIter.next();
        else
            throw new ReportException("Bureau cannot be null.");

        Iterator<String> enclaveIter = reportConfig.getFilterData("cyberscope-enclave");
        String enclave = null;
        if (enclaveIter.hasNext())
            enclave = enclaveIter.next();
        else
            throw new ReportException("Enclave cannot be null.");

        // The order in which the names are added is the order in which they appear in the XML,
        // from the widest unit to the narrowest.
        OrganizationType org = new OrganizationType();
        org.getOrganisationName().add(buildOrganization(component));
        org.getOrganisationName().add(buildOrganization(bureau));
        org.getOrganisationName().add(buildOrganization(enclave));

        AssetIdentificationReferenceType assetRef = new AssetIdentificationReferenceType();
        assetRef.getAsset().add(new Organization(org));

        return new Subject(assetRef);
    }


    /**
     * Records the tool that produced the report as a CPE, and records the report time in the
     * report's configured timezone.
     */
    private ReportInformation.Report.ReportMetadata buildReportMetadata()
    {
        OEMConfig oemConfig = m_reportContext.getOEMConfig();

        TimeZone reportTimeZone = TimeZone.getTimeZone(m_reportContext.getReportConfig().getTimezone());

        SoftwareType softwareType = new SoftwareType();
        // The vendor and product IDs are lowercased into an application CPE; for example, vendor
        // "Vendor" and product "Tool" give "cpe:/a:vendor:tool".
        softwareType.setCPE("cpe:/a:" + oemConfig.getVendorID().toLowerCase() + ":" + oemConfig.getProductID().toLowerCase());

        ReportInformation.Report.ReportMetadata.Tool tool = new ReportInformation.Report.ReportMetadata.Tool();
        tool.getSoftware().add(new Software(softwareType));

        ReportInformation.Report.ReportMetadata metadata = new ReportInformation.Report.ReportMetadata();
        metadata.setDateTime(TimeUtils.getXMLGregorianCalendar(reportTimeZone));
        metadata.setTool(tool);

        return metadata;
    }

    /**
     * Carries, across all policies of one configuration data point, the benchmark groups already
     * created. This lets policies of the same benchmark and version share one checklist_name group
     * and one checklist_version group.
     */
    private static class BenchmarkExportContext
    {
        // The Benchmark -> Version -> grouped_data map
        Map<String, Pair<GroupedDataType, Map<String, GroupedDataType>>> m_benchmarkNameMap = new HashMap<>();
        DataPointType m_dataPointType = new DataPointType();

        /**
         * The data point passed in replaces the one made by the field initializer, so new
         * benchmark groups are added to the caller's data point.
         */
        private BenchmarkExportContext(DataPointType dataPointType)
        {
            m_dataPointType = dataPointType;
        }
    }

    /**
     * For each policy, gathers per-CCE sets of failing nodes and of overridden nodes from the rule
     * results on the report nodes, and adds a checklist group for each policy that has results.
     * Along the way, buildPatchCheckResults records the failing checks of reportable rules. Any
     * failure, including an interrupt inside the loop, is wrapped in a ReportException. An empty
     * result throws.
     */
    private DataPoint buildConfigAssessmentDataPoint() throws ReportException
    {
        DataPointType configPoint = new DataPointType();
        configPoint.setId("configuration_management_agency_deviations");

        try
        {
            BenchmarkExportContext benchmarkExportContext
                    = new BenchmarkExportContext(configPoint);
            PolicyRepository policyRepository = NexsharedAvoidUsingMeBeanProvider.getPolicyRepository();
            Collection<Policy> policies = policyRepository.getPolicies();
            for (Policy policy : policies)
            {
                // Checked once per policy, so a long policy loop can be stopped between policies.
                ReportGenerator.checkInterrupted();

                // Maps each rule of the policy to a flag; the flag decides whether that rule's
                // results also feed patch-check collection.
                Map<PolicyRuleID, Boolean> policyRuleIDs = policyRepository.getPolicyRuleIDs(policy.getTypedID());
                // Maps each valid CCE to a pair of node sets: nodes where a rule with that CCE
                // failed, and nodes with active overrides. paCceMap keeps each rule's raw CCE
                // names for the result loop.
                Map<String, Pair<Set<NodeID>, Set<NodeID>>> paCsePairs = new HashMap<>();
                Map<PolicyRuleID, Set<String>> paCceMap = new HashMap<>();
                // Build some temporary datastructs for processing
                for(PolicyRuleID pruleId : policyRuleIDs.keySet())
                {
                    // For each cce in a policyRule
                    Pair<Set<NodeID>, Set<NodeID>> failOverridePair = new Pair<>(new HashSet<NodeID>(),
                            new HashSet<NodeID>());
                    // All valid CCEs of one rule share the same pair object. If a CCE appears
                    // under several rules, it keeps the pair of whichever rule is visited last.
                    Set<String> policyRuleCCEs = policyRepository.getCCEItemNames(pruleId);
                    paCceMap.put(pruleId, policyRuleCCEs);
                    for(String cce : policyRuleCCEs)
                    {
                        if (isCCEValid(cce))
                            paCsePairs.put(cce, failOverridePair);
                    }
                }

                // Collects the nodes that have at least one result for a rule carrying a valid
                // CCE; its size becomes the policy's number_of_systems.
                Set<NodeID> reportedNodes = new HashSet<>();
                if (!m_reportNodes.isEmpty())
                {
                    // Splits the report nodes into pages, and queries the results of each page
                    // against all rules of the policy at once.
                    Iterator<Collection<NodeID>> it = new PagedIterator<>(m_reportNodes);
                    while (it.hasNext())
                    {
                        // The page is cast to a List because the repository query takes a list of
                        // node IDs.
                        List<NodeID> nodeIDs = (List<NodeID>) it.next();
                        List<PolicyRuleID> ruleIDs = new ArrayList<>(policyRuleIDs.keySet());
                        List<PolicyRuleResultSummary> results = policyRepository
                                .getPolicyRuleResults(nodeIDs, ruleIDs);

                        for (PolicyRuleResultSummary result : results)
                        {
                            PolicyRuleID pruleid = result.getPolicyRuleID();
                            boolean isReportable = policyRuleIDs.get(pruleid);

                            if (isReportable)
                            {
                                // Only rules flagged as reportable contribute checks to the
                                // patch-based CVE mapping; the CCE counts below include every
                                // rule.
                                buildPatchCheckResults(result.getNodeID(), result, pruleid, policyRepository);
                            }

                            // Invalid names were never added to paCsePairs, so they are skipped
                            // here, before the pair lookup.
                            for (String cce : paCceMap.get(pruleid))
                            {
                                if (!isCCEValid(cce))
                                    continue;

                                Pair<Set<NodeID>, Set<NodeID>> failOverridePair = paCsePairs.get(cce);
                                NodeID nodeId = result.getNodeID();
                                // A node counts as reported once it has any result for a rule with
                                // a valid CCE, whether that result passes or fails.
                                reportedNodes.add(nodeId);
                                // A node failing several rules that share a pair is counted only
                                // once, because the pair holds sets.
                                if (PolicyResultType.FAIL.equals(result.getPolicyResultType()))
                                    failOverridePair.getA().add(nodeId);
                                if (result.hasActiveOverrides())
                                    failOverridePair.getB().add(nodeId);
                            }
                        }
                    }
                }
                // Policies with no results on any report node add no group at all.
                if (!reportedNodes.isEmpty())
                {
                    buildPolicyGroupedData(benchmarkExportContext, policy.getTypedID(), reportedNodes.size(), paCsePairs);
                }
            }
        }
        catch (Exception e)
        {
            throw new ReportException("Error building config assessment section of the Cyberscope report.", e);
        }

        // The configuration section is required: if no policy had results in scope, the whole
        // report fails here.
        if (configPoint.getGroupedData().isEmpty())
            throw new ReportException("There are no policy results to report on within the scope of this report.");
        return new DataPoint(configPoint);
    }

    /**
     * Builds up the patchPolicyCheckResults data structure with the non-compliant checks
     * of the supplied node and rule, unless the result has only non-failing active overrides.
     *
     * @param nodeId The node the result belongs to.
     * @param result The PolicyRuleResultSummary for the supplied NodeId / policyID pair.
     * @param ruleID The PolicyRuleId for which we wish to capture reportable data.
     * @param policyRepository The repository used to look up non-compliant checks.
     * @throws ReportInterruptException if the report generation was interrupted.
     */
    private void buildPatchCheckResults(NodeID nodeId, PolicyRuleResultSummary result, PolicyRuleID ruleID,
            PolicyRepository policyRepository) throws ReportInterruptException
    {
        // We're either interested in fails or in failed overrides
        if (!result.hasActiveOverrides() || hasFailedOverrides(result))
        {
            for (PolicyCheckID checkId : policyRepository.getNonCompliantCheckIDs(nodeId, ruleID))
            {
                ReportGenerator.checkInterrupted();

                Set<NodeID> nodes = m_patchPolicyCheckResults.get(checkId);

                if (nodes == null)
                {
                    nodes = new HashSet<>();
                    m_patchPolicyCheckResults.put(checkId, nodes);
                }
                nodes.add(nodeId);
            }
        }
    }

    /**
     * Convenience method for determining if a PolicyRuleResult has failed overrides.
     * @param result The PolicyRuleResult to evaluate.
     * @return true if the summary has a latest override and its new result type is failed.
     */
    private boolean hasFailedOverrides(PolicyRuleResultSummary result)
    {
        // With no latest override, the result is treated as having no failing override.
        BasePolicyOverride override = result.getLatestOverride();
        if (override == null)
            return false;

        PolicyResultType resultStatus = override.getNewResultType().getPolicyResultType();
        return PolicyResultType.FAIL.equals(resultStatus);
    }

    /**
     * Places one policy's checklist_profile group under a checklist_name group for its benchmark
     * ID and a checklist_version group for its version, creating either one on first use. For
     * example, two policies on benchmark "B", one at version "1" and one at version "2", give one
     * checklist_name group with two version children.
     */
    private void buildPolicyGroupedData(
            BenchmarkExportContext configPointExportContext,
            PolicyID checkId,
            int nodeCount,
            Map<String, Pair<Set<NodeID>, Set<NodeID>>> paCsePairs) throws ReportException
    {
        // The profile group carries the policy ID and the number of report nodes that had results
        // for that policy.
        GroupedDataType groupedDataType = new GroupedDataType();
        groupedDataType.setNamedAttribute(new GroupedDataType.NamedAttribute(
                buildAttributeType("checklist_profile", checkId.getID())));
        groupedDataType.getAggregateValue().add(buildAggregateValue(
                "number_of_systems", AggregationType.COUNT, nodeCount));

        PolicyBenchmarkID benchId = checkId.getPolicyBenchmarkID();
        GroupedDataType benchmarkGDT;
        // A new benchmark group is added to the data point only once; later policies of the same
        // benchmark reuse it from the map.
        if (configPointExportContext.m_benchmarkNameMap.get(benchId.getID()) == null)
        {
            benchmarkGDT = new GroupedDataType();
            benchmarkGDT.setNamedAttribute(new GroupedDataType.NamedAttribute(
                    buildAttributeType("checklist_name", benchId.getID())));
            Pair<GroupedDataType, Map<String, GroupedDataType>> pair
                    = new Pair<>(benchmarkGDT, new HashMap<String, GroupedDataType>());
            configPointExportContext.m_benchmarkNameMap.put(benchId.getID(), pair);
            configPointExportContext.m_dataPointType.getGroupedData().add(new GroupedData(benchmarkGDT));
        }
        else
        {
            benchmarkGDT = configPointExportContext.m_benchmarkNameMap.get(benchId.getID()).getA();
        }

        GroupedDataType benchVersionGDT;
        // Versions are tracked separately for each benchmark, so the same version string under two
        // benchmarks gives two distinct groups.
        Map<String, GroupedDataType> versionVsGDTMap = configPointExportContext.m_benchmarkNameMap.get(benchId.getID()).getB();
        benchVersionGDT = versionVsGDTMap.get(benchId.getVersion());
        if (benchVersionGDT == null)
        {
            benchVersionGDT = new GroupedDataType();
            benchVersionGDT.setNamedAttribute(new GroupedDataType.NamedAttribute(
                    buildAttributeType("checklist_version", benchId.getVersion())));
            benchmarkGDT.getGroupedData().add(new GroupedData(benchVersionGDT));
            configPointExportContext.m_benchmarkNameMap.get(benchId.getID()).getB().put(benchId.getVersion(),
                    benchVersionGDT);
        }
        // The profile is linked into the version group before its CCE children are added; since
        // the same object is referenced, they still appear in the output.
        benchVersionGDT.getGroupedData().add(new GroupedData(groupedDataType));

        // Adds one CCE group per valid CCE of the policy, with its fail count and its override
        // count.
        for (Map.Entry<String, Pair<Set<NodeID>, Set<NodeID>>> pairEntry : paCsePairs.entrySet())
        {
            groupedDataType.getGroupedData().add(buildCCEGroup(pairEntry.getKey(), pairEntry.getValue().getA().size(), pairEntry.getValue().getB().size()));
        }
    }

    /**
     * Requires a full match of CCE_PATTERN; a CCE ID embedded in longer text is rejected.
     */
    private static boolean isCCEValid(String cce)
    {
        return CCE_PATTERN.matcher(cce).matches();
    }

    /**
     * Starts from the scanner's CVE-to-node map for the report nodes and merges in the CVEs
     * derived from failing patch checks. It then emits one group for each valid CVE affecting at
     * least one node. Because m_patchPolicyCheckResults is only filled by the configuration data
     * point, this must run after it.
     */
    private DataPoint buildVulnerabilityAssessmentDataPoint() throws ReportException
    {
        DataPointType vulnPoint = new DataPointType();
        vulnPoint.setId("vulnerability_management_product_vulnerabilities");

        try
        {
            Map<String, Set<NodeID>> vulnMap = NexsharedAvoidUsingMeBeanProvider.getVulnerabilityRepository().getCVEs(m_reportNodes);

            // At this point, vulnMap holds the CVEs found on the report nodes.
            // We'll now conditionally copy the results synthesized from the patch-policy data into this structure.
            if (!m_patchPolicyCheckResults.isEmpty())
            {
                // The patch-derived map is built only when some reportable rule produced failing
                // checks.
                Map<String, Set<NodeID>> results = translateCheckIDsToCVEs(m_reportContext);

                for (Map.Entry<String, Set<NodeID>> entry : results.entrySet())
                {
                    ReportGenerator.checkInterrupted();

                    String cveName = entry.getKey();
                    // Merging into a set means a node found both by the scan and by a patch check
                    // is counted once; for example, scan nodes {1,2} plus patch nodes {2,3} give a
                    // count of 3.
                    Set<NodeID> set = vulnMap.get(cveName);
                    if (set != null)
                    {
                        set.addAll(entry.getValue());
                    }
                    else
                    {
                        vulnMap.put(cveName, entry.getValue());
                    }
                }
            }

            for (Map.Entry<String, Set<NodeID>> entry : vulnMap.entrySet())
            {
                ReportGenerator.checkInterrupted();

                String cveName = entry.getKey();
                // The count is the size of the merged node set, so it is the number of distinct
                // affected nodes.
                int assetCount = entry.getValue().size();

                // We only report on vulns affecting at least one asset
                if (assetCount > 0)
                {
                    // Filter out any invalid CVEs
                    if (CVEUtils.isValidCVE(cveName))
                    {
                        vulnPoint.getGroupedData().add(buildCVEGroup(cveName, assetCount));
                    }
                    else
                    {
                        // Invalid identifiers are only logged at debug level and are left out of
                        // the output.
                        LoggerConstants.DEFAULT_LOGGER.debug("Encountered invalid CVE identifier \"{}\" during CyberScope report generation", cveName);
                    }
                }
            }

            if (vulnPoint.getGroupedData().isEmpty())
            {
                // Never leave the data point empty; add a placeholder entry with a zero count.
                vulnPoint.getGroupedData().add(buildCVEGroup("CVE-2012-0001", 0));
            }
        }
        catch (Exception e)
        {
            throw new ReportException("Error building vulnerability assessment section of the Cyberscope report.", e);
        }

        return new DataPoint(vulnPoint);
    }

    /**
     * For the set of policy check/node pairs for which we are interested in getting patch-related results,
     * map the CVEs of each check to the nodes on which that check failed.
     *
     * @param context The report creation context we're interested in.
     * @return A Map containing CVE name =&gt; set of NodeIDs affected for which the affected host is known to be
     *         vulnerable to.
     * @throws SAXException
     * @throws IOException
     * @throws JAXBException
     * @throws ReportInterruptException if the report generation was interrupted.
     */
    private Map<String, Set<NodeID>> translateCheckIDsToCVEs(ILegacyReportCreationContext context)
            throws SAXException, IOException, JAXBException, ReportInterruptException
    {
        // Maps each CVE to the union of the failing nodes of every check that lists that CVE.
        Map<String, Set<NodeID>> results = new HashMap<>();

        for (Map.Entry<PolicyCheckID, Set<NodeID>> checkEntry : m_patchPolicyCheckResults.entrySet())
        {
            ReportGenerator.checkInterrupted();

            PolicyCheckID checkID = checkEntry.getKey();

            // The manager's list is cast to a list of strings so that each CVE name can be used as
            // a map key.
            List<String> cves = (List<String>) (List) m_policyManager.getCVEs(checkID);
            for (String cve : cves)
            {
                // Node sets of all checks mapping to the same CVE are merged into a new set per
                // CVE, so later changes to the returned sets do not reach m_patchPolicyCheckResults.
                Set<NodeID> nodes = results.get(cve);
                if (nodes == null)
                {
                    nodes = new HashSet<>();
                    results.put(cve, nodes);
                }
                nodes.addAll(checkEntry.getValue());
            }
        }

        return results;
    }

    /**
     * Emits one operating_system group per CPE, with the count of report nodes having that CPE.
     */
    private DataPoint buildAssetInventoryDataPoint() throws ReportException
    {
        DataPointType inventoryPoint = new DataPointType();
        inventoryPoint.setId("inventory_management_product_inventory");

        // The repository returns the counts already grouped by CPE, so no per-node work is done
        // here.
        Map<String, Integer> assetInfo = NexsharedAvoidUsingMeBeanProvider.getNexAssetRepository().getAssetCountsByCPE(m_reportNodes);
        for (Map.Entry<String, Integer> entry : assetInfo.entrySet())
        {
            ReportGenerator.checkInterrupted();

            // Each CPE gives exactly one group; there is no filtering by count or by format here.
            inventoryPoint.getGroupedData().add(buildCPEGroup(entry.getKey(), entry.getValue()));
        }

        if (inventoryPoint.getGroupedData().isEmpty())
        {
            // Never leave the data point empty; add a placeholder entry with a zero count.
            inventoryPoint.getGroupedData().add(buildCPEGroup("cpe:/o:microsoft:windows_2003::sp1:x86", 0));
        }

        return new DataPoint(inventoryPoint);
    }
}
