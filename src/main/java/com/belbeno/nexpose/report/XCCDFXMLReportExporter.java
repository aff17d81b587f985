package com.belbeno.nexpose.report;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.nexpose.policy.PolicyResultSummary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * Creates the XCCDF results of a non-cumulative report as XML, in the form of the cumulative
 * report's exporter.
 */
public class XCCDFXMLReportExporter extends BaseXCCDFReportExporter
{
    /**
     * The cumulative exporter, whose benchmark results and XML output this one shares.
     */
    private static final class Output extends com.belbeno.nexpose.report.cumulative.XCCDFXMLReportExporter
    {
        private <T, S> IXCCDFBenchmarkProxy<T, S> benchmark(PolicyBenchmark benchmark, Collection<PolicyResultSummary> results,
            String orgName, ILegacyReportCreationContext context, Path benchmarkFile,
            Map<String, Map<String, String>> valueOverrides) throws ValidatorException, XCCDFParsingException
        {
            return createXCCDFBenchmarkProxy(benchmark, results, orgName, context, benchmarkFile, valueOverrides);
        }

        private void write(Map<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>> benchmarks,
            Map<PolicyBenchmark, Collection<PolicyResultSummary>> policyResults, File outputFile)
            throws IOException, ReportException
        {
            export(benchmarks, policyResults, outputFile);
        }
    }

    private final Output m_output = new Output();

    @Override
    protected String getDefaultFilename()
    {
        return "xccdf.xml";
    }

    @Override
    protected <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(PolicyBenchmark benchmark,
        Collection<PolicyResultSummary> results, String orgName, ILegacyReportCreationContext context, Path benchmarkFile,
        Map<String, Map<String, String>> valueOverrides) throws ValidatorException, XCCDFParsingException
    {
        return m_output.benchmark(benchmark, results, orgName, context, benchmarkFile, valueOverrides);
    }

    @Override
    protected void export(Map<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>> benchmarks,
        Map<PolicyBenchmark, Collection<PolicyResultSummary>> policyResults, File outputFile) throws IOException, ReportException
    {
        m_output.write(benchmarks, policyResults, outputFile);
    }
}
