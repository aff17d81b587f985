/*
 * Writes OVAL system-characteristics object elements and OVAL results test elements as hand-built
 * XML text, and writes a patches.csv summary of policy check results. writeObject and writeTest
 * both group a collected object's items by the set of variable values behind them. Each then emits
 * one element per distinct set and refers to items by their index in a caller-supplied item list.
 * The private helpers build start tags and child elements as strings; header attribute values go
 * in as given, while variable ids and values pass through escapeXml. The constructor's references
 * are kept in final fields, read by writePatchFile and exposed to subclasses through final
 * getters.
 */
package com.belbeno.nexpose.plugin.oval.collector;

import com.belbeno.assessment.policy.PolicyCheckResultOvalClassEnumerationTranslator;
import com.belbeno.assessment.policy.plugin.oval.OvalClassEnumeration;
import com.belbeno.assessment.policy.plugin.oval.OvalObjectAttributes;
import com.belbeno.assessment.policy.plugin.oval.collector.OVALComponentEnumeration;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalExistenceEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalCollectedObject;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalItemVariable;
import com.belbeno.framework.plugin.oval.result.OvalItemVariableHistory;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.framework.plugin.vulnck.ITestResult;
import com.belbeno.handlers.plugin.oval.OvalTest;
import com.belbeno.handlers.plugin.oval.collector.IExportableOvalTest;
import com.belbeno.handlers.plugin.oval.collector.OvalTestResultCache;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;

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

/**
 * Subclasses share the constructor state and the static writers; writePatchFile is the only
 * instance behaviour defined here.
 */
public abstract class OvalResultExporterAbstract implements IOvalResultExporter
{
    /**
     * Attribute names used in the object and test start tags.
     */
    protected static final String FLAG = "flag";
    protected static final String ID = "id";
    protected static final String VERSION = "version";
    protected static final String VARIABLE_INSTANCE = "variable_instance";
    /**
     * Qualified tag name used both to open and to close each object element.
     */
    protected static final String OBJECT = "oval-sc:object";
    protected static final String CHECK = "check";
    protected static final String CHECK_EXISTENCE = "check_existence";
    protected static final String RESULT = "result";
    protected static final String STATE_OPERATOR = "state_operator";
    protected static final String TEST_ID = "test_id";
    protected static final int INITIAL_OUTPUT_INDENTATION = 32;

    //-----------------------------------------------------------------------------------------

    private final Path m_policyPath;
    /**
     * Used to build the patches.csv path, so the file is created on whichever file system was
     * supplied.
     */
    private final FileSystem m_fileSystem;
    /**
     * Looked up by check ID in writePatchFile; IDs missing from this map produce no CSV line.
     */
    private final Map<PolicyCheckID, PolicyCheck> m_policyCheckIDs;
    private final OvalTestResultCache m_ovalTestResultCache;
    /**
     * Drives writePatchFile: each source maps to the check IDs written under it, and an empty map
     * means no file is created at all.
     */
    private final Map<PolicySource, List<PolicyCheckID>> m_checkAllSources;

    //-----------------------------------------------------------------------------------------

    public OvalResultExporterAbstract(Path policyPath, FileSystem fileSystem,
                                      Map<PolicyCheckID, PolicyCheck> policyCheckIDs,
                                      OvalTestResultCache ovalTestResultCache,
                                      Map<PolicySource, List<PolicyCheckID>> checkAllSources)
    {
        // Stores the references as given, with no copying or null checks, so the maps and cache
        // are the caller's own objects.
        m_policyPath = policyPath;
        m_fileSystem = fileSystem;
        m_policyCheckIDs = policyCheckIDs;
        m_ovalTestResultCache = ovalTestResultCache;
        m_checkAllSources = checkAllSources;
    }

    /**
     * The getters are final and return the stored references, so subclasses work on the same maps
     * and cache that writePatchFile reads.
     */
    public final Path getPolicyPath()
    {
        return m_policyPath;
    }

    public final FileSystem getFileSystem()
    {
        return m_fileSystem;
    }

    public final Map<PolicyCheckID, PolicyCheck> getPolicyCheckIDs()
    {
        return m_policyCheckIDs;
    }

    public final OvalTestResultCache getOvalTestResultCache()
    {
        return m_ovalTestResultCache;
    }

    public final Map<PolicySource, List<PolicyCheckID>> getCheckAllSources()
    {
        return m_checkAllSources;
    }

    //-----------------------------------------------------------------------------------------

