package com.belbeno.nexpose.plugin;

import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionFix;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;

/**
 * Adds the content of solutions to report documents.
 */
public final class SolutionUtils
{
    private SolutionUtils()
    {
    }

    /**
     * Adds the best solution for the given one to the parent element: optionally its summary, its
     * fix description and its additional data.
     *
     * @param solutionManager Finds the best solution; may be null to add the solution as given.
     * @param includeFix Whether to add the fix description.
     * @param includeSummary Whether to add the summary, as a paragraph.
     * @param includeAdditionalData Whether to add the additional data.
     */
    public static void addSolution(IVulnerabilitySolutionManager solutionManager, IDocElement parent,
            VulnerabilitySolution solution, boolean includeFix, boolean includeSummary, boolean includeAdditionalData)
    {
        if (solution == null)
            return;
        VulnerabilitySolution best = (solutionManager == null) ? solution : solutionManager.getBestSolution(solution);

        if (includeSummary && best.getSummary() != null)
        {
            Paragraph summary = new Paragraph();
            summary.addChild(new Text(best.getSummary()));
            parent.addChild(summary);
        }

        SolutionFix fix = best.getFix();
        if (includeFix && fix != null && fix.getDescription() != null)
            parent.addChild(fix.getDescription());

        if (includeAdditionalData && best.getAdditionalData() != null)
            parent.addChild(best.getAdditionalData());
    }
}
