/*
 * Turns one policy's OVAL definitions and each asset's ARF result components into per-rule test
 * results on the asset records held by the policy repository. The definitions are located, merged
 * into one temporary file when there are several, parsed once into a DOM, and the file is deleted.
 * For each ARF, states, objects and tests are rebuilt from that DOM. They then receive substituted
 * variable values, result strings, collected items and object flags, and each item is trimmed to
 * the entity names its test looks at. Definition results link definitions to tests, which are
 * added to rules through the policy's rule checks. Any parse failure, for any asset, ends the
 * whole call with an empty list.
 */
package com.belbeno.nexpose.policy.oval;

import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.merge.OvalDefinitionsMerge;
import com.belbeno.contracts.Contracts;
import com.belbeno.framework.plugin.oval.common.OvalExistenceEnumeration;
import com.belbeno.lang.Pair;
import com.belbeno.logging.ILogHandler;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.nex.domain.policy.IPolicyTestResultProvider;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.arf.AssetARFFile;
import com.belbeno.nex.domain.policy.oval.OvalAsset;
import com.belbeno.nex.domain.policy.oval.OvalItem;
import com.belbeno.nex.domain.policy.oval.OvalObject;
import com.belbeno.nex.domain.policy.oval.OvalRule;
import com.belbeno.nex.domain.policy.oval.OvalState;
import com.belbeno.nex.domain.policy.oval.OvalTestResult;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.warehouse.WarehouseExportException;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.policy.PolicyRepository;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds per-asset OVAL rule results for one policy. It parses the policy's OVAL definitions once,
 * then reads each asset's ARF components in a fixed order: system data, test results, collected
 * objects, definition results. Each asset gets its own objects, states and tests from the
 * definitions, which its results change in place.
 */
public class PolicyTestResultProvider implements IPolicyTestResultProvider
{

	/**
	 * Set through the setters below; all three must be set before getPolicyTestResults runs.
	 */
	private ARFFileRepository m_arfFileRepository;
	private PolicyFileSystem m_policyFileSystem;
	private PolicyRepository m_policyRepository;

	/**
	 * Qualified tag name matched exactly by getElementsByTagName, so the prefix in the results
	 * file must be literally "oval-res".
	 */
	private static final String DEFINITION_RESULTS_STRING = "oval-res:definition";
	/**
	 * Keys passed to getARFDataAsTempXmlFile, where a switch maps each key to a repository call;
	 * they also appear in its warning text.
	 */
	private static final String TEST_RESULTS_FILE = "test-results-file";
	private static final String DEFINITION_RESULTS_FILE = "definition-results-file";
	private static final String SYSTEM_DATA_FILE = "system-data-file";
	private static final String COLLECTED_OBJECTS_FILE = "collected-objects-file";

	private final static Logger LOGGER = LoggerFactory.getLogger(PolicyTestResultProvider.class);

	public void setArfFileRepository(ARFFileRepository arfFileRepository){
		// Stored only after Contracts.nonNullValue has been applied to it with a label for its
		// message; the other two setters follow the same pattern.
		this.m_arfFileRepository = Contracts.nonNullValue(arfFileRepository, "ARF file repository");
	}

	public void setPolicyFileSystem(PolicyFileSystem policyFileSystem){
		this.m_policyFileSystem = Contracts.nonNullValue(policyFileSystem, "policy file system");
	}
	
	public void setPolicyRepository(PolicyRepository policyRepository){
		this.m_policyRepository = Contracts.nonNullValue(policyRepository, "policy repository");
	}
	