    protected static void writeObject(Writer writer, OvalCollectedObject o, OvalObjectAttributes attr, List<OvalItem> ovalItems, int indent)
            throws IOException
    {
        OvalItemVariableHistory ivh = o.getItemVariableHistory();
        // Maps each distinct variable set to the items collected under it.
        Map<Set<OvalItemVariable>, Set<OvalItem>> ivs = new HashMap<>();
        //bin the items by the unique variable history
        for (OvalItem i: o.getItems())
        {
            // Items whose variable sets are equal as sets share one bin; for example items A and B
            // with {v1=1} land together while C with {v1=2} gets its own bin.
            Set<OvalItemVariable> variableSet = ivh.getItemVariableHistory(i);

            // A new bin is made the first time a set is seen; the put below stores it, and putting
            // an existing bin again changes nothing.
            Set<OvalItem> items = ivs.containsKey(variableSet) ? ivs.get(variableSet)
                                    : new HashSet<>();

            items.add(i);
            ivs.put(variableSet, items);
        }

        // special case when there are NO items collected
        if(o.getItems().isEmpty())
        {
            writer.append(writeObjectHeader(attr, o.getFlag().getValue(), indent, null));
            writer.append("/>");
        }
        else
        {
            String padding = OvalObjectsExporter.padEmptyString(indent);
            Set<Set<OvalItemVariable>> variableSets = ivs.keySet();
            int count = 0;

            for (Set<OvalItemVariable> itemVariableSet : variableSets)
            {
                // variable_instance is set only when there are two or more sets, counting from 0
                // in HashMap iteration order, so with sets S1 and S2 either may get 0; a single
                // set gets no attribute.
                String identifier = (variableSets.size() > 1) ?
                        String.valueOf(count++) : null;

                writer.append(writeObjectHeader(attr, o.getFlag().getValue(), indent, identifier));
                writer.append(">\n");

                String inner_padding = OvalObjectsExporter.padEmptyString(indent + 4);

                // Variable values are written before the item references, in the set's iteration
                // order.
                for (OvalItemVariable ovalItemVariable : itemVariableSet)
                {
                    String variableId = ovalItemVariable.getID();
                    String value = ovalItemVariable.getValue();

                    writer.append(inner_padding);
                    writer.append(writeVariableValue(variableId, value));
                    writer.append("\n");
                }

                Set<OvalItem> items = ivs.get(itemVariableSet);
                // Walks ovalItems rather than the bin, so item_ref is the item's index in that
                // list: with ovalItems [X, A, C] and bin {A, C}, references 1 and 2 are written,
                // and binned items absent from ovalItems get no reference.
                for (int itemIndex = 0; itemIndex < ovalItems.size(); itemIndex++)
                {
                    OvalItem item = ovalItems.get(itemIndex);

                    if (items.contains(item))
                    {
                        writer.append(inner_padding);
                        writer.append(writeObjectReferenceItem(itemIndex));
                        writer.append("\n");
                    }
                }

                // The closing tag has no newline after it; the next start tag supplies one through
                // writeObjectHeader.
                writer.append(padding);
                writer.append("</");
                writer.append(OBJECT);
                writer.append(">");
            }
        }
    }

