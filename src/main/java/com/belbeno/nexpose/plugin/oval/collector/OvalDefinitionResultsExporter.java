package com.belbeno.nexpose.plugin.oval.collector;

import com.belbeno.assessment.policy.plugin.oval.OvalClassEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;
import com.belbeno.framework.plugin.vulnck.ITestResult;
import com.belbeno.handlers.plugin.oval.OvalTest;
import com.belbeno.handlers.plugin.oval.collector.IExportableOvalTest;
import com.belbeno.handlers.plugin.oval.collector.OvalTestResultCache;
import com.belbeno.log.ILogSink;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes the definition elements of an OVAL results document: one a check, with the result that
 * the scan cached for the check's test, and its criteria, which reference the OVAL tests of the
 * check and the definitions that it extends (with their results, when they were written before).
 */
public class OvalDefinitionResultsExporter
{
    private static final int INDENT_INCREMENT = 4;

    private final Writer m_writer;
    private final int m_indent;
    private final OvalTestResultCache m_ovalTestResultCache;
    private final ILogSink m_logSink;
    private final Map<String, OvalResultEnumeration> m_definitionResults = new HashMap<>();

    /**
     * @param indent The indentation of the definition elements.
     */
    public OvalDefinitionResultsExporter(Writer writer, int indent, OvalTestResultCache ovalTestResultCache, ILogSink logSink)
    {
        m_writer = writer;
        m_indent = indent;
        m_ovalTestResultCache = ovalTestResultCache;
        m_logSink = logSink;
    }

    /**
     * Writes the definition of a check.
     *
     * @param definitionID The ID of the definition, the check's ID.
     * @param ovalClass The class of the definition, or null.
     * @param test The check's test.
     */
    public void writeDefinition(String definitionID, OvalClassEnumeration ovalClass, IExportableOvalTest test) throws IOException
    {
        OvalResultEnumeration result = getResult(definitionID, test);
        m_definitionResults.put(definitionID, result);
        String padding = OvalObjectsExporter.padEmptyString(m_indent);
        String criteriaPadding = OvalObjectsExporter.padEmptyString(m_indent + INDENT_INCREMENT);
        String criterionPadding = OvalObjectsExporter.padEmptyString(m_indent + 2 * INDENT_INCREMENT);

        m_writer.append(padding).append("<oval-res:definition definition_id=\"").append(StringUtils.xmlEscape(definitionID)).append('"');
        if (ovalClass != null)
            m_writer.append(" class=\"").append(ovalClass.name().toLowerCase(Locale.ROOT)).append('"');
        m_writer.append(" result=\"").append(result.getValue()).append("\" version=\"1\">\n");

        List<OvalTest> tests = test.getTests();
        List<String> definitionReferences = test.getExternalDefinitionReferences();
        // The cache holds the result of the whole check: a criterion alone shares it only when it
        // is the only one.
        boolean single = (tests.size() + definitionReferences.size()) == 1;
        String criterionResult = single ? result.getValue() : OvalResultEnumeration.NOT_EVALUATED.getValue();
        m_writer.append(criteriaPadding).append("<oval-res:criteria operator=\"AND\" result=\"").append(result.getValue()).append("\">\n");
        for (OvalTest ovalTest : tests)
        {
            m_writer.append(criterionPadding).append("<oval-res:criterion test_ref=\"").append(StringUtils.xmlEscape(ovalTest.getID()))
                .append("\" version=\"").append(StringUtils.xmlEscape(ovalTest.getVersion()))
                .append("\" result=\"").append(criterionResult).append("\"/>\n");
        }
        for (String reference : definitionReferences)
        {
            OvalResultEnumeration extendedResult = m_definitionResults.get(reference);
            m_writer.append(criterionPadding).append("<oval-res:extend_definition definition_ref=\"").append(StringUtils.xmlEscape(reference))
                .append("\" version=\"1\" result=\"").append(extendedResult == null ? criterionResult : extendedResult.getValue()).append("\"/>\n");
        }
        m_writer.append(criteriaPadding).append("</oval-res:criteria>\n");
        m_writer.append(padding).append("</oval-res:definition>\n");
        m_writer.flush();
    }

    /**
     * @return The OVAL result of the check's cached result; error where none was cached.
     */
    private OvalResultEnumeration getResult(String definitionID, IExportableOvalTest test)
    {
        ITestResult testResult = m_ovalTestResultCache.getCachedResource(test);
        if (testResult == null)
        {
            m_logSink.log(ILogSink.DEBUG, "The definition " + definitionID + " has no result in the OVAL test result cache.");
            return OvalResultEnumeration.ERROR;
        }
        switch (PolicyCheckResultType.fromPolicyCheckResultStatus(testResult.getStatus()))
        {
            case PASS:
            case FIXED:
                return OvalResultEnumeration.TRUE;
            case FAIL:
                return OvalResultEnumeration.FALSE;
            case NOT_CHECKED:
                return OvalResultEnumeration.NOT_EVALUATED;
            case NOT_APPLICABLE:
                return OvalResultEnumeration.NOT_APPLICABLE;
            case UNKNOWN:
                return OvalResultEnumeration.UNKNOWN;
            default:
                return OvalResultEnumeration.ERROR;
        }
    }
}