	/**
	 * Returns the repository's asset records for the policy, with tests added to their rules in
	 * place. Assets listed by the repository but with no ARF are returned unchanged, and ARFs for
	 * assets the repository does not list are ignored.
	 */
	@Override
	public Collection<OvalAsset> getPolicyTestResults(
			PolicyID policyID, List<AssetARFFile> arfFiles, Map<String, String> extendedValues, ILogHandler logHandler)
					throws WarehouseExportException {
		Map<Long, OvalRule> ruleResults = new HashMap<Long, OvalRule>();
		
		// Declared outside the try so the finally block can delete the file whether or not parsing
		// succeeded.
		File definitions = null;
		Document definitionsDoc = null;
		try
		{
			definitions = findOvalDefinitionsFileByPolicyID(policyID);
			definitionsDoc = parseXML(definitions);

			logHandler.trace(LOGGER, "Parsing OVAL definitions file: {}", new Object[]{definitions.getAbsolutePath()});
		}
		catch (Exception e){
			// No asset can be processed without the definitions, so the call gives up with an
			// empty list.
			logHandler.error(LOGGER, LogUtils.format("An error occurred while parsing the OVAL definitions file.", LogUtils.forPolicy(policyID)), e);
			return Collections.emptyList();
		} finally
		{
			// Later steps use only the parsed Document, so the file is removed as soon as parsing
			// has been tried. A failed delete is logged but does not stop processing.
			if (definitions != null)
			{
				try
				{
					Files.deleteIfExists(definitions.toPath());
				}
				catch (IOException e)
				{
					logHandler.error(LOGGER, "Unable to remove OVAL definitions file.", e);
				}
			}
		}

		// Keyed by asset ID. The OvalAsset objects in this map are the ones mutated below and
		// returned at the end.
		Map<Long, OvalAsset> assetRuleResults = m_policyRepository.getAssetRuleResultsForPolicy(policyID);
		
		for(AssetARFFile arf : arfFiles){
			// Filled from this asset's test results file and used to resolve var_ref entities that
			// the extended values could not resolve.
			Map<String, String> testedVariables = new HashMap<String, String>();
			Long assetId = arf.getAssetID();
			AssetID assetKey = new AssetID(arf.getAssetID());
			// ARFs whose asset has no stored results for this policy are skipped without reading
			// any component.
			if(!assetRuleResults.containsKey(assetId))
				continue;
			Map<Long, OvalRule> rules = assetRuleResults.get(assetId).getRules();
			Map<Integer, OvalItem> items = new HashMap<Integer, OvalItem>();
			// Records each entity whose var_ref was not resolved, keyed by its owning state or
			// object plus the entity name, with the variable ID as value.
			Map<Pair<OvalState, String>, String> stateEntityRefs = new HashMap<Pair<OvalState, String>, String>();
			Map<Pair<OvalObject, String>, String> objectEntityRefs = new HashMap<Pair<OvalObject, String>, String>();
			Map<String, OvalObject> objects = null;
			Map<String, OvalTestResult> tests = null;
			try
			{
				// Rebuilt for every asset from the shared DOM, because substitution, flags,
				// results and items change these objects in place and must not carry over from one
				// asset to the next. The extended values act as the variable lookup here.
				Map<String, OvalState> states = parseStates(definitionsDoc, extendedValues, stateEntityRefs);
				objects = parseObjects(definitionsDoc, extendedValues, objectEntityRefs);
				tests = parseTests(definitionsDoc, states, objects);
			}
			catch (Exception e){
				logHandler.error(LOGGER, LogUtils.format("An error occurred while parsing the OVAL definitions file.", LogUtils.forPolicy(policyID)), e);
				return Collections.emptyList();
			}
			File inventory = null;
			
			try
			{
				// If the component is unavailable, the helper returns null, the next line then
				// throws, and the catch below ends the whole call with an empty list.
				inventory = getARFDataAsTempXmlFile(arf, SYSTEM_DATA_FILE, logHandler);
				logHandler.trace(LOGGER, "Parsing system data file: {}", new Object[]{inventory.getAbsolutePath()});
				Document inventoryDoc = parseXML(inventory);
				items = parseFoundItems(inventoryDoc);			
			}
			catch (Exception e){
				logHandler.error(LOGGER, LogUtils.format("An error occurred while parsing OVAL system data file.", LogUtils.forAsset(assetKey), LogUtils.forPolicy(policyID)));
				return Collections.emptyList();
			}
			finally
			{
				if (inventory != null)
				{
					try
					{
						Files.deleteIfExists(inventory.toPath());
					}
					catch (IOException e)
					{
						logHandler.error(LOGGER, "Unable to remove OVAL system data file.", e);
					}
				}
			}
			// An empty system data set is only a warning; tests will then carry no items.
			if (items.isEmpty()){
				logHandler.warn(LOGGER, LogUtils.format("There were no collected items.", LogUtils.forAsset(assetKey), LogUtils.forPolicy(policyID)));
			}
			
			
			File results = null;
			
			try
			{
				results = getARFDataAsTempXmlFile(arf, TEST_RESULTS_FILE, logHandler);
				logHandler.trace(LOGGER, "Parsing test results file: {}", new Object[]{results.getAbsolutePath()});
				Document resultsDoc = parseXML(results);
				parseTestedVariables(resultsDoc, testedVariables);
				// Values for var_ref entities that could not be resolved from the extended values
				// are filled in here, before parseTestResults, from this asset's tested_variable
				// values. The entity's operation is carried over unchanged.
				for (Entry<Pair<OvalState, String>, String> stateVarRef : stateEntityRefs.entrySet()) {
					OvalState state = stateVarRef.getKey().getA();
					String stateEntityName = stateVarRef.getKey().getB();
					String stateVarRefId = stateVarRef.getValue();
					if (testedVariables.containsKey(stateVarRefId))
					{
						// Entity map values are (value, operation) pairs. For example, a state
						// entity path whose var_ref v1 was unresolved holds (v1, equals); if this
						// asset reports v1 as /etc, it becomes (/etc, equals).
						String operation = state.getEntities().get(stateEntityName).getB();
						state.getEntities().put(stateEntityName, new Pair<String, String>(testedVariables.get(stateVarRefId), operation));
					}
				}
				for (Entry<Pair<OvalObject, String>, String> objVarRef : objectEntityRefs.entrySet()) {
					OvalObject object = objVarRef.getKey().getA();
					String objEntityName = objVarRef.getKey().getB();
					String objVarRefId = objVarRef.getValue();
					if (testedVariables.containsKey(objVarRefId))
					{
						String operation = object.getEntities().get(objEntityName).getB();
						object.getEntities().put(objEntityName, new Pair<String, String>(testedVariables.get(objVarRefId), operation));
					}
				}
				// Runs after substitution, and needs the items parsed above to attach tested items
				// to tests.
				parseTestResults(resultsDoc, tests, items);				
			}
			catch (Exception e){
				logHandler.error(LOGGER, LogUtils.format("An error occurred while parsing OVAL test results file.", LogUtils.forAsset(assetKey), LogUtils.forPolicy(policyID)));
				return Collections.emptyList();
			}
			finally
			{
				if (results != null)
				{
					try
					{
						Files.deleteIfExists(results.toPath());
					}
					catch (IOException e)
					{
						logHandler.error(LOGGER, "Unable to remove OVAL test results file.", e);
					}
				}
			}
			File objectsResults = null;
			
			try
			{
				objectsResults = getARFDataAsTempXmlFile(arf, COLLECTED_OBJECTS_FILE, logHandler);
				logHandler.trace(LOGGER, "Parsing collected objects file: {}", new Object[]{objectsResults.getAbsolutePath()});
				Document objectsResultsDoc = parseXML(objectsResults);
				// Sets the collected-object flag on the objects parsed for this asset.
				parseCollectedObjects(objectsResultsDoc, objects);
			}
			catch (Exception e){
				logHandler.error(LOGGER, LogUtils.format("An error occurred while parsing OVAL collected objects file.", LogUtils.forAsset(assetKey), LogUtils.forPolicy(policyID)));
				return Collections.emptyList();
			}
			finally
			{
				if (objectsResults != null)
				{
					try
					{
						Files.deleteIfExists(objectsResults.toPath());
					}
					catch (IOException e)
					{
						logHandler.error(LOGGER, "Unable to remove OVAL collected objects file.", e);
					}
				}
			}
		
			
			
			//trim the items
			for(OvalTestResult ovalTestResult : tests.values()){
				Set<String> entityNames = new HashSet<>();
				OvalObject ovalObject = ovalTestResult.getObject();
				if(ovalObject != null){
					entityNames.addAll(ovalObject.getEntities().keySet());
				}
				if(!OvalExistenceEnumeration.NONE_EXIST.equals(OvalExistenceEnumeration.getOvalExistence(ovalTestResult.getCheckExistence()))){
					for (OvalState state : ovalTestResult.getStates())
					{
						entityNames.addAll(state.getEntities().keySet());
					}
				}
				
				for(OvalItem ovalItem : ovalTestResult.getItems()){
					// Removing from the keySet view removes the matching entries from the item's
					// entity map.
					if(ovalItem != null)
						ovalItem.getEntities().keySet().retainAll(entityNames);
				}
			}
			
			//read the definition result file
			File definitionResults = null;
			try
			{
				// Maps each rule ID of the policy to the definition IDs it checks.
				Map<Long, Set<String>> policyRuleChecks = m_policyRepository.getPolicyRuleChecksByPolicy(policyID);
				definitionResults = getARFDataAsTempXmlFile(arf, DEFINITION_RESULTS_FILE, logHandler);
				logHandler.trace(LOGGER, "Parsing definitions results file: {}", new Object[]{definitionResults.getAbsolutePath()});
				Document definitionResultsDoc = parseXML(definitionResults);
				NodeList definitionResultsNodeList = definitionResultsDoc.getElementsByTagName(DEFINITION_RESULTS_STRING);
				// Maps definition IDs to the tests their criteria reference, for this asset only.
				Map<String, Set<OvalTestResult>> defToTests = parseDefinitionResults(definitionResultsNodeList, tests);

				for (Entry<Long, Set<String>> entry : policyRuleChecks.entrySet()) {
					Long entryRuleId = entry.getKey();
					Set<String> defIds = entry.getValue();
					OvalRule rule = rules.get(entryRuleId);
					for (String defId : defIds) {
						// Definitions that are absent from this asset's results have no entry and
						// add nothing to the rule.
						Set<OvalTestResult> ruleTests = defToTests.get(defId);
						if (ruleTests != null)
							rule.addTests(ruleTests);
					}
				}
			}
			catch (Exception e)
			{
				logHandler.error(LOGGER, LogUtils.format("An error occurred while parsing OVAL definitions results file.", LogUtils.forAsset(assetKey), LogUtils.forPolicy(policyID)));
				return Collections.emptyList();
			}
			finally
			{
				if (definitionResults != null)
				{
					try
					{
						Files.deleteIfExists(definitionResults.toPath());
					}
					catch (IOException e)
					{
						logHandler.error(LOGGER, "Unable to remove OVAL definitions results file.", e);
					}
				}
			}
		}
		
		// Includes every asset the repository returned, whether or not an ARF was processed for
		// it.
		return assetRuleResults.values();
	}
	