    protected static void writeTest(Writer writer, OvalCollectedObject o, OvalTest t, OvalResultEnumeration cached,
                                    List<OvalItem> ovalItems, Map<OvalItem, OvalResultEnumeration> ovalResults, int indent,
                                    final List<OvalItemVariableHistory> dependentIvh)
            throws IOException
    {
        // o may be null; then items is empty and myIvh is never dereferenced.
        OvalItemVariableHistory myIvh = (o == null) ? null : o.getItemVariableHistory();
        List<OvalItemVariableHistory> deps = dependentIvh;

        Map<Set<OvalItemVariable>, Set<OvalItem>> ivs = new HashMap<>();
        //bin the items by the unique variable history
        Set<OvalItem> items = (o == null) ? Collections.<OvalItem>emptySet() : o.getItems();

        for (OvalItem i: items)
        {
            // Joins this object's variables for the item with those from each dependent history,
            // so two items share a bin only if all these sources give them the same combined set.
            Set<OvalItemVariable> variableSet = new HashSet<>();

            variableSet.addAll(myIvh.getItemVariableHistory(i));

            // dependentIvh must be non-null whenever the object has items, since it is iterated
            // for each one.
            for(OvalItemVariableHistory d : deps)
                variableSet.addAll(d.getItemVariableHistory(i));

            Set<OvalItem> ovalItemSet = ivs.containsKey(variableSet) ? ivs.get(variableSet) : new HashSet<>();

            ovalItemSet.add(i);
            ivs.put(variableSet, ovalItemSet);
        }

        // special case when there are NO items collected
        if(items.isEmpty())
        {
            writer.append(writeTestHeader(t.getCheck(), t.getExistence(), cached,
                        t.getOperator(), t.getID(), t.getVersion(), null, indent));

            writer.append("/>\n");
        }
        else
        {
            Set<Set<OvalItemVariable>> variableSets = ivs.keySet();
            int count = 0;

            for (Set<OvalItemVariable> itemVariableSet : variableSets)
            {
                // Numbered the same way as in writeObject: only with two or more sets, in HashMap
                // iteration order.
                String identifier = (variableSets.size() > 1) ?
                        String.valueOf(count++) : null;

                // Every per-set element carries the same cached test result; only the child
                // elements differ between sets.
                writer.append(writeTestHeader(t.getCheck(), t.getExistence(), cached,
                                                t.getOperator(), t.getID(), t.getVersion(), identifier, indent));
                writer.append(">\n");

                Set<OvalItem> setItemVariableSet = ivs.get(itemVariableSet);
                String padding = OvalObjectsExporter.padEmptyString(indent);
                String innerPadding = OvalObjectsExporter.padEmptyString(indent + 4);
                // item_id is the item's index in ovalItems; an item with no entry in ovalResults
                // is written as unknown by writeTestedItem.
                for(int itemIndex = 0; itemIndex < ovalItems.size(); itemIndex++)
                {
                    OvalItem item = ovalItems.get(itemIndex);
                    if(setItemVariableSet.contains(item))
                    {
                        OvalResultEnumeration result = ovalResults.get(item);
                        writer.append(innerPadding);
                        writer.append(writeTestedItem(itemIndex, result)).append("\n");
                    }
                }

                Map<String, String> ovalTestedVariables = new HashMap<>();
                // Tested variables follow the tested items, in the set's iteration order.
                for (OvalItemVariable ovalItemVariable : itemVariableSet)
                {
                    String variableId = ovalItemVariable.getID();
                    String value = ovalItemVariable.getValue();

                    // Only include unique variables
                    if(!(ovalTestedVariables.containsKey(variableId) && ovalTestedVariables.get(variableId) == value))
                    {
                        writer.append(innerPadding);
                        writer.append(writeTestedVariable(variableId, value)).append("\n");

                        ovalTestedVariables.put(variableId, value);
                    }
                }

                writer.append(padding);
                writer.append("</oval-res:test>\n");
            }
        }
    }

    /**
     * Returns an unclosed start tag that begins with a newline and the indent, so callers must
     * append either > or />; flag, id, version and instance values are not escaped.
     */
    private static String writeObjectHeader(OvalObjectAttributes attr, String objectFlag, int indent, String modificationIndex)
    {
        String padding = OvalObjectsExporter.padEmptyString(indent);

        StringBuffer buffer = new StringBuffer();
        buffer.append("\n");
        buffer.append(padding);
        buffer.append("<");
        buffer.append(OBJECT);
        buffer.append(" ");
        buffer.append(writeAttribute(FLAG, objectFlag));
        buffer.append(" ");
        buffer.append(writeAttribute(ID, attr.getID()));
        buffer.append(" ");
        buffer.append(writeAttribute(VERSION, attr.getVersion()));
        if (modificationIndex != null)
        {
            buffer.append(" ");
            buffer.append(writeAttribute(VARIABLE_INSTANCE, modificationIndex));
        }

        return buffer.toString();
    }

    /**
     * Produces name="value" with the value as given; a null value becomes the text null through
     * String.format.
     */
    private static String writeAttribute(String attrName, String attrValue)
    {
        return String.format("%s=\"%s\"", attrName, attrValue);
    }

    /**
     * item_ref is the numeric index passed in, not an item id.
     */
    private static String writeObjectReferenceItem(int itemIndex)
    {
        return String.format("<oval-sc:reference item_ref=\"%d\"/>", itemIndex);
    }

