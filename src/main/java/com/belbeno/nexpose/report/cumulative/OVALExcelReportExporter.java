/*
 * Builds an Excel workbook of OVAL compliance results for one policy across the report's assets.
 * export resolves the assets and picks each asset's latest ARF file for the policy. It writes that
 * asset's OVAL results XML into a temporary file and parses it in a fixed order: variables, then
 * states that resolve variable references, then tests that link states, then system items attached
 * to tests, and finally definitions that group tests. The parsed tests are attached to the
 * OvalRule objects held in the ovalAssets map, which exportExcelData then flattens into rows. The
 * parse helpers match elements by qualified name, so they depend on the namespace prefixes used in
 * the generated XML.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.assessment.policy.plugin.oval.collector.OVALComponentEnumeration;
import com.belbeno.lang.Collections;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.asset.AssetRepositoryException;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.arf.ARFFile;
import com.belbeno.nex.domain.policy.oval.OvalAsset;
import com.belbeno.nex.domain.policy.oval.OvalItem;
import com.belbeno.nex.domain.policy.oval.OvalRule;
import com.belbeno.nex.domain.policy.oval.OvalState;
import com.belbeno.nex.domain.policy.oval.OvalTestResult;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.policy.PolicyRepository;
import com.belbeno.nexpose.policy.service.PolicyService;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reuses the OVAL XML exporter to produce per-asset XML, then builds a spreadsheet from that XML
 * as the report output.
 */
public class OVALExcelReportExporter extends OVALXMLReportExporter {
    /**
     * getElementsByTagName compares the qualified name literally, so this matches only definitions
     * written with the oval-res prefix.
     */
    private static final String DEFINITION_RESULTS_STRING = "oval-res:definition";

