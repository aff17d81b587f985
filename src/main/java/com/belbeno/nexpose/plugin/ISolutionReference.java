package com.belbeno.nexpose.plugin;

import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;

/**
 * A reference to a solution, with the kind of reference it is (patch, rollup, workaround,
 * prerequisite or alias; see {@link SolutionReference#getReferenceType(String)}).
 */
public interface ISolutionReference
{
    SolutionNaturalID getSolutionID();

    int getReferenceType();
}
