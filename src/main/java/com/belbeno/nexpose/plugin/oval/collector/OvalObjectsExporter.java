package com.belbeno.nexpose.plugin.oval.collector;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.plugin.oval.OvalObjectAttributes;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.TypedOvalObjectID;
import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalCollectedObject;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalItemEntity;
import com.belbeno.framework.plugin.oval.result.OvalStatusEnumeration;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.handlers.plugin.oval.OvalTest;
import com.belbeno.handlers.plugin.oval.collector.IExportableOvalTest;
import com.belbeno.handlers.plugin.oval.collector.OvalObjectResultCache;
import com.belbeno.handlers.plugin.oval.collector.OvalResult;
import com.belbeno.handlers.plugin.oval.collector.OvalResultCache;
import com.belbeno.handlers.plugin.oval.collector.OvalTestResultCache;
import com.belbeno.handlers.plugin.oval.variables.OvalVariables;
import com.belbeno.log.ILogSink;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Generates ARF XML output by extracting result cache data.
 *
 */
public class OvalObjectsExporter
{
    public static final String DEFINITIONS_FILE_NAME = "definitions";
    public static final String SYSTEM_DATA_FILE_NAME = "system_data";
    public static final String COLLECTED_OBJECTS_FILE_NAME = "collected_objects";
    public static final String TESTS_FILE_NAME = "tests";
    public static final String XML_EXTENSION = ".xml";    
    public static final String NO_RESULTS_MARKER_FILE_NAME = "no_results_marker";
    public static final String FILE_EXTENSION = ".zip";
    /** Zip files have special URI scheme */
    public static final String URI_SCHEME_JAR = "jar";
    public static final int OUTPUT_INDENTATION_INCREMENT = 4;
    private final OvalResultCache m_ovalResultCache;
    private final OvalTestResultCache m_ovalTestResultCache;
    private final OvalObjectResultCache m_ovalObjectResultCache;
    private final Map<PolicyCheckID, PolicyCheck> m_policyCheckIDs;
    private final Map<PolicyCheckID, PolicyCheck> m_cpeCheckIDs;
    private final Map<PolicySource, List<PolicyCheckID>> m_checksAllSources = new HashMap<PolicySource, List<PolicyCheckID>>(); // key = PolicySource, valueList -> each PolicyCheckID in that policyID

    private final Set<Policy> m_policies;
    private final Map<PolicyCheckID, Set<PolicyCheckID>>  m_checkDependents;
    private final File m_outputFile; // OS artifact created at the end
    private FileSystem m_fileSystem;
    private final ILogSink m_logSink;
    private final Map<String, PolicyBenchmarkID> m_checkArchiveToBenchmarkID;

    public OvalObjectsExporter(OvalResultCache ovalResultCache,
                               OvalObjectResultCache ovalObjectResultCache,
                               OvalTestResultCache ovalTestResultCache,
                               Set<Policy> policies,
                               Map<PolicyCheckID, PolicyCheck> policyCheckIDs,
                               Map<PolicyCheckID, Set<PolicyCheckID>> checkDependents,
                               Map<String, PolicyBenchmarkID> checkArchiveToBenchmarkID,
                               File outputDirectory, ILogSink logSink, Map<PolicyCheckID, PolicyCheck> cpeCheckIDs) throws IOException
    {
        // Every argument except logSink must be non-null, so a bad argument fails here instead of
        // partway through an export.
        m_ovalResultCache = Objects.requireNonNull(ovalResultCache);
        m_ovalTestResultCache = Objects.requireNonNull(ovalTestResultCache);
        m_ovalObjectResultCache = Objects.requireNonNull(ovalObjectResultCache);
        m_policies = Objects.requireNonNull(policies);
        m_policyCheckIDs = Objects.requireNonNull(policyCheckIDs);
        m_cpeCheckIDs = Objects.requireNonNull(cpeCheckIDs);

        m_checkDependents = Objects.requireNonNull(checkDependents);
        // This path is the zip archive itself; toXML opens it as a zip file system and deletes it
        // when nothing is exported.
        m_outputFile = Objects.requireNonNull(outputDirectory);
        m_checkArchiveToBenchmarkID = Objects.requireNonNull(checkArchiveToBenchmarkID);
        m_logSink = logSink;

    }