    @Override
    public void export(ILegacyReportCreationContext context) throws IOException, ReportException {
        context.setParam("report_format", ReportFormat.OVAL_EXCEL);
        File outputFile = getOuputFile(context);
        ReportConfig config = context.getReportConfig();
        Collection siteSummaries = config.getSites();
        List assetGroupSummaries = config.getAssetGroups();
        List assetSummaries = config.getAssets();
        // A LinkedHashSet keeps the configured assets first and holds an asset only once when it
        // is also reached through a site, group or report tag.
        final Set allAssetSummaries = new LinkedHashSet<>(assetSummaries);
        allAssetSummaries.addAll(getAssetsInSites(siteSummaries, context));
        allAssetSummaries.addAll(getAssetsInGroups(assetGroupSummaries, context));
        allAssetSummaries.addAll(NexsharedAvoidUsingMeBeanProvider.getReportRepository().getReportTagAssets(config.getID()));
        if (allAssetSummaries.isEmpty()) {
            throw new IllegalArgumentException("No assets could be resolved for the report.");
        } else {
            PolicyID policyID = getPolicyIDFromReportConfig(config);
            Set<ARFFile> arfFiles = new LinkedHashSet<>();
            Set<ARFFile> arfFilesForSites = getLatestARFFilesForSites(siteSummaries);
            // Only ARF files whose policy ID parses to the report's policy are kept. Site-level
            // and asset-level files go into one set, so a file reached both ways is held once.
            arfFiles.addAll(arfFilesForSites.stream().filter(arf -> PolicyID.parsePolicyID(arf.getPolicyID()).equals(policyID)).collect(Collectors.toSet()));
            Set<ARFFile> arfFilesForAssets = getLatestARFFilesForAssets(allAssetSummaries);
            arfFiles.addAll(arfFilesForAssets.stream().filter(arf -> PolicyID.parsePolicyID(arf.getPolicyID()).equals(policyID)).collect(Collectors.toSet()));
            arfFiles.stream().filter(a -> policyID.equals(a.getPolicyID()));
            // Keyed by asset; when two ARF files map to the same asset, the later one in set order
            // wins (see buildAssetARFFileMap).
            Map<AssetID, ARFFile> assetARFFileMap = buildAssetARFFileMap(arfFiles);
            Map<String, ARFFile> assetARFFileMapByArfId = buildAssetPolicyARFFileMap(arfFiles);
            PolicyRepository policyRepo = NexsharedAvoidUsingMeBeanProvider.getPolicyRepository();
            // Maps each rule ID of the policy to the definition IDs it checks; used below to
            // attach parsed tests to rules.
            Map<Long, Set<String>> policyRuleChecks = policyRepo.getPolicyRuleChecksByPolicy(policyID);
            // Keyed by device ID. The OvalRule objects in this map are changed per asset below and
            // read again by exportExcelData, so this map is the only result carried out of the
            // loop.
            Map<Long, OvalAsset> ovalAssets = policyRepo.getRuleResultsForAssetsAndPolicy(policyID, allAssetSummaries);
            ARFFileRepository arfRepo = NexsharedAvoidUsingMeBeanProvider.getArfFileRepository();
            for (Map.Entry<AssetID, ARFFile> arfAsset : assetARFFileMap.entrySet()) {
                AssetID assetId = arfAsset.getKey();
                ARFFile arfFile = arfAsset.getValue();
                Long deviceId = assetId.getID();
                // An asset that has an ARF file but no stored rule results for the policy yields
                // no rows, so its XML is never generated.
                if (!ovalAssets.containsKey(deviceId)) {
                    continue;
                }
                Map<Long, OvalRule> policyRules = ovalAssets.get(deviceId).getRules();
                Map<String, OvalTestResult> tests = new HashMap<>();
                // One temporary file per asset; the finally block below deletes it on every exit
                // path, including the continue for empty output and a thrown ReportException.
                File ovalFile = File.createTempFile("ovalReportOvalTemp", ".xml");
                try {

                try {
                    // For a component result file only the compliance component is copied out.
                    // Other files are regenerated by the inherited export for this single asset.
                    if (arfRepo.isComponentResultFile(arfFile)) {
                        context.setParam("oval_component_param", null);
                        if (!arfRepo.hasComponentResult(arfFile, OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT)) {
                        } else {
                            exportComponentToOutputStream(ovalFile, OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT, context);
                        }
                    } else {
                        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ovalFile), XML_CHARSET), 8192)) {
                            try (DataStoreManager dataStoreManager = DataStoreManager.getInstance(context.getReportConfig().getID().getSiloID())) {
                                // Exports only this asset and the report's policy; the ARF file
                                // map keyed by ARF ID is passed through to the inherited export.
                                export(writer, context, new PolicyService(dataStoreManager), getAssets(Collections.setOf(assetId)), Collections.setOf(policyID.toString()),
                                        assetARFFileMapByArfId, null, 4, m_templateFilePath);
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new ReportException("Error exporting scan result for OVAL XML Report", e);
                }
                // Nothing was written, for example a component file without the compliance
                // component, so there is nothing to parse; finally still removes the temp file.
                if (ovalFile.length() == 0) {
                    continue;
                }

                try {
                    // The parse order matters: states need the variable map to resolve var_ref,
                    // tests need the state map, test results need both the tests and the found
                    // items, and definitions need the finished tests.
                    Document doc = parseXML(ovalFile);
                    Map<String, String> variables = parseVariables(doc);
                    Map<String, OvalState> states = parseStates(doc, variables);
                    tests = parseTests(doc, states);
                    Map<Integer, OvalItem> foundItems = parseFoundItems(doc);
                    parseTestResults(doc, tests, foundItems);
                    // Narrows every attached item to the entity names its test's states compare,
                    // which keeps the later Found Value lookups to those fields. For example,
                    // states over {path, pattern} and an item with {path, filename, pattern} leave
                    // the item with {path, pattern}. The items are the shared instances from
                    // parseFoundItems, so an item referenced by several tests is narrowed by each
                    // of them in turn.
                    for (OvalTestResult oval : tests.values()) {
                        Set<String> fields = new HashSet<>();
                        for (OvalState state : oval.getStates()) {
                            fields.addAll(state.getEntities().keySet());
                        }
                        for (OvalItem item : oval.getItems()) {
                            if (item != null) {
                                item.getEntities()
                                    .keySet()
                                    .retainAll(fields);
                            }
                        }
                    }
                    NodeList definitionResults = doc.getElementsByTagName(DEFINITION_RESULTS_STRING);
                    // Maps each definition ID in the XML to the set of parsed tests its criteria
                    // reference.
                    Map<String, Set<OvalTestResult>> definitionResultsAssoc = parseDefinitionResults(definitionResults, tests);
                    // For each policy rule, the tests of every definition it checks are added to
                    // this asset's OvalRule. A rule ID absent from the asset's results and a
                    // definition ID absent from the XML are skipped.
                    for (Map.Entry<Long, Set<String>> entry : policyRuleChecks.entrySet()) {
                        final Long rid = entry.getKey();
                        final Set<String> defResults = entry.getValue();
                        final OvalRule rule = policyRules.get(rid);
                        if (rule == null) {
                            continue;
                        }
                        for (String defResult : defResults) {
                            Set<OvalTestResult> currentTests = definitionResultsAssoc.get(defResult);
                            if (currentTests != null) {
                                rule.addTests(currentTests);
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new ReportException("Error exporting scan result for OVAL XML Report", e);
                }
                } finally {
                    ovalFile.delete();
                }
            }
            // Written once, after all assets are processed, from the accumulated ovalAssets map.
            exportExcelData(outputFile, policyID, ovalAssets);
        }
    }

    /**
     * Collects each child of any element whose qualified name contains system_data, keyed by its
     * integer id attribute. A non-numeric id throws NumberFormatException, which export wraps as
     * ReportException. Entity names lose their namespace prefix, e.g. ind-sys:path becomes path,
     * and each value is the element's full text content. A repeated item id keeps the last item.
     */
    private Map<Integer, OvalItem> parseFoundItems(Document doc) throws XPathExpressionException {
        Map<Integer, OvalItem> foundValues = new HashMap<>();
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();
        XPathExpression itemsExpr = xpath.compile("//*[contains(name(), 'system_data')]/*");
        NodeList itemNodes = (NodeList) itemsExpr.evaluate(doc, XPathConstants.NODESET);
        for (int index = 0; index < itemNodes.getLength(); index++) {
            Element itemNode = (Element) itemNodes.item(index);
            Integer itemID = Integer.parseInt(itemNode.getAttribute("id"));
            OvalItem item = new OvalItem(itemID);
            // The relative path selects only the direct children of the current item.
            XPathExpression stateEntityExpr = xpath.compile("./*");
            NodeList entityNodes = (NodeList) stateEntityExpr.evaluate(itemNode, XPathConstants.NODESET);
            for (int k = 0; k < entityNodes.getLength(); k++) {
                Element entityNode = (Element) entityNodes.item(k);
                String[] nameParts = entityNode.getNodeName().split(":");
                String entityName = nameParts[nameParts.length - 1];
                String entityValue = entityNode.getTextContent();
                item.addEntity(entityName, entityValue);
            }
            foundValues.put(itemID, item);
        }
        return foundValues;
    }

    /**
     * Maps each tested_variable's variable_id attribute to its text content. When an ID appears
     * more than once the last value is kept, and a document without such elements gives an empty
     * map.
     */
    private Map<String, String> parseVariables(Document doc) throws XPathExpressionException, DOMException {
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();
        XPathExpression variablesExpr = xpath.compile("//*[contains(name(), 'tested_variable')]");
        NodeList variableNodes = (NodeList) variablesExpr.evaluate(doc, XPathConstants.NODESET);
        Map<String, String> variables = new HashMap<>();
        for (int i = 0; i < variableNodes.getLength(); i++) {
            Element variableNode = (Element) variableNodes.item(i);
            variables.put(variableNode.getAttribute("variable_id"), variableNode.getTextContent());
        }
        return variables;
    }

    /**
     * Builds OvalState objects from the children of any element whose name contains states, keyed
     * by id. Each entity is stored under its unprefixed name together with its value and
     * operation; a repeated state id keeps the last state.
     */
    private Map<String, OvalState> parseStates(Document doc, Map<String, String> variables)
            throws XPathExpressionException {
        Map<String, OvalState> retState = new HashMap<>();
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();
        XPathExpression statesExpr = xpath.compile("//*[contains(name(), 'states')]/*");

        NodeList stateNodes = (NodeList) statesExpr.evaluate(doc, XPathConstants.NODESET);
        for (int index = 0; index < stateNodes.getLength(); index++) {
            Element stateNode = (Element) stateNodes.item(index);
            String stateRef = stateNode.getAttribute("id");
            String stateVersion = stateNode.getAttribute("version");
            OvalState state = new OvalState(stateRef, stateVersion);
            XPathExpression stateEntityExpr = xpath.compile("./*");
            NodeList entityNodes = (NodeList) stateEntityExpr.evaluate(stateNode, XPathConstants.NODESET);
            for (int k = 0; k < entityNodes.getLength(); k++) {
                Element entityNode = (Element) entityNodes.item(k);
                String[] nameParts = entityNode.getNodeName().split(":");
                String entityName = nameParts[nameParts.length - 1];
                String operation = entityNode.getAttribute("operation");
                // getAttribute returns an empty string for a missing attribute, so a state entity
                // without an operation is treated as the OVAL equals operation.
                if (operation == null || operation.isEmpty()) {
                    operation = OvalOperationEnumeration.EQUALS.getValue();
                }
                String entityValue;
                // A var_ref entity takes its value from the tested variables; a reference with no
                // matching tested_variable gives a null value.
                if (entityNode.hasAttribute("var_ref")) {
                    final String var_attr = entityNode.getAttribute("var_ref");
                    entityValue = variables.get(var_attr);
                } else {
                    entityValue = entityNode.getTextContent();
                }
                state.addEntity(entityName, entityValue, operation);
            }
            retState.put(stateRef, state);
        }
        return retState;
    }

    /**
     * Parses the whole file into memory; malformed XML throws, and export reports it as
     * ReportException.
     */
    private Document parseXML(File xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // results come from scanned assets, so no external entities or DTDs are resolved
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setXIncludeAware(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(xml);
    }

    /**
     * Writes the compliance component as UTF-8 into outputFile. The writer and the data store
     * manager are both closed when the block exits; the manager closes first because resources
     * close in reverse order.
     */
    @Override
    void exportComponentToOutputStream(File outputFile, OVALComponentEnumeration componentEnumeration,
                                       ILegacyReportCreationContext context) throws Exception {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile),
                StandardCharsets.UTF_8), 8192); DataStoreManager dataStoreManager = DataStoreManager.getInstance(context.getReportConfig().getID().getSiloID())) {
            final PolicyService policyService = new PolicyService(dataStoreManager);

            export(writer, context, policyService, 4);
        } catch (AssetRepositoryException | RepositoryException e) {
            throw new ReportException("Error getting ARF or XCCDF files for report.", e);
        } catch (DataStoreException | SQLException e) {
            throw new ReportException("Error getting repositories.", e);
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("{} failed with {} {}", getClass().getSimpleName(), e.getMessage(),
                    e.getCause() != null ? e.getCause().getMessage() : "");
            throw e;
        }
    }

    /**
     * Resolves each ARF file's node to a device ID through the ARF repository and keys the file by
     * that asset, keeping the set's iteration order. A node not yet tied to a device is logged and
     * skipped. A second file for the same asset replaces the first and logs an error, so each
     * asset ends with one file.
     */
    private Map<AssetID, ARFFile> buildAssetARFFileMap(Set<ARFFile> arfFiles) {
        Map<AssetID, ARFFile> idToARFFileMap = new LinkedHashMap<>();
        for (ARFFile arfFile : arfFiles) {
            long nodeID = arfFile.getNodeID();
            Long deviceID = m_arfFileRepository.getDeviceIDForNode(nodeID);
            if (deviceID == null)
            {
                LoggerConstants.DEFAULT_LOGGER.warn("Node {} hasn't been correlated to an asset yet", nodeID);
                continue;
            }
            AssetID assetID = new AssetID(deviceID);
            ARFFile existingFile = idToARFFileMap.put(assetID, arfFile);
            if (existingFile != null) {
                LoggerConstants.DEFAULT_LOGGER.error("More than one ARFFile record for assetID {}", assetID);
            }
        }
        return idToARFFileMap;
    }

    /**
     * Matches test result elements by the exact qualified name oval-res:test and copies their
     * result attribute onto the OvalTestResult with the same test_id from parseTests. Only the
     * first tested_item of each test is read because of the j < 1 bound, and an item_id absent
     * from the system data is ignored.
     */
    private void parseTestResults(Document doc, Map<String, OvalTestResult> tests, Map<Integer, OvalItem> foundItems)
            throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance()
                .newXPath();
        XPathExpression testsExpr = xpath.compile("//*[name()='oval-res:test']");
        NodeList testNodes = (NodeList) testsExpr.evaluate(doc, XPathConstants.NODESET);
        for (int i = 0; i < testNodes.getLength(); i++) {
            Element testNode = (Element) testNodes.item(i);
            String curTestID = testNode.getAttribute("test_id");
            String resultID = testNode.getAttribute("result");
            OvalTestResult oval = tests.get(curTestID);
            oval.setResult(resultID);
            XPathExpression eval = xpath.compile("./*[name()='oval-res:tested_item']");
            NodeList itemList = (NodeList) eval.evaluate(testNode, XPathConstants.NODESET);
            for (int j = 0; j < itemList.getLength() && j < 1; j++) {
                Element currItem = (Element) itemList.item(j);
                OvalItem item = foundItems.get(Integer.parseInt(currItem.getAttribute("item_id")));
                if (item != null) {
                    oval.addItem(item);
                }
            }
        }
    }

    /**
     * For each definition element, collects the test_ref of every criterion at any depth, so
     * nested criteria count too, and the set removes repeated references. Only references that
     * parseTests produced are kept. A definition with none maps to an empty set, which adds
     * nothing to rules. A repeated definition_id keeps the last set.
     */
    private Map<String, Set<OvalTestResult>> parseDefinitionResults(NodeList definitionList,
                                                                    Map<String, OvalTestResult> tests) throws XPathExpressionException {
        Map<String, Set<OvalTestResult>> definitions = new HashMap<>();
        XPath xpath = XPathFactory.newInstance()
                .newXPath();
        for (int i = 0; i < definitionList.getLength(); i++) {
            Node n = definitionList.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element defElement = (Element) n;
                String definitionID = defElement.getAttribute("definition_id");
                Set<String> testRefs = new HashSet<>();
                XPathExpression criterionNodeEval = xpath
                        .compile(".//*[name()='oval-res:criterion']");
                NodeList criterionNodes = (NodeList) criterionNodeEval.evaluate(defElement, XPathConstants.NODESET);
                for (int j = 0; j < criterionNodes.getLength(); j++) {
                    Element criterionNode = (Element) criterionNodes.item(j);
                    String testRef = criterionNode.getAttribute("test_ref");
                    testRefs.add(testRef);
                }
                Set<OvalTestResult> defTests = new HashSet<>();
                for (String testRef : testRefs) {
                    if (tests.containsKey(testRef)) {
                        defTests.add(tests.get(testRef));
                    }
                }
                definitions.put(definitionID, defTests);
            }
        }
        return definitions;
    }

    /**
     * Turns every element whose qualified name contains _test into an OvalTestResult keyed by its
     * id attribute. It copies the element's descriptive attributes and links the states the
     * element references.
     */
    private Map<String, OvalTestResult> parseTests(Document doc, Map<String, OvalState> states)
            throws XPathExpressionException {
        Map<String, OvalTestResult> tests = new HashMap<>();
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();
        XPathExpression testsExpr = xpath.compile("//*[contains(name(), '_test')]");
        NodeList testNodes = (NodeList) testsExpr.evaluate(doc, XPathConstants.NODESET);

        for (int i = 0; i < testNodes.getLength(); i++) {
            Element testNode = (Element) testNodes.item(i);
            String id = testNode.getAttribute("id");
            String version = testNode.getAttribute("version");
            String comment = testNode.getAttribute("comment");
            String check = testNode.getAttribute("check");
            String checkExistence = testNode.getAttribute("checkExistence");
            String stateOperator = testNode.getAttribute("stateOperator");
            String testType = testNode.getNodeName();
            // Drops the five-character _test suffix; e.g. ind-def:textfilecontent54_test becomes
            // ind-def:textfilecontent54, with the prefix kept.
            testType = testType.substring(0, testType.length() - 5);
            OvalTestResult oval = new OvalTestResult(id, version, comment, check, checkExistence, stateOperator,
                    testType);
            XPathExpression stateExpr = xpath.compile("./*[contains(name(), 'state')]");
            NodeList stateNodes = (NodeList) stateExpr.evaluate(testNode, XPathConstants.NODESET);
            if (stateNodes.getLength() > 0) {
                for (int j = 0; j < stateNodes.getLength(); j++) {
                    Element stateNode = (Element) stateNodes.item(j);
                    // A state_ref not found among the parsed states adds null to the test.
                    OvalState state = states.get(stateNode.getAttribute("state_ref"));
                    oval.addState(state);
                }
            } else {
                XPathExpression objExpr = xpath.compile("./*[contains(name(), 'object')]");
                Element objectNode = (Element) objExpr.evaluate(testNode, XPathConstants.NODE);
            }
            tests.put(id, oval);
        }
        return tests;
    }

    /**
     * Writes one sheet named Report: a header row at index 0, then one row per asset, rule, test,
     * non-null item, state and state entity. An asset whose rules gained no tests therefore
     * produces no rows. The policy title is looked up once and repeated on every row.
     */
    private void exportExcelData(File outputFile, PolicyID policyID, Map<Long, OvalAsset> ovalAssets) throws IOException {
        String policyTitle = NexsharedAvoidUsingMeBeanProvider.getPolicyRepository().getPolicy(policyID, false).getTitle();
        try (XSSFWorkbook workbook = new XSSFWorkbook();
             FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            XSSFSheet sheet = workbook.createSheet("Report");
            int headerIndex = 0;
            XSSFRow headerRow = sheet.createRow(headerIndex++);
            int headerColumns = 0;
            String[] headers = {"IP Address", "Hostname", "OS Make", "OS Ver", "User Defined Policy", "Compliance Rule", "Rule Result",
                    "Test Name", "Value Location", "Expected Value", "Found Value", "CVE if applicable", "Fix Suggestion"};
            for (String header : headers) {
                Cell cell = headerRow.createCell(headerColumns++);
                cell.setCellValue(header);
            }
            for (OvalAsset asset : ovalAssets.values()) {
                for (OvalRule rule : asset.getRules().values()) {
                    for (OvalTestResult test : rule.getTests()) {
                        for (OvalItem item : test.getItems()) {
                            if (item == null) {
                                continue;
                            }
                            Map<String, String> itemEntities = item.getEntities();
                            for (OvalState state : test.getStates()) {
                                Map<String, Pair<String, String>> stateEntities = state.getEntities();
                                for (final Map.Entry<String, Pair<String, String>> entry : stateEntities.entrySet()) {
                                    String expectedEntity = entry.getKey();
                                    String expectedValue = entry.getValue().getA();
                                    String expectedOperation = entry.getValue().getB();
                                    String foundValue = itemEntities.get(expectedEntity);
                                    // headerIndex continues from 1 after the header, so data rows
                                    // follow it without gaps.
                                    XSSFRow row = sheet.createRow(headerIndex++);
                                    int column = 0;
                                    Cell ipAddrColumn = row.createCell(column++);
                                    ipAddrColumn.setCellValue(asset.getIP());
                                    Cell hostnameColumn = row.createCell(column++);
                                    hostnameColumn.setCellValue(asset.getHostname());
                                    Cell productColumn = row.createCell(column++);
                                    productColumn.setCellValue(asset.getProduct());
                                    Cell productVerColumn = row.createCell(column++);
                                    productVerColumn.setCellValue(asset.getProductVersion());
                                    Cell policyTitleColumn = row.createCell(column++);
                                    policyTitleColumn.setCellValue(policyTitle);
                                    Cell ruleTitleColumn = row.createCell(column++);
                                    ruleTitleColumn.setCellValue(rule.getTitle());
                                    Cell ruleResultColumn = row.createCell(column++);
                                    // Only a P result, in any case, shows as Passed; any other
                                    // value, including null, shows as Failed.
                                    ruleResultColumn.setCellValue("P".equalsIgnoreCase(rule.getResult()) ? "Passed" : "Failed");
                                    Cell testNameColumn = row.createCell(column++);
                                    testNameColumn.setCellValue(test.getID());
                                    Cell valueLocationColumn = row.createCell(column++);
                                    // The state entity name, e.g. path, serves as the value
                                    // location.
                                    valueLocationColumn.setCellValue(entry.getKey());
                                    Cell expectedValColumn = row.createCell(column++);
                                    // Operation and expected value share one cell; e.g. the
                                    // operation pattern match with the value ^1$ becomes PATTERN
                                    // MATCH ^1$.
                                    expectedValColumn.setCellValue(expectedOperation.toUpperCase() + " " + expectedValue);
                                    Cell foundValColumn = row.createCell(column++);
                                    // Null when the item lacks the entity, either because
                                    // narrowing in export removed it or because the item never had
                                    // it.
                                    foundValColumn.setCellValue(foundValue);
                                    Cell cveColumn = row.createCell(column++);
                                    // This column is always written empty.
                                    cveColumn.setCellValue("");
                                    Cell fixColumn = row.createCell(column++);
                                    fixColumn.setCellValue((rule.getFixtext() != null) ? rule.getFixtext()
                                            .trim() : "");
                                }
                            }
                        }
                    }
                }
            }
            // The whole workbook is written once at the end; the try-with-resources then closes
            // the stream and the workbook.
            workbook.write(outputStream);
        }
    }
}