	/**
	 * A null list becomes an IOException, an empty list a FileNotFoundException, and a single file
	 * is returned as is. Two or more files are merged into a new temporary file. The caller
	 * deletes whatever is returned.
	 */
	private File findOvalDefinitionsFileByPolicyID(PolicyID policyID) throws IOException, JAXBException, ValidatorException {
		List<File> defs = m_policyFileSystem.getPolicyBenchmarkOVALDefinitionsFiles(policyID.getPolicyBenchmarkID());
		if(defs == null)
		{
			throw new IOException("Policy not found: " + policyID);
		}
		if(defs.isEmpty())
		{
			throw new FileNotFoundException("No OVAL definitions file found corresponding to policy ID: " + policyID);
		}
		else if(defs.size() == 1){
			return defs.get(0);
		}
		else {
			// createTempFile picks a unique name in the default temp directory. The merge is told
			// that directory and name, and doMerge returns the file to use.
			File mergedDefinitions = File.createTempFile("merged-oval-definitions", ".xml");
			// Cleanup at JVM exit, in case the caller's delete does not happen.
			mergedDefinitions.deleteOnExit();

			OvalDefinitionsMerge ovalDefinitionsMerge = new OvalDefinitionsMerge(defs, mergedDefinitions.getParentFile(), mergedDefinitions.getName());
			return ovalDefinitionsMerge.doMerge();
		}
	}