    /**
     * Converts all the results from the cache into a zip archive of XML files in a format that conforms to the ARF
     * specification.
     *
     * The XML output includes a definition for each meaningful result in the cache along with corresponding system and
     * state information relevant to each definition. The XML data is organized into folders each named for the
     * benchmark ID and policy ID it represents.
     *
     * @return the output file if generated; null otherwise
     * @throws IOException              when there is a problem writing with the objects extracted from the cache
     * @throws URISyntaxException
     */
    public File toXML() throws IOException, URISyntaxException
    {
        boolean zipFileCreated = false;
        try
        {
            // The "jar:" scheme prefix makes the zip file system provider open the output file as
            // an archive, and the "create" entry lets it create the archive when the file does not
            // exist yet.
            URI fileURI = URI.create(URI_SCHEME_JAR + ":" + m_outputFile.toURI());
            Map<String, Object> env = new HashMap<String, Object>();
            env.put("create", "true");
            FileSystem zipfs = FileSystems.newFileSystem(fileURI, env);
            setFileSystem(zipfs);
            for (final Policy p : m_policies)
            {
                m_logSink.log(1048576L, "Generating XML OVAL results for policy: " + p.getID());

                List<OvalTest> tests = new ArrayList<OvalTest>();
                Set<IOvalObject> objects = new HashSet<IOvalObject>();
                Set<OvalItem> items = new HashSet<OvalItem>();
                HashMap<OvalItem, String> itemNames = new HashMap<OvalItem, String>();

                try
                {
                    final List<PolicyRule> policyRules = p.getAllPolicyRules();
                    for (final PolicyRule pr : policyRules)
                    {
                        for (PolicyCheckID id : pr.getPolicyCheckIDs())
                        {
                            // handle dependents first,  add children based off the "depends" attribute first
                            handlePolicyCheckID(id, tests, objects, items, itemNames);
                        }
                    }

                    // This check comes after the handling loop, which does nothing on an empty
                    // list, so a policy without rules gets no directory and does not count toward
                    // zipFileCreated.
                    if (policyRules.isEmpty())
                    {
                        continue;
                    }

                    // Just some archives will have the specified source check all, so let's provide a list of
                    // all the same source with PolicyCheckID's and then include every PolicyCheckID result
                    final List<PolicyCheckID> policyCheckIDs = p.getAllPolicyCheckIDs();
                    Set<PolicySource> sourcesWithCheckAll = new HashSet<PolicySource>();

                    for (PolicyCheckID policyCheckID: policyCheckIDs)
                    {
                        if (policyCheckID.isCheckAll())
                        {
                            sourcesWithCheckAll.add(policyCheckID.getPolicySource());
                        }
                    }
                    // m_checksAllSources is a field that is cleared for each policy, so IDs added
                    // for one policy do not stay visible to later policies and later calls.
                    m_checksAllSources.clear();
                    for (PolicyCheckID policyCheckID : m_policyCheckIDs.keySet()) // get all policy checks from the cache
                    {
                        if (sourcesWithCheckAll.contains(policyCheckID.getPolicySource()))
                        {
                            if (m_checksAllSources.containsKey(policyCheckID.getPolicySource()))
                            {
                                m_checksAllSources.get(policyCheckID.getPolicySource()).add(policyCheckID);
                            }
                            else
                            {
                                List<PolicyCheckID> ids = new ArrayList<PolicyCheckID>();
                                ids.add(policyCheckID);
                                m_checksAllSources.put(policyCheckID.getPolicySource(), ids);
                            }
                        }
                    }

                    // This is set only after the policy's checks were gathered without
                    // NotExportableTestException, so a policy that fails there leaves no directory
                    // behind.
                    zipFileCreated = true; // the archive gets at least one policy directory

                    //outputDir must be in format {benchmarkid}:{policyid}
                    String outputDirName = String.format("%s:%s", p.getPolicyBenchmarkID(), p.getID());

                    // Setup a directory and set of files in which to place the ARF XML
                    Path outputDir = Files.createDirectories(m_fileSystem.getPath(outputDirName));

                    // An empty policy still gets its directory, holding only the marker file, and
                    // no exporter runs for it.
                    if (tests.isEmpty() && items.isEmpty() && objects.isEmpty())
                    {
                        // Mark it as empty so we skip validation step for this benchmark
                        writeNoResultsMarker(outputDir);
                        continue;
                    }

                    final IOvalResultExporter exporter;
                    if (NexsharedAvoidUsingMeBeanProvider.getPolicyService().hasDatastream(p.getPolicyBenchmark()))
                    {
                        exporter = new OvalResultExporterDatastreamImpl(outputDir, p, tests, new ArrayList<OvalItem>(items),
                                objects, itemNames, m_fileSystem, m_checkDependents, m_policyCheckIDs, m_ovalTestResultCache,
                                m_ovalObjectResultCache, m_ovalResultCache, m_logSink, m_checksAllSources);
                    }
                    else
                    {
                        exporter = new OvalResultExporterComponentImpl(outputDir, p, tests, new ArrayList<OvalItem>(items),
                                objects, itemNames, m_fileSystem, m_checkDependents, m_policyCheckIDs, m_ovalTestResultCache,
                                m_ovalObjectResultCache, m_ovalResultCache, m_logSink, m_cpeCheckIDs, m_checksAllSources);
                    }
                    // Each exporter writes its files into outputDir in this order.
                    exporter.writeDefinitions();
                    exporter.writeSystemCharacteristics();
                    exporter.writeOvalTests();
                    exporter.writeCollectedObjects();
                    exporter.writePatchFile();

                }
                catch (NotExportableTestException e)
                {
                    // Display following message to inform the user
                    m_logSink.log(1048576L, "Unexportable test detected for policy " + p.getID() + " ARF result cannot be generated.");
                }
                catch (NullPointerException e)
                {
                    m_logSink.log("Unable to export test for policy " + p.getID() + ". ARF result cannot be generated.", e);
                }
            }
        }
        catch (IOException e)
        {
            // catches exceptions setting up fileSystem or for creating streams
            m_outputFile.delete();
            throw e;
        }
        finally
        {
            // Closing the zip file system is what writes the archive to disk, so this runs on
            // every path, including after a rethrown IOException.
            closeFileSystem();
        }

        // If no policy reached directory creation, the empty archive is deleted and callers get
        // null instead of a file.
        if (zipFileCreated)
        {
            return m_outputFile;
        }
        else
        {
            m_outputFile.delete();
            return null;
        }
    }