    /**
     * Both id and value are escaped, so an id a&b is written as variable_id="a&amp;b".
     */
    private static String writeVariableValue(String variableId, String value)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<oval-sc:variable_value variable_id=\"");
        buffer.append(escapeXml(variableId));
        buffer.append("\">");
        buffer.append(escapeXml(value));
        buffer.append("</oval-sc:variable_value>");

        return buffer.toString();
    }

    /**
     * Unlike writeObjectHeader, starts with the indent and no newline; it also returns an unclosed
     * tag, and all four enumerations must be non-null since getValue is called on each.
     */
    private static String writeTestHeader(OvalCheckEnumeration check, OvalExistenceEnumeration checkExistence,
                                          OvalResultEnumeration cached, OvalOperatorEnumeration stateOperator,
                                          String testId, String version, String identifier, int indent)
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(OvalObjectsExporter.padEmptyString(indent));
        buffer.append("<oval-res:test");
        buffer.append(" ");
        buffer.append(writeAttribute(CHECK, check.getValue()));
        buffer.append(" ");
        buffer.append(writeAttribute(CHECK_EXISTENCE, checkExistence.getValue()));
        buffer.append(" ");
        buffer.append(writeAttribute(RESULT, cached.getValue()));
        buffer.append(" ");
        buffer.append(writeAttribute(STATE_OPERATOR, stateOperator.getValue()));
        buffer.append(" ");
        buffer.append(writeAttribute(TEST_ID, testId));
        buffer.append(" ");
        buffer.append(writeAttribute(VERSION, version));
        if (identifier != null)
        {
            buffer.append(" ");
            buffer.append(writeAttribute(VARIABLE_INSTANCE, identifier));
        }

        return buffer.toString();
    }

    private static String writeTestedItem(int itemIndex, OvalResultEnumeration result)
    {
        // A missing per-item result is reported as unknown instead of failing.
        if(result == null) result = OvalResultEnumeration.UNKNOWN;
        return String.format("<oval-res:tested_item item_id=\"%d\" result=\"%s\"/>", itemIndex, result.getValue());
    }

    /**
     * Same escaping as writeVariableValue, but under the results namespace and tag name.
     */
    private static String writeTestedVariable(String variableId, String value)
    {
        return String.format("<oval-res:tested_variable variable_id=\"%s\">%s</oval-res:tested_variable>",
                escapeXml(variableId), escapeXml(value));
    }

    /**
     * Escapes the five XML special characters so that ids and values can sit in attributes and
     * text. For example, a<b becomes a&lt;b. Null input returns null, and the callers' append and
     * format then write the text null.
     */
    private static String escapeXml(String text)
    {
        if (text == null) return null;
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Writes one CSV line per resolvable check for each source in m_checkAllSources: check id,
     * result name, source full path.
     */
    @Override
    public void writePatchFile() throws IOException
    {
        // No patches to write
        if(m_checkAllSources.isEmpty()) return;

        // Joins the policy path's string form with the file name on the supplied file system,
        // rather than resolving against m_policyPath.
        Path patchFile = m_fileSystem.getPath(m_policyPath.toString(), "patches.csv");
        try(Writer patchWriter = OvalObjectsExporter.newWriter(patchFile))
        {
            for(Map.Entry<PolicySource, List<PolicyCheckID>> entry : m_checkAllSources.entrySet())
            {
                for(PolicyCheckID policyCheckId : entry.getValue())
                {
                    PolicyCheck check = m_policyCheckIDs.get(policyCheckId);
                    // A check ID unknown to m_policyCheckIDs is skipped without any line.
                    if(check == null) continue;

                    // Only the first test is used, so getTests must return at least one test or
                    // get(0) throws; checks whose first test is not an IExportableOvalTest are
                    // skipped.
                    List<ITest> tests = OvalDefinitionsReconstructor.getTests(check);
                    ITest test = tests.get(0);
                    if(!(test instanceof IExportableOvalTest)) continue;

                    ITestResult result = m_ovalTestResultCache.getCachedResource((IExportableOvalTest) test);

                    // A test with no cached result is written as ERROR rather than skipped.
                    PolicyCheckResultType resultType = (result == null) ? PolicyCheckResultType.ERROR:
                            PolicyCheckResultType.fromPolicyCheckResultStatus(result.getStatus());

                    // Check to see if this is an OVAL component
                    if(OVALComponentEnumeration.identifyOVALComponentFromPolicySource(policyCheckId) != null)
                    {
                        if(check.getPolicyClass() == OvalClassEnumeration.PATCH ||
                                check.getPolicyClass() == OvalClassEnumeration.VULNERABILITY)
                        {
                            // For OVAL components, treat vulnerability as patch
                            resultType = PolicyCheckResultOvalClassEnumerationTranslator.fromPolicyCheckResultStatus(resultType.getStatus(), OvalClassEnumeration.PATCH);
                        }
                    }

                    // Fields are joined with bare commas; a check ID listed under two sources
                    // produces two lines, one per source path.
                    patchWriter.append(policyCheckId.getID() + "," + resultType.getName() + "," + entry.getKey().getFullPath() + "\n");
                }
            }

            patchWriter.flush();
        }
    }
}