	/**
	 * A new factory is built for each call. If the parser does not support one of the features,
	 * setFeature throws ParserConfigurationException, which propagates to the caller's catch.
	 */
	private Document parseXML(File xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs from being resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
	    return docBuilder.parse(xml);
	}
	
	/**
	 * Matches every element whose qualified name contains tested_variable, at any depth, keyed by
	 * its variable_id attribute. If the same ID appears more than once, the last value in document
	 * order replaces earlier ones.
	 */
	private void parseTestedVariables(Document doc, Map<String, String> variables) throws XPathExpressionException, DOMException {
	    XPath xPath = XPathFactory.newInstance().newXPath();
	    String nodeString = "//*[contains(name(), 'tested_variable')]";
	    NodeList nodeList = (NodeList) xPath.compile(nodeString).evaluate(doc, XPathConstants.NODESET);
	    for (int i = 0; i < nodeList.getLength(); i++) {
	        Element node = (Element) nodeList.item(i);
	        String variableId = node.getAttribute("variable_id");
	        variables.put(variableId, node.getTextContent());
	    }
	}
	
	/**
	 * Reads every child of any element whose name contains states. Each child's own children
	 * become entities, named by the local part of the tag, with an operation that defaults to
	 * equals when absent. A state whose ID repeats replaces the earlier one in the map.
	 */
	private Map<String, OvalState> parseStates(
			Document doc,
			Map<String, String> testedVariables,
			Map<Pair<OvalState, String>, String> stateEntityRefs) throws XPathExpressionException {
		Map<String, OvalState> states = new HashMap<String, OvalState>();
	    XPath xPath = XPathFactory.newInstance().newXPath();
	    String stateString = "//*[contains(name(), 'states')]/*";
	    NodeList stateNodes = (NodeList) xPath.compile(stateString).evaluate(doc, XPathConstants.NODESET);

	    for (int i = 0; i < stateNodes.getLength(); i++) {
	    	Element stateNode = (Element) stateNodes.item(i);

	    	String stateId = stateNode.getAttribute("id");
	    	String version = stateNode.getAttribute("version");
	    	
	    	OvalState state = new OvalState(stateId, version);
	    	
	    	String entitiesString = "./*";
	    	NodeList entityNodes = (NodeList) xPath.compile(entitiesString).evaluate(stateNode, XPathConstants.NODESET);
	    	
	    	for (int j = 0; j < entityNodes.getLength(); j++) {
	    		Element entityNode = (Element) entityNodes.item(j);
	    		// Strips any namespace prefix, so ind:path and path both give path.
	    		String[] nodeNameSplit = entityNode.getNodeName().split(":");
	    		String entityName = nodeNameSplit[nodeNameSplit.length-1];
	    		String operation = entityNode.getAttribute("operation");
	    		if (operation == null || operation.isEmpty()) {
	    			operation = OvalOperationEnumeration.EQUALS.getValue();
	    		}
	    		String entityValue;
	    		// A var_ref found in the lookup is replaced by its value. Otherwise the variable
	    		// ID itself is stored as the value, and the entity is recorded so a later step can
	    		// substitute it.
	    		if (entityNode.hasAttribute("var_ref")) {
	    			String testedVarId = entityNode.getAttribute("var_ref");
	    			if (testedVariables.containsKey(testedVarId)) {
	    				entityValue = testedVariables.get(entityNode.getAttribute("var_ref"));
	    			}
	    			else {
	    				entityValue = testedVarId;
	    				stateEntityRefs.put(new Pair<OvalState, String>(state, entityName), testedVarId);
	    			}
	    		}
	    		else {
	    			entityValue = entityNode.getTextContent();
	    		}
	    		
	    		state.addEntity(entityName, entityValue, operation);
	    	}
	    	
	    	states.put(stateId, state);
	    }
	    return states;
	}
	