    public void closeFileSystem() throws IOException
    {
        // The file system is null when toXML failed before opening the archive, and it is already
        // closed on a second call.
        if (m_fileSystem != null && m_fileSystem.isOpen())
        {
            m_fileSystem.close();
        }
    }

    public static boolean isPolicySourceInSameFolder(PolicySource firstPolicy, PolicySource secondPolicy)
    {
        // Two sources count as the same folder when their full paths have the same parent; the
        // file names are ignored.
        return (Paths.get(firstPolicy.getFullPath()).getParent().equals(Paths.get(secondPolicy.getFullPath()).getParent()));
    }

    /**
     * The id attribute is the itemID argument. The status attribute is written only when the
     * status is not EXISTS, and each entity is indented one step deeper; with indentSize 8 the
     * item tags get 8 spaces and the entities 12.
     */
    public static void writeItemType(int itemID, String itemType, OvalItem oi, Writer out, int indentSize) throws IOException
    {
        String indent = padEmptyString(indentSize);
        out.append("\n");
        out.append(indent);
        String prefix = oi.getNamespace().getPrefix();
        if (OvalStatusEnumeration.EXISTS == oi.getStatus())
        {
            out.append(String.format("<%s:%s_item id=\"%s\">", prefix, itemType, itemID));
        }
        else
        {
            out.append(String.format("<%s:%s_item status=\"%s\" id=\"%s\">", prefix, itemType, oi.getStatus().getValue(), itemID));
        }

        String entityIndent = padEmptyString(indentSize + OUTPUT_INDENTATION_INCREMENT);

        for (OvalItemEntity ie : oi.toItem())
        {
            out.append("\n");
            out.append(entityIndent);
            out.append(writeItemEntity(ie, prefix));
        }
        out.append("\n");
        out.append(indent);
        out.append(String.format("</%s:%s_item>", prefix, itemType));
    }

