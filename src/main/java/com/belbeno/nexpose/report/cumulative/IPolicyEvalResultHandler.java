/*
 * Delivers one policy evaluation summary per call: counts of passed, failed and not-applicable
 * results for the named policy on a node.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

/**
 * An interface used to deliver Policy Evaluation Results
 *
 */
public interface IPolicyEvalResultHandler
{
    public void handlePolicyEvalResult( ILegacyReportCreationContext ctx, long nodeId, IAddress<?> address, int passed, int failed, int notApplicable, String policyName) throws ReportException;
}