	/**
	 * Builds objects the same way as parseStates, from children of any element whose name contains
	 * objects, with unresolved var_ref entities recorded in objectEntityRefs.
	 */
	private Map<String, OvalObject> parseObjects(
			Document doc,
			Map<String, String> testedVariables,
			Map<Pair<OvalObject, String>, String> objectEntityRefs) throws XPathExpressionException {
		Map<String, OvalObject> objects = new HashMap<String, OvalObject>();
	    XPath xPath = XPathFactory.newInstance().newXPath();
	    String objectString = "//*[contains(name(), 'objects')]/*";
	    NodeList objectNodes = (NodeList) xPath.compile(objectString).evaluate(doc, XPathConstants.NODESET);
	    
	    for (int i = 0; i < objectNodes.getLength(); i++) {
	    	Element objectNode = (Element) objectNodes.item(i);
	    	
	    	String objectId = objectNode.getAttribute("id");
	    	String version = objectNode.getAttribute("version");
			
	    	OvalObject object = new OvalObject(objectId, version);
	    	
	    	String entitiesString = "./*";
	    	NodeList entityNodes = (NodeList) xPath.compile(entitiesString).evaluate(objectNode, XPathConstants.NODESET);
	    	for (int j = 0; j < entityNodes.getLength(); j++) {
	    		Element entityNode = (Element) entityNodes.item(j);
	    		String[] nodeNameSplit = entityNode.getNodeName().split(":");
	    		String entityName = nodeNameSplit[nodeNameSplit.length-1];
	    		
	    		// set children are not entities and are left out of the object.
	    		if ("set".equals(entityName))
	    			continue;
	    		
	    		String operation = entityNode.getAttribute("operation");
	    		if (operation == null || operation.isEmpty()) {
	    			operation = OvalOperationEnumeration.EQUALS.getValue();
	    		}
	    		String entityValue;
	    		if (entityNode.hasAttribute("var_ref")) {
	    			String testedVarId = entityNode.getAttribute("var_ref");
	    			if (testedVariables.containsKey(testedVarId)) {
	    				entityValue = testedVariables.get(entityNode.getAttribute("var_ref"));
	    			}
	    			else {
	    				entityValue = testedVarId;
	    				objectEntityRefs.put(new Pair<OvalObject, String>(object, entityName), testedVarId);
	    			}
	    		}
	    		else {
	    			entityValue = entityNode.getTextContent();
	    		}
	    		object.addEntity(entityName, entityValue, operation);
	    	}
	    	
	    	objects.put(objectId, object);
	    }
	    return objects;
	}
	