    private void handleExportableTests(Iterator<ITest> it,
                                              List<OvalTest> ovalTests,
                                              Set<IOvalObject> collectedObjects,
                                              Set<OvalItem> items,
                                              Map<OvalItem, String> itemNames,
                                              PolicyBenchmarkID policyBenchmarkID) throws NotExportableTestException
    {
        while(it.hasNext())
        {
            ITest t = it.next();
            // Any test that is neither exportable nor a variable aborts the whole policy through
            // NotExportableTestException.
            if(t instanceof IExportableOvalTest)
            {
                IExportableOvalTest exportableOvalTest = (IExportableOvalTest) t;

                // First, handle the OVAL Tests that are referenced here.
                List<OvalTest> tests = exportableOvalTest.getTests();
                handleOvalTests(tests, ovalTests, collectedObjects, items, itemNames, policyBenchmarkID);

                // A dependent rule might reference some external tests that aren't contained in the generated files.
                // For example, a CPE test might expect to test against some OVAL test that is represented in its own
                // policy check.
                List<String> definitionReferences = exportableOvalTest.getExternalDefinitionReferences();
                // Each reference is matched by plain ID against every known check; only the first
                // match is handled, and a reference with no match is skipped silently.
                for(String ref: definitionReferences)
                {
                    // Find the PolicyCheckID that matches this reference.
                    for (PolicyCheckID pcid : m_policyCheckIDs.keySet())
                    {
                        if (pcid.getID().equals(ref))
                        {
                            handlePolicyCheckID(pcid, ovalTests, collectedObjects, items, itemNames);
                            break;
                        }
                    }
                }
            }
            else if(t instanceof OvalVariables) // variable tests don't need to be reported
            {
                continue;
            }
            else
            {
                // If we have a test that can't be handled at all, throw an exception.
                throw new NotExportableTestException(t);
            }
        }
    }
    private void handleOvalTests(List<OvalTest> tests,
                                    List<OvalTest> ovalTests,
                                    Set<IOvalObject> collectedObjects,
                                    Set<OvalItem> items,
                                    Map<OvalItem, String> itemNames,
                                    PolicyBenchmarkID policyBenchmarkID)
    {
        for(OvalTest ot : tests)
        {
            // Tests are compared with equals against the list, so a test shared by several checks
            // is exported only once.
            if(ovalTests.contains(ot))
            {
                continue; // This OVAL test already has been handled.
            }

            // It hasn't been handled yet, so add it to the list that the calling method will keep track of.
            ovalTests.add(ot);

            OvalResult tOvalResult = m_ovalResultCache.getCachedResource(ot);
            if (tOvalResult==null)
            {
                // The OVAL Test may be missing from the OVAL Result; log this and continue with the test or tests
                // that can be exported.
                m_logSink.log(131072L,
                        "The OvalTest " + ot.getID() + " (" + ot.getComment() + ") did not exist in OVAL result cache.");
                continue;
            }

            List<IOvalObject> tOvalObjects = tOvalResult.getObjects();

            if (tOvalObjects!=null)
            {
                collectedObjects.addAll(tOvalObjects);

                // only the items of OvalObjectAttributes objects are collected
                for(IOvalObject ovalObject: tOvalObjects)
                {
                    // Object results are cached under an ID that also holds the version and the
                    // benchmark ID, so the same object in two benchmarks is kept apart.
                    final TypedOvalObjectID typedID = new TypedOvalObjectID(ovalObject.getID(), ovalObject.getVersion(), policyBenchmarkID.getID());
                    final OvalCollectedObject ocob = m_ovalObjectResultCache.getCachedResource(typedID.toString());

                    // Items are collected only for OvalObjectAttributes objects, although every
                    // object is added to collectedObjects above.
                    if(ovalObject instanceof OvalObjectAttributes)
                    {
                        for(OvalItem ovalItem : ocob.getItems())
                        {
                            itemNames.put(ovalItem, ovalItem.getName());
                        }
                        items.addAll(ocob.getItems());
                    }
                }
            }
        }
    }
    private void handlePolicyCheckID(PolicyCheckID checkID,
                                            List<OvalTest> ovalTests,
                                            Set<IOvalObject> collectedObjects,
                                            Set<OvalItem> items,
                                            Map<OvalItem, String> itemNames) throws NotExportableTestException
    {
        // This check might depend on another check. If that's the case, the other check
        // needs to be handled first, so that its tests are collected before this one.
        Set<PolicyCheckID> dependents = m_checkDependents.get(checkID);
        if(dependents != null)
        {
            for(PolicyCheckID dependent: dependents)
            {
                handlePolicyCheckID(dependent, ovalTests, collectedObjects, items, itemNames);
            }
        }

        // Check-all IDs are not looked up here; the checks for their sources reach the exporter
        // through m_checksAllSources instead.
        if (!checkID.isCheckAll())
        {
            PolicyCheck pc = m_policyCheckIDs.get(checkID);
            if(pc != null)
            {
                handlePolicyCheck(pc, ovalTests, collectedObjects, items, itemNames);
            }

        }
    }

