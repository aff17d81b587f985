/*
 * Writes the OVAL results of one policy as four XML fragment files in the policy directory:
 * definitions, system data, collected objects and tests. Each write method opens its own writer on
 * a fixed file name and writes an opening element at a fixed indent. It then hands each child
 * element to exporter helpers, and finally closes the element and flushes. Collected objects and
 * tests find cached collection results by the string form of a TypedOvalObjectID built from object
 * ID, object version and the policy benchmark ID, so both build that key the same way. The methods
 * share only the state set in the constructor, and the shown code needs no call order among them.
 */
package com.belbeno.nexpose.plugin.oval.collector;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.plugin.oval.OvalObjectAttributes;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.TypedOvalObjectID;
import com.belbeno.framework.plugin.oval.result.OvalCollectedObject;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalItemVariableHistory;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OvalResultExporterDatastreamImpl extends OvalResultExporterAbstract
{
    /**
     * Supplies the benchmark ID used in every object cache key, and is handed to the definitions
     * reconstructor.
     */
    private final Policy                       m_policy;
    private final List<OvalTest>               m_ovalTestsForPolicy;
    /**
     * Order matters: each item's position in this list is the index written for it, and the same
     * list is passed to every writeObject and writeTest call.
     */
    private final List<OvalItem>               m_ovalItemsList;
    private final Set<IOvalObject>             m_ovalObjectsForPolicy;
    /**
     * Gives the name written with each item in system data; an item absent from the map is passed
     * on with a null name.
     */
    private final Map<OvalItem, String>        m_ovalItemToNameMap;
    private final Map<PolicyCheckID, Set<PolicyCheckID>>    m_checkDependents;
    private final ILogSink                              m_logSink;
    /**
     * Keyed by OvalTest; gives each test's result enumeration, item result map, state variable
     * history and objects.
     */
    private final OvalResultCache                       m_ovalResultCache;
    /**
     * Keyed by the string form of a TypedOvalObjectID, not by the object itself.
     */
    private final OvalObjectResultCache                 m_ovalObjectResultCache;

    public OvalResultExporterDatastreamImpl(final Path path,
                                            final Policy policy,
                                            final List<OvalTest> ovalTestList,
                                            final List<OvalItem> ovalItemsList,
                                            final Set<IOvalObject> ovalObjectsForPolicy,
                                            final Map<OvalItem, String> ovalItemToNameMap,
                                            final FileSystem fileSystem,
                                            final Map<PolicyCheckID, Set<PolicyCheckID>> checkDependents,
                                            final Map<PolicyCheckID, PolicyCheck> policyChecks,
                                            final OvalTestResultCache ovalTestResultCache,
                                            final OvalObjectResultCache ovalObjectResultCache,
                                            final OvalResultCache ovalResultCache,
                                            final ILogSink logSink,
                                            final Map<PolicySource,List<PolicyCheckID>> checkIdsBySource)
    {
        // The superclass keeps the path, file system, policy checks, test result cache and sources
        // map, and its getters give the write methods their target directory and definition
        // inputs.
        super(path, fileSystem, policyChecks, ovalTestResultCache,checkIdsBySource);
        m_policy = policy;
        m_ovalTestsForPolicy = ovalTestList;
        m_ovalItemsList = ovalItemsList;
        m_ovalObjectsForPolicy = ovalObjectsForPolicy;
        m_ovalItemToNameMap = ovalItemToNameMap;
        m_checkDependents = checkDependents;
        m_logSink = logSink;
        m_ovalObjectResultCache = ovalObjectResultCache;
        m_ovalResultCache = ovalResultCache;
    }

    @Override
    public void writeDefinitions() throws IOException
    {
        // Resolved through the injected file system rather than the default one, so output lands
        // wherever the caller's file system points.
        Path definitionPath = getFileSystem().getPath(this.getPolicyPath().toString(), "definitions.xml");
        try (Writer writer = OvalObjectsExporter.newWriter(definitionPath))
        {
            // The wrapper element sits at 28 spaces, and the definition results exporter is given
            // 32, one level of four deeper, so its elements nest under the wrapper.
            String indentSpace = OvalObjectsExporter.padEmptyString(28);
            writer.append(indentSpace);
            writer.append("<oval-res:definitions>\n");
            // The reconstructor drives the output, pushing definition results into an exporter
            // that writes straight to this writer; an empty map and a null fill two of its other
            // arguments.
            OvalDefinitionsReconstructor ovalDefinitionsReconstructor = new OvalDefinitionsReconstructor(
                    m_policy,
                    new OvalDefinitionResultsExporter(writer, 32, getOvalTestResultCache(), m_logSink), m_checkDependents,
                    getPolicyCheckIDs(),
                    Collections.<PolicyCheckID, Set<PolicyCheckID>> emptyMap(), m_logSink, null, getCheckAllSources());
            try
            {
                ovalDefinitionsReconstructor.reconstructOvalDefinitions();
            }
            catch (RuntimeException e)
            {
                // An I/O failure inside the reconstructor can arrive wrapped in a
                // RuntimeException, and unwrapping it surfaces the declared IOException to
                // callers. Other runtime exceptions propagate unchanged. In either case the
                // closing tag below is not written, though try-with-resources still closes the
                // writer.
                if (e.getCause() instanceof IOException)
                {
                    throw (IOException)e.getCause();
                }
                else
                {
                    throw e;
                }
            }
            writer.append(indentSpace);
            writer.append("</oval-res:definitions>\n");
            writer.flush();
        }
    }

    @Override
    public Path writeSystemCharacteristics() throws IOException
    {
        Path systemDataPath = getFileSystem().getPath(this.getPolicyPath().toString(), "system_data.xml");
        try (Writer writer = OvalObjectsExporter.newWriter(systemDataPath))
        {
            // With no items the writer is still opened and closed but nothing is written, and the
            // path is returned anyway.
            if (!m_ovalItemsList.isEmpty())
            {
                // The root element is at 32 spaces, and items are written at 36.
                int indentCount = 32;
                String indent = OvalObjectsExporter.padEmptyString(indentCount);
                writer.append(indent);
                writer.append("<oval-sc:system_data>");
                indentCount += 4;
                for (OvalItem ovalItem : m_ovalItemsList)
                {
                    // The index comes from indexOf, which scans from the front, so each call is a
                    // linear search and equal items all get the index of the first one.
                    OvalObjectsExporter.writeItemType(m_ovalItemsList.indexOf(ovalItem),
                            m_ovalItemToNameMap.get(ovalItem), ovalItem, writer, indentCount);
                    // Flushing after each item pushes output through the writer as the loop goes
                    // rather than holding the whole fragment in its buffer.
                    writer.flush();
                }
                // The opening tag has no trailing newline; a newline is written before the closing
                // tag, which is indented like the opening one.
                writer.append("\n");
                writer.append(indent);
                writer.append("</oval-sc:system_data>\n");
                writer.flush();
            }
        }
        return systemDataPath;
    }

    @Override
    public void writeCollectedObjects() throws IOException
    {
        Path collectedObjectsPath = getFileSystem().getPath(this.getPolicyPath().toString(), "collected_objects.xml");
        try (Writer writer = OvalObjectsExporter.newWriter(collectedObjectsPath))
        {
            // Both objects and items are required; if either is empty the writer is opened and
            // closed with nothing written.
            if (!m_ovalObjectsForPolicy.isEmpty() && !m_ovalItemsList.isEmpty())
            {
                int indentCount = 32;
                String indent = OvalObjectsExporter.padEmptyString(indentCount);
                writer.append(indent);
                writer.append("<oval-sc:collected_objects>");
                indentCount += 4;

                for (IOvalObject object : m_ovalObjectsForPolicy)
                {
                    // The key is the object ID, the object version and the benchmark ID,
                    // stringified to match how the object cache is keyed, so a different version
                    // finds a different entry.
                    TypedOvalObjectID lookupOovalObjectId = new TypedOvalObjectID(
                            object.getID(), object.getVersion(), m_policy.getPolicyBenchmarkID().getID());
                    OvalCollectedObject cachedObject = m_ovalObjectResultCache.getCachedResource(lookupOovalObjectId.toString());
                    // Objects that are not OvalObjectAttributes are looked up but produce no
                    // output.
                    if (object instanceof OvalObjectAttributes)
                    {
                        writeObject(writer, cachedObject, (OvalObjectAttributes) object, m_ovalItemsList, indentCount);
                    }
                    writer.flush();
                }
                writer.append("\n");
                writer.append(indent);
                writer.append("</oval-sc:collected_objects>\n");
                writer.flush();
            }
        }
    }


    @Override
    public void writeOvalTests() throws IOException
    {
        Path ovalTestsPath = getFileSystem().getPath(this.getPolicyPath().toString(), "tests.xml");
        try (Writer writer = OvalObjectsExporter.newWriter(ovalTestsPath))
        {
            // Tests use the 28 and 32 indents of the results section, like definitions, rather
            // than the 32 and 36 of system data.
            if (!m_ovalTestsForPolicy.isEmpty())
            {
                int indentCount = 28;
                String indent = OvalObjectsExporter.padEmptyString(indentCount);
                writer.append(indent);
                writer.append("<oval-res:tests>\n");
                indentCount += 4;

                for (OvalTest test : m_ovalTestsForPolicy)
                {
                    OvalResultEnumeration resultEnum;
                    Map itemTestResultMap;
                    List<OvalItemVariableHistory> variableStateHistory;
                    List<IOvalObject> objects;
                    // A test missing from the result cache is logged and written as ERROR with no
                    // item results, history or objects, so one gap does not stop the export.
                    if (m_ovalResultCache.hasResourceForKey(test))
                    {
                        OvalResult ovalResult = m_ovalResultCache.getCachedResource(test);
                        resultEnum = ovalResult.getObjectResultEnumeration();
                        itemTestResultMap = ovalResult.getItemResultMap();
                        variableStateHistory = ovalResult.getStateVariableHistory();
                        objects = ovalResult.getObjects();
                    }
                    else
                    {
                        m_logSink.log(1048576L,
                                "The test " + test.getID() + " did not exist in OVAL result cache.");
                        resultEnum = OvalResultEnumeration.ERROR;
                        itemTestResultMap = Collections.emptyMap();
                        variableStateHistory = Collections.emptyList();
                        objects = Collections.emptyList();
                    }

                    // With no objects the test is written once, with a null collected object and
                    // empty history. Otherwise it is written once per object, each time with that
                    // object's cached collection and the test's full history. For example, a test
                    // with two objects gives two writeTest calls.
                    if (objects.isEmpty())
                    {
                        writeTest(writer, null, test, resultEnum, this.m_ovalItemsList, itemTestResultMap, indentCount,
                                Collections.<OvalItemVariableHistory> emptyList());
                    }
                    else
                    {
                        for (IOvalObject object : objects)
                        {
                            PolicyBenchmarkID policyBenchmarkID = m_policy.getPolicyBenchmarkID();
                            TypedOvalObjectID lookupOovalObjectId = new TypedOvalObjectID(object.getID(), object
                                    .getVersion(), policyBenchmarkID.getID());
                            OvalCollectedObject cachedObject = m_ovalObjectResultCache.getCachedResource(lookupOovalObjectId
                                    .toString());
                            writeTest(writer, cachedObject, test, resultEnum, this.m_ovalItemsList, itemTestResultMap,
                                    indentCount, variableStateHistory);
                        }
                    }
                    writer.flush();
                }
                writer.append(indent);
                writer.append("</oval-res:tests>\n");
                writer.flush();
            }
        }
    }
}