	/**
	 * Builds one test for each element whose name contains _test, keyed by id. The type is the
	 * tag's local name, and attributes that are absent read as empty strings under DOM rules.
	 * none_exist tests get their referenced object; all other tests get their referenced states
	 * and no object.
	 */
	private Map<String, OvalTestResult> parseTests(
			Document doc,
			Map<String, OvalState> states,
			Map<String, OvalObject> objects) throws XPathExpressionException {
		Map<String, OvalTestResult> tests = new HashMap<String, OvalTestResult>();
	    XPath xPath = XPathFactory.newInstance().newXPath();
	    String testString = "//*[contains(name(), '_test')]";
	    NodeList testNodes = (NodeList) xPath.compile(testString).evaluate(doc, XPathConstants.NODESET);
	    
	    for (int i = 0; i < testNodes.getLength(); i++) {
	    	Element testNode = (Element) testNodes.item(i);
	    	String id = testNode.getAttribute("id");
	    	String version = testNode.getAttribute("version");
	    	String comment = testNode.getAttribute("comment");
	    	String check = testNode.getAttribute("check");
	    	String checkExistence = testNode.getAttribute("check_existence");
	    	String stateOperator = testNode.getAttribute("state_operator");
	    	String[] typeSplit = testNode.getNodeName().split(":");
	    	String type = typeSplit[typeSplit.length-1];
	    	
			OvalTestResult test = new OvalTestResult(id, version, comment, check, checkExistence, stateOperator, type);
	    	
			if (OvalExistenceEnumeration.NONE_EXIST.equals(OvalExistenceEnumeration.getOvalExistence(test.getCheckExistence()))) {
				// A NODE result is the first matching child in document order. A none_exist test
				// with no such child is dropped and never reaches the map.
				String objString = "./*[contains(name(), 'object')]";
				Element objNode = (Element) xPath.compile(objString).evaluate(testNode, XPathConstants.NODE);
				if (objNode == null)
					continue;
				String objectId = objNode.getAttribute("object_ref");
	    		test.setObject(objects.get(objectId));
	    	}
	    	else {
	    		String stateString = "./*[contains(name(), 'state')]";
	    		NodeList stateNodes = (NodeList) xPath.compile(stateString).evaluate(testNode, XPathConstants.NODESET);
	    		
	    		for (int j = 0; j < stateNodes.getLength(); j++) {
	    			Element stateNode = (Element) stateNodes.item(j);
	    			String stateId = stateNode.getAttribute("state_ref");
	    			test.addState(states.get(stateId));
	    		}			
	    	}
	    	
	    	tests.put(id, test);
	    }
	    return tests;
	}
	