    private void handlePolicyCheck(PolicyCheck pc,
                                          List<OvalTest> ovalTests,
                                          Set<IOvalObject> collectedObjects,
                                          Set<OvalItem> items,
                                          Map<OvalItem, String> itemNames) throws NotExportableTestException
    {
        // The benchmark ID is found by the archive name of the check's source; an unknown archive
        // yields null, which fails when building the typed object ID and is caught per policy in
        // toXML.
        PolicyBenchmarkID policyBenchmarkID = m_checkArchiveToBenchmarkID.get((pc.getPolicyCheckID().getPolicySource().getArchiveName()));
        Iterator<ITest> it = pc.getTests();

        handleExportableTests(it, ovalTests, collectedObjects, items, itemNames, policyBenchmarkID);
    }

    private void writeNoResultsMarker(Path outputDir) throws IOException
    {
        // Mark it as empty so we skip validation step for this benchmark
        Files.createFile(m_fileSystem.getPath(outputDir.toString(), NO_RESULTS_MARKER_FILE_NAME));
    }

    public void setFileSystem(FileSystem fileSystem)
    {
        m_fileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return m_fileSystem;
    }

    /**
     * Zero or a negative count gives an empty string.
     */
    public static String padEmptyString(int originalIndent)
    {
        StringBuffer spaces = new StringBuffer();
        for (int i=0; i<originalIndent; i++)
        {
            spaces.append(' ');
        }
        return spaces.toString();
    }

    private static String writeItemEntity(OvalItemEntity ie, String prefix)
    {
        String name = ie.getName();
        String dataType = ie.getDataType().getValue();
        String status = ie.getStatus().getValue();
        String value = StringUtils.emptyIfNull(ie.getValue());
        // ensure character escaping is handled so that the output doesn't get mangled
        if (ie.getDataType() != OvalDataTypeEnumeration.RECORD)
        {
            value = StringUtils.xmlEscape(value);
        }

        // For any status other than EXISTS, the entity becomes an empty element and its value is
        // not written.
        if (ie.getStatus() == OvalStatusEnumeration.EXISTS)
        {
            // the datatype attribute is written for every data type except "string"
            if (ie.getDataType() == OvalDataTypeEnumeration.STRING)
            {
                return String.format("<%s:%s>%s</%s:%s>", prefix, name, value, prefix, name);
            }
            else
            {
                return String.format("<%s:%s datatype=\"%s\">%s</%s:%s>", prefix, name, dataType, value, prefix, name);
            }
        }
        else
        {
            // the datatype attribute is written for every data type except "string"
            if (ie.getDataType() == OvalDataTypeEnumeration.STRING)
            {
                return String.format("<%s:%s status=\"%s\"/>", prefix, name, status);
            }
            else
            {
                return String.format("<%s:%s datatype=\"%s\" status=\"%s\"/>", prefix, name, dataType, status);
            }
        }
    }

    static Writer newWriter(final Path file) throws IOException
    {
        // With the default open options, an existing file is truncated and overwritten.
        return Files.newBufferedWriter(file, StandardCharsets.UTF_8);
    }
}
