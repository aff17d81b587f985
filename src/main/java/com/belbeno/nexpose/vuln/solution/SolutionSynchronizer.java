package com.belbeno.nexpose.vuln.solution;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps the solutions stored in the database in step with the solutions of the content.
 */
public class SolutionSynchronizer
{
    private final SolutionRepository m_solutionRepository;
    private final VulnerabilitySolutionManager m_solutionManager;

    /**
     * @param solutionRepository the solutions stored in the database
     * @param solutionManager the solutions of the content
     */
    public SolutionSynchronizer(SolutionRepository solutionRepository, VulnerabilitySolutionManager solutionManager)
    {
        m_solutionRepository = solutionRepository;
        m_solutionManager = solutionManager;
    }

    /**
     * Deletes the stored solutions that the content no longer has and that no vulnerability
     * references (inline solutions are referenced by their vulnerability).
     */
    public void deleteObsoleteSolutions()
    {
        Set<SolutionNaturalID> current = new HashSet<>();
        for (Iterator<String> names = m_solutionManager.getResourceNames(); names.hasNext();)
            current.add(new SolutionNaturalID(names.next()));

        List<SolutionNaturalID> obsolete = new ArrayList<>();
        for (SolutionNaturalID id : m_solutionRepository.getUnreferencedSolutions())
            if (!current.contains(id))
                obsolete.add(id);

        if (!obsolete.isEmpty())
        {
            m_solutionRepository.deleteSolutions(obsolete);
            LoggerConstants.DEFAULT_LOGGER.info("Deleted {} obsolete solutions.", obsolete.size());
        }
    }
}