	/**
	 * Reads every child of any element whose name contains system_data as an item with an integer
	 * id. Its children become entity name and text pairs. A non-numeric id throws
	 * NumberFormatException, which the caller treats as a parse failure.
	 */
	private Map<Integer, OvalItem> parseFoundItems(Document doc) throws XPathExpressionException {
		Map<Integer, OvalItem> items = new HashMap<Integer, OvalItem>();
	    XPath xPath = XPathFactory.newInstance().newXPath();
	    String itemString = "//*[contains(name(), 'system_data')]/*";
	    NodeList itemNodes = (NodeList) xPath.compile(itemString).evaluate(doc, XPathConstants.NODESET);
	    for (int i = 0; i < itemNodes.getLength(); i++) {
	    	Element itemNode = (Element) itemNodes.item(i);
	    	Integer itemId = Integer.parseInt(itemNode.getAttribute("id"));	    	
	    	OvalItem item = new OvalItem(itemId);
	    	
	    	String itemEntityString = "./*";
	    	NodeList itemEntityNodes = (NodeList) xPath.compile(itemEntityString).evaluate(itemNode, XPathConstants.NODESET);
	    	for (int j = 0; j < itemEntityNodes.getLength(); j++) {
	    		Element itemEntityNode = (Element) itemEntityNodes.item(j);
	    		String[] nodeNameSplit = itemEntityNode.getNodeName().split(":");
	    		String entityName = nodeNameSplit[nodeNameSplit.length-1];
	    		String entityValue = itemEntityNode.getTextContent();
	    		item.addEntity(entityName, entityValue);
	    	}
	    	items.put(itemId, item);
	    }
	    return items;
	}
	
	/**
	 * For each child of collected_objects, looks up the object by its id and stores the flag
	 * attribute on it.
	 */
	private void parseCollectedObjects(Document doc, Map<String, OvalObject> objects) throws XPathExpressionException {
	    XPath xPath = XPathFactory.newInstance().newXPath();
	    String objectString = "//*[contains(name(), 'collected_objects')]/*";
	    NodeList objectNodes = (NodeList) xPath.compile(objectString).evaluate(doc, XPathConstants.NODESET);
	    for (int i = 0; i < objectNodes.getLength(); i++) {
	    	Element objectNode = (Element) objectNodes.item(i);
	    	OvalObject object = objects.get(objectNode.getAttribute("id"));
	    	String objectFlagStatus = objectNode.getAttribute("flag");
	    	object.setFlag(objectFlagStatus);
	    }
	}
	
	/**
	 * Matches test result elements by the exact qualified name oval-res:test. Results whose
	 * test_id is not a known test are skipped. Each remaining test gets its result string and
	 * tested items looked up in the system data items.
	 */
	private void parseTestResults(Document doc, Map<String, OvalTestResult> tests, Map<Integer, OvalItem> items) throws XPathExpressionException {
	    XPath xPath = XPathFactory.newInstance().newXPath();
	    String testResultString = "//*[name()='oval-res:test']";
	    NodeList testResultNodes = (NodeList) xPath.compile(testResultString).evaluate(doc, XPathConstants.NODESET);
	    
	    for (int i = 0; i < testResultNodes.getLength(); i++) {
	    	Element testResultNode = (Element) testResultNodes.item(i);
	    	String testId = testResultNode.getAttribute("test_id");
	    	String testResult = testResultNode.getAttribute("result");
	    	
	    	OvalTestResult test = tests.get(testId);
	    	if (test == null)
	    		continue;
	    	test.setResult(testResult);
	    	String testedItemNodeString = "./*[name()='oval-res:tested_item']";
	    	NodeList testedItemNodes = (NodeList) xPath.compile(testedItemNodeString).evaluate(testResultNode, XPathConstants.NODESET);
	    	
	    	// The j < 1 bound means at most the first tested_item of each test is attached. An
	    	// item ID with no system data item adds nothing.
	    	for (int j = 0; j < testedItemNodes.getLength() && j < 1; j++) {
	    		Element testedItemNode = (Element) testedItemNodes.item(j);
	    		Integer testedItemId =  Integer.parseInt(testedItemNode.getAttribute("item_id"));
	    		OvalItem item = items.get(testedItemId);
	    		if (item == null)
	    			continue;
	    		test.addItem(item);
	    	}
	    }
	}
	
