package com.belbeno.nexpose.report;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.nexpose.policy.PolicyResultSummary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * Creates the XCCDF results of a non-cumulative report as CSV, in the form of the cumulative
 * report's exporter: one "CCE ID,result" row for each CCE ID of a rule that the first policy
 * result of each benchmark names.
 */
public class XCCDFHumanReadableReportExporter extends BaseXCCDFReportExporter
{
    /**
     * The cumulative exporter, whose benchmark and CSV output this one shares.
     */
    private static final class Output extends com.belbeno.nexpose.report.cumulative.XCCDFHumanReadableReportExporter
    {
        private <T, S> IXCCDFBenchmarkProxy<T, S> benchmark(PolicyBenchmark benchmark) throws ValidatorException
        {
            return createXCCDFBenchmarkProxy(benchmark, null, null, null, null, null);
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
        return "xccdf.csv";
    }

    @Override
    protected <T, S> IXCCDFBenchmarkProxy<T, S> createXCCDFBenchmarkProxy(PolicyBenchmark benchmark,
        Collection<PolicyResultSummary> results, String orgName, ILegacyReportCreationContext context, Path benchmarkFile,
        Map<String, Map<String, String>> valueOverrides) throws ValidatorException
    {
        return m_output.benchmark(benchmark);
    }

    @Override
    protected void export(Map<PolicyBenchmark, IXCCDFBenchmarkProxy<?, ?>> benchmarks,
        Map<PolicyBenchmark, Collection<PolicyResultSummary>> policyResults, File outputFile) throws IOException, ReportException
    {
        m_output.write(benchmarks, policyResults, outputFile);
    }
}
