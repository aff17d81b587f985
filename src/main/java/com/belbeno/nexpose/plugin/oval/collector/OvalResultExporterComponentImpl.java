/*
 * Writes the OVAL result export of a policy scan as XML fragments. Definitions, tests and
 * collected objects go into one file per OVAL component (compliance, patches, CPE inventory),
 * while system data goes into a single shared file. The constructor works out which components the
 * policy uses, and each per-component write method only handles those. The write methods share
 * state and must run in order: writeDefinitions records the tests each component wrote,
 * writeOvalTests reads those and records the objects its tests reference, and
 * writeCollectedObjects reads that object record. Run out of order, the later files get no
 * content.
 */
package com.belbeno.nexpose.plugin.oval.collector;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.plugin.oval.OvalObjectAttributes;
import com.belbeno.assessment.policy.plugin.oval.collector.OVALComponentEnumeration;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.TypedOvalObjectID;
import com.belbeno.framework.plugin.oval.result.OvalCollectedObject;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.handlers.plugin.oval.OvalTest;
import com.belbeno.handlers.plugin.oval.collector.OvalObjectResultCache;
import com.belbeno.handlers.plugin.oval.collector.OvalResult;
import com.belbeno.handlers.plugin.oval.collector.OvalResultCache;
import com.belbeno.handlers.plugin.oval.collector.OvalTestResultCache;
import com.belbeno.log.ILogSink;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OvalResultExporterComponentImpl extends OvalResultExporterAbstract {

    private final Policy m_policy;
    private final List<OvalItem> m_ovalItemsList;
    /**
     * Supplies the name passed with each item to writeItemType in the system data file; an item
     * with no entry is passed a null name.
     */
    private final Map<OvalItem, String> m_ovalItemToNameMap;
    /**
     * Passed unchanged to the definitions reconstructor for each component.
     */
    private final Map<PolicyCheckID, Set<PolicyCheckID>> m_checkDependents;
    /**
     * CPE checks, used both to detect extra components at construction and, through a read-only
     * view, by the definitions reconstructor.
     */
    private final Map<PolicyCheckID, PolicyCheck> m_cpeCheckIDs;
    private final ILogSink m_logSink;
    private final OvalObjectResultCache m_ovalObjectResultCache;
    /**
     * Components found by checkComponentExists at construction; each per-component write method
     * skips any component not in this set.
     */
    private final Set<OVALComponentEnumeration> m_existingComponents;
    /**
     * Filled by writeTestForComponent with every object its written tests reference, keyed by
     * component, and read by writeCollectedObjectsForComponent, so it stays empty until
     * writeOvalTests has run.
     */
    private final Map<OVALComponentEnumeration, Set<IOvalObject>> m_objectRefsReferencedByComponent = new HashMap<>();
    private final OvalResultCache m_ovalResultCache;
    // the set of tests that are referenced by each component.
    private final Map<OVALComponentEnumeration, Set<OvalTest>> m_testRefsReferencedByComponent = new HashMap<>();

    public OvalResultExporterComponentImpl(final Path direcotyrPath, final Policy policy, final List<OvalTest> ovalTestResults, final List<OvalItem> ovalItemsList, final Set<IOvalObject> ovalObjectsSet, final Map<OvalItem, String> ovalItemToNameMap, final FileSystem fileSystem, final Map<PolicyCheckID, Set<PolicyCheckID>> checkDependents, final Map<PolicyCheckID, PolicyCheck> policyCheckIDS, final OvalTestResultCache testResultCacheMap, final OvalObjectResultCache objectResultCache, final OvalResultCache ovalResultCache, final ILogSink log, final Map<PolicyCheckID, PolicyCheck> cpeCheckIDs, final Map<PolicySource, List<PolicyCheckID>> policySourceCheckIDs) {
        super(direcotyrPath, fileSystem, policyCheckIDS, testResultCacheMap, policySourceCheckIDs);
        // m_policy and m_cpeCheckIDs are read by checkComponentExists, so they are assigned before
        // that call at the end of the constructor; calling it earlier would read null fields.
        m_policy = policy;
        m_ovalItemsList = ovalItemsList;
        m_ovalItemToNameMap = ovalItemToNameMap;
        m_checkDependents = checkDependents;
        m_cpeCheckIDs = cpeCheckIDs;
        m_logSink = log;
        m_ovalObjectResultCache = objectResultCache;
        m_ovalResultCache = ovalResultCache;
        // find out which components exists in the policy scan
        m_existingComponents = checkComponentExists();
    }

    /**
     * Writes one definitions file per existing component in the fixed order compliance, patches,
     * CPE, and stores each component's written tests for writeOvalTests.
     */
    @Override
    public void writeDefinitions() throws IOException {
        if (m_existingComponents.contains(OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT)) {
            // The file name is "definitions" plus the component's result-file suffix plus ".xml";
            // try-with-resources closes the writer even when writing throws.
            try (Writer writer = OvalObjectsExporter.newWriter(getFileSystem().getPath(getPolicyPath().toString(), "definitions" + OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT.getComponentResultFileSuffix() + ".xml"))) {
                writeDefinitionsToWriter(m_policy, writer, OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT);
            }
        }
        if (m_existingComponents.contains(OVALComponentEnumeration.OVAL_PATCHES_COMPONENT)) {
            try (Writer writerPatch = OvalObjectsExporter.newWriter(getFileSystem().getPath(getPolicyPath().toString(), "definitions" + OVALComponentEnumeration.OVAL_PATCHES_COMPONENT.getComponentResultFileSuffix() + ".xml"))) {
                writeDefinitionsToWriter(m_policy, writerPatch, OVALComponentEnumeration.OVAL_PATCHES_COMPONENT);
            }
        }
        if (m_existingComponents.contains(OVALComponentEnumeration.CPE_INVENTORY_COMPONENT)) {
            try (Writer writerCPE = OvalObjectsExporter.newWriter(getFileSystem().getPath(getPolicyPath().toString(), "definitions" + OVALComponentEnumeration.CPE_INVENTORY_COMPONENT.getComponentResultFileSuffix() + ".xml"))) {
                writeDefinitionsToWriter(m_policy, writerCPE, OVALComponentEnumeration.CPE_INVENTORY_COMPONENT);
            }
        }
    }

    /**
     * System data is not split by component: every collected item goes into system_data.xml, whose
     * path is returned. With no items the file gets nothing, not even the enclosing element.
     */
    @Override
    public Path writeSystemCharacteristics() throws IOException {
        final Path systemCharacteristicsResultPath = getFileSystem().getPath(getPolicyPath().toString(), "system_data.xml");
        try (Writer writer = OvalObjectsExporter.newWriter(systemCharacteristicsResultPath)) {
            // The system_data element is indented 32 spaces and each item inside it 36.
            int indentationLevel = 32;
            final String itemIndent = OvalObjectsExporter.padEmptyString(indentationLevel);
            // This writes the opening line before writing each item in the system data
            if (!m_ovalItemsList.isEmpty()) {
                writer.append(itemIndent);
                writer.append("<oval-sc:system_data>");
                // indentation increases after start of new section
                indentationLevel += 4;
                for (final OvalItem ovalItem : m_ovalItemsList) {
                    // The item index comes from indexOf, which gives the position of the first
                    // element equal to the item, so items that compare equal all get that first
                    // position.
                    OvalObjectsExporter.writeItemType(m_ovalItemsList.indexOf(ovalItem), m_ovalItemToNameMap.get(ovalItem), ovalItem, writer, indentationLevel);
                    writer.flush();
                }
                writer.append("\n");
                writer.append(itemIndent);
                writer.append("</oval-sc:system_data>\n");
                writer.flush();
            }
        }
        return systemCharacteristicsResultPath;
    }

    /**
     * Same per-component layout as writeDefinitions, but for collected_objects files; the object
     * sets it reads are filled only by writeOvalTests, so it must run after that.
     */
    @Override
    public void writeCollectedObjects() throws IOException {
        if (m_existingComponents.contains(OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT)) {
            try (Writer writer = OvalObjectsExporter.newWriter(getFileSystem().getPath(getPolicyPath().toString(), "collected_objects" + OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT.getComponentResultFileSuffix() + ".xml"))) {
                writeCollectedObjectsForComponent(writer, OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT);
            }
        }
        if (m_existingComponents.contains(OVALComponentEnumeration.OVAL_PATCHES_COMPONENT)) {
            try (Writer writerPatch = OvalObjectsExporter.newWriter(getFileSystem().getPath(getPolicyPath().toString(), "collected_objects" + OVALComponentEnumeration.OVAL_PATCHES_COMPONENT.getComponentResultFileSuffix() + ".xml"))) {
                writeCollectedObjectsForComponent(writerPatch, OVALComponentEnumeration.OVAL_PATCHES_COMPONENT);
            }
        }
        if (m_existingComponents.contains(OVALComponentEnumeration.CPE_INVENTORY_COMPONENT)) {
            try (Writer writerCPE = OvalObjectsExporter.newWriter(getFileSystem().getPath(getPolicyPath().toString(), "collected_objects" + OVALComponentEnumeration.CPE_INVENTORY_COMPONENT.getComponentResultFileSuffix() + ".xml"))) {
                writeCollectedObjectsForComponent(writerCPE, OVALComponentEnumeration.CPE_INVENTORY_COMPONENT);
            }
        }
    }

    /**
     * Writes a tests file per component from the test sets recorded by writeDefinitions, and while
     * doing so records the referenced objects that writeCollectedObjects needs.
     */
    @Override
    public void writeOvalTests() throws IOException {
        if (m_existingComponents.contains(OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT)) {
            try (Writer writer = OvalObjectsExporter.newWriter(getFileSystem().getPath(getPolicyPath().toString(), "tests" + OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT.getComponentResultFileSuffix() + ".xml"))) {
                writeTestForComponent(writer, OVALComponentEnumeration.OVAL_COMPLIANCE_COMPONENT);
            }
        }
        if (m_existingComponents.contains(OVALComponentEnumeration.OVAL_PATCHES_COMPONENT)) {
            try (Writer writerPatch = OvalObjectsExporter.newWriter(getFileSystem().getPath(getPolicyPath().toString(), "tests" + OVALComponentEnumeration.OVAL_PATCHES_COMPONENT.getComponentResultFileSuffix() + ".xml"))) {
                writeTestForComponent(writerPatch, OVALComponentEnumeration.OVAL_PATCHES_COMPONENT);
            }
        }
        if (m_existingComponents.contains(OVALComponentEnumeration.CPE_INVENTORY_COMPONENT)) {
            try (Writer writerCPE = OvalObjectsExporter.newWriter(getFileSystem().getPath(getPolicyPath().toString(), "tests" + OVALComponentEnumeration.CPE_INVENTORY_COMPONENT.getComponentResultFileSuffix() + ".xml"))) {
                writeTestForComponent(writerCPE, OVALComponentEnumeration.CPE_INVENTORY_COMPONENT);
            }
        }
    }

    /*
     * Function finds out which component exists in the policy scan
     */
    private Set<OVALComponentEnumeration> checkComponentExists() {
        final Set<OVALComponentEnumeration> ovalComponents = new HashSet<>();
        final List<PolicyCheckID> policyCheckIDs = m_policy.getAllPolicyCheckIDs();
        // Each check ID maps to one component and the set drops repeats, so a policy of ten
        // compliance checks yields a single compliance entry.
        for (final PolicyCheckID policyID : policyCheckIDs) {
            final OVALComponentEnumeration componentEnum = OVALComponentEnumeration.identifyOVALComponentFromPolicySource(policyID);
            ovalComponents.add(componentEnum);
        }
        // check for additional components that may have been added to folder
        for (final PolicyCheck policyCPECheck : m_cpeCheckIDs.values()) {
            // A CPE check counts only if its policy source is in the same folder as the first
            // policy check's source. When the policy has no check IDs, the isEmpty test keeps
            // get(0) from running and no CPE component is added.
            if (!policyCheckIDs.isEmpty() && OvalObjectsExporter.isPolicySourceInSameFolder(policyCheckIDs.get(0).getPolicySource(), policyCPECheck.getPolicyCheckID().getPolicySource())) {
                final OVALComponentEnumeration componentEnum = OVALComponentEnumeration.identifyOVALComponentFromPolicySource(policyCPECheck.getPolicyCheckID());
                ovalComponents.add(componentEnum);
            }
        }
        return ovalComponents;
    }

    private void writeDefinitionsToWriter(final Policy policy, final Writer writer, final OVALComponentEnumeration specifiedComponentEnumeration) throws IOException {
        // Writes the definition data section by calling functions in the
        // OvalDefinitionReconstructor and finishing it off here with the
        // closing flag. Calling the reconstructOvalDefinitions() will write
        // definitions data out for policy scan
        final int indentationLevel = 28;
        // The definitions element sits at 28 spaces; the results exporter is given 32, so each
        // definition is one step of 4 deeper.
        final String itemIndent = OvalObjectsExporter.padEmptyString(indentationLevel);
        writer.append(itemIndent);
        writer.append("<oval-res:definitions>\n");
        // The reconstructor writes through a results exporter on this same writer, using the
        // superclass's test result cache, and gets read-only views of the check maps.
        final OvalDefinitionsReconstructor ovalReconstructor = new OvalDefinitionsReconstructor(policy, new OvalDefinitionResultsExporter(writer, 32, getOvalTestResultCache(), m_logSink), m_checkDependents, Collections.unmodifiableMap(getPolicyCheckIDs()), Collections.unmodifiableMap(m_cpeCheckIDs), m_logSink, specifiedComponentEnumeration, getCheckAllSources());
        // This is the big part that writes all of the definitions data
        try {
            ovalReconstructor.reconstructOvalDefinitions();
            // store the tests written for the component so they can be exported later
            m_testRefsReferencedByComponent.put(specifiedComponentEnumeration, ovalReconstructor.getWrittenTests());
        } catch (final RuntimeException e) {
            // An IOException that arrives as the cause of a RuntimeException is rethrown as
            // itself, so callers see the checked exception; any other runtime exception passes
            // through as is. On both paths this component gets no entry in the tests map and the
            // closing tag is not written.
            final Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw e;
        }
        writer.append(itemIndent);
        writer.append("</oval-res:definitions>\n");
        writer.flush();
    }

    private void writeCollectedObjectsForComponent(final Writer objectWriter, final OVALComponentEnumeration specifiedComponentEnumeration) throws IOException {
        final Set<IOvalObject> ovalObjects = m_objectRefsReferencedByComponent.get(specifiedComponentEnumeration);
        // No entry means writeOvalTests has not run for this component or none of its tests
        // referenced objects; the method then writes nothing, not even the enclosing element.
        if ((ovalObjects == null) || ovalObjects.isEmpty()) {
            return;
        }
        // With no collected items at all, nothing is written either.
        if (m_ovalItemsList.isEmpty()) {
            return;
        }
        int indentationLevel = 32;
        // This writes the opening line before writing each item in the collected objects block
        final String itemIndent = OvalObjectsExporter.padEmptyString(indentationLevel);
        objectWriter.append(itemIndent);
        objectWriter.append("<oval-sc:collected_objects>");
        indentationLevel += 4;
        // Iteration follows the HashSet filled by writeTestForComponent, so object order in the
        // file is not fixed.
        for (final IOvalObject currentObject : ovalObjects) {
            final PolicyBenchmarkID policyBenchmarkID = m_policy.getPolicyBenchmarkID();
            // The cache key is the string form of an ID built from the object's ID, its version
            // and the policy benchmark ID, the same key writeTestForComponent uses.
            final TypedOvalObjectID typedOvalObjectID = new TypedOvalObjectID(currentObject.getID(), currentObject.getVersion(), policyBenchmarkID.getID());
            final OvalCollectedObject ovalCollectedObject = m_ovalObjectResultCache.getCachedResource(typedOvalObjectID.toString());
            // Only objects that are OvalObjectAttributes are written; others are skipped, though
            // the writer is still flushed.
            if (currentObject instanceof OvalObjectAttributes) {
                writeObject(objectWriter, ovalCollectedObject, ((OvalObjectAttributes) currentObject), m_ovalItemsList, indentationLevel);
            }
            objectWriter.flush();
        }
        objectWriter.append("\n");
        objectWriter.append(itemIndent);
        objectWriter.append("</oval-sc:collected_objects>\n");
        objectWriter.flush();
    }

    private void writeTestForComponent(final Writer testWriter, final OVALComponentEnumeration specifiedComponentEnumeration) throws IOException {
        final Set<OvalTest> ovalTests = m_testRefsReferencedByComponent.get(specifiedComponentEnumeration);
        // The tests come only from writeDefinitions; without it this returns before writing even
        // the tests element.
        if (ovalTests == null || ovalTests.isEmpty()) {
            return;
        }
        final int indentationLevel = 28;
        final String itemIndent = OvalObjectsExporter.padEmptyString(indentationLevel);
        // This writes the opening line before writing each item in the test block
        testWriter.append(itemIndent);
        testWriter.append("<oval-res:tests>\n");
        // Child tests are indented 32, four deeper than the tests element at 28.
        final int childTestIndentLevel = indentationLevel + 4;
        // For every OvalTest in the list, this will write the other needed
        // fields from the tables
        for (final OvalTest ovalTest : ovalTests) {
            // A test with no entry in the result cache is logged and left out of the file
            // entirely.
            if (m_ovalResultCache.hasResourceForKey(ovalTest)) {
                OvalResultEnumeration currentObjectResultEnum;
                Map<OvalItem, OvalResultEnumeration> currentItemResults;
                List stateVariableRelationships;
                List<IOvalObject> objectRef;
                if (m_ovalResultCache.hasResourceForKey(ovalTest)) {
                    // The cached result gives the test's object result, per-item results,
                    // state/variable history and the objects it referenced.
                    final OvalResult ovalResult = m_ovalResultCache.getCachedResource(ovalTest);
                    currentObjectResultEnum = ovalResult.getObjectResultEnumeration();
                    currentItemResults = ovalResult.getItemResultMap();
                    stateVariableRelationships = ovalResult.getStateVariableHistory();
                    objectRef = ovalResult.getObjects();
                } else {
                    m_logSink.log(1048576L, "The test " + ovalTest.getID() + " did not exist in OVAL result cache.");
                    currentObjectResultEnum = OvalResultEnumeration.ERROR;
                    currentItemResults = Collections.emptyMap();
                    stateVariableRelationships = Collections.emptyList();
                    // need to write out the test even if it doesn't exists in runner cache
                    objectRef = Collections.emptyList();
                }
                // A test without objects is written once, with no collected object and an empty
                // state/variable list.
                if (objectRef.isEmpty()) {
                    writeTest(testWriter, null, ovalTest, currentObjectResultEnum, m_ovalItemsList, currentItemResults, childTestIndentLevel, Collections.emptyList());
                } else {
                    // Otherwise the test is written once per referenced object, each time paired
                    // with that object's cached collection; a test over two objects appears twice.
                    for (final IOvalObject ovalObjectRef : objectRef) {
                        final PolicyBenchmarkID policyBenchmarkID = m_policy.getPolicyBenchmarkID();
                        final TypedOvalObjectID typedOvalObjectID = new TypedOvalObjectID(ovalObjectRef.getID(), ovalObjectRef.getVersion(), policyBenchmarkID.getID());
                        final OvalCollectedObject ovalCollectedObject = m_ovalObjectResultCache.getCachedResource(typedOvalObjectID.toString());
                        writeTest(testWriter, ovalCollectedObject, ovalTest, currentObjectResultEnum, m_ovalItemsList, currentItemResults, childTestIndentLevel, stateVariableRelationships);
                        // Each referenced object is added to this component's set, which is
                        // created on first use; repeats collapse when several tests share an
                        // object.
                        if (m_objectRefsReferencedByComponent.containsKey(specifiedComponentEnumeration)) {
                            m_objectRefsReferencedByComponent.get(specifiedComponentEnumeration).add(ovalObjectRef);
                        } else {
                            final Set<IOvalObject> newObjectRefSet = new HashSet<>();
                            newObjectRefSet.add(ovalObjectRef);
                            m_objectRefsReferencedByComponent.put(specifiedComponentEnumeration, newObjectRefSet);
                        }
                    }
                }
                testWriter.flush();
            } else {
                // Logged and skipped, so this test has no element in the tests file.
                m_logSink.log(1048576L, "The test " + ovalTest.getID() + " did not exist in OVAL result cache.");
            }
        }
        // This writes the ending line after writing everything in the test section
        testWriter.append(itemIndent);
        testWriter.append("</oval-res:tests>\n");
        testWriter.flush();
    }
}