	/**
	 * For each definition element, collects the known tests named by test_ref on criterion
	 * elements at any depth below it. Unknown test references are skipped, a definition with no
	 * known tests still maps to an empty set, and a repeated definition_id keeps the last set.
	 */
	private Map<String, Set<OvalTestResult>> parseDefinitionResults(NodeList definitionResultNodes, Map<String, OvalTestResult> tests) throws XPathExpressionException {
		Map<String, Set<OvalTestResult>> definitions = new HashMap<String, Set<OvalTestResult>>();
		XPath xPath = XPathFactory.newInstance().newXPath();
		
		String idAttr = "definition_id";
		String criterionString = ".//*[name()='oval-res:criterion']";
		for (int i = 0; i < definitionResultNodes.getLength(); i++) {
	    	Node defNode = definitionResultNodes.item(i);
	    	if (defNode.getNodeType() != Node.ELEMENT_NODE)
	    		continue;
	    	
	    	Element defElem = (Element) defNode;
	    	String defId = defElem.getAttribute(idAttr);
	    	
	    	Set<OvalTestResult> defTests = new HashSet<OvalTestResult>();
	    	NodeList criteriaResultNodes = (NodeList) xPath.compile(criterionString).evaluate(defNode, XPathConstants.NODESET);
	    	
	    	for (int j = 0; j < criteriaResultNodes.getLength(); j++) {
	    		Element criterionElem = (Element) criteriaResultNodes.item(j);
	    		String testId = criterionElem.getAttribute("test_ref");
	    		if (!tests.containsKey(testId))
	    			continue;
	    		
	    		OvalTestResult test = tests.get(testId);
	    		defTests.add(test);
	    	}

			definitions.put(defId, defTests);
		}
		
		return definitions;
	}
	
	/**
	 * Returns a temporary file holding one ARF component, or null when the ARF is null or the
	 * repository has nothing. Component result files read test, definition and collected-object
	 * data by section name through one call. System data always comes from its own call, and an
	 * unrecognised key throws IllegalArgumentException.
	 */
	private File getARFDataAsTempXmlFile(AssetARFFile arf, String requestedFile, ILogHandler logHandler) throws IOException{
		File result = null;
		if(arf == null)
			return result;
		switch (requestedFile)
		{
			case TEST_RESULTS_FILE:
				if (m_arfFileRepository.isComponentResultFile(arf))
				{
					result = m_arfFileRepository.getOvalResultsDataAsTempFileForARF(arf, "tests");
				}
				else
				{
					result = m_arfFileRepository.getTestResultsDataAsTempFile(arf);
				}
				break;
			case DEFINITION_RESULTS_FILE:
				if (m_arfFileRepository.isComponentResultFile(arf))
				{
					result = m_arfFileRepository.getOvalResultsDataAsTempFileForARF(arf, "definitions");
				}
				else
				{
					result = m_arfFileRepository.getDefinitionResultsDataAsTempFile(arf);
				}
				break;
			case COLLECTED_OBJECTS_FILE:
				if (m_arfFileRepository.isComponentResultFile(arf))
				{
					result = m_arfFileRepository.getOvalResultsDataAsTempFileForARF(arf, "collected_objects");
				}
				else
				{
					result = m_arfFileRepository.getCollectedObjectsDataAsTempFile(arf);
				}
				break;
			case SYSTEM_DATA_FILE:
				result = m_arfFileRepository.getSystemDataAsTempFile(arf);
				break;
			default:
				throw new IllegalArgumentException("Unknown ARF file component reference: " + requestedFile);
		}
		// The warning names the component key together with the policy parsed from the ARF and its
		// asset. The null is still returned to the caller.
		if(result == null)
			logHandler.warn(LOGGER, LogUtils.format(requestedFile + " file is not available", LogUtils.forPolicy(PolicyID.parsePolicyID(arf.getPolicyID())), LogUtils.forAsset(new AssetID(arf.getAssetID()))));

		return result;
	}
}
