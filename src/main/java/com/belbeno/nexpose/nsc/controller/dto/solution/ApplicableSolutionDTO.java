package com.belbeno.nexpose.nsc.controller.dto.solution;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityFinding;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityService;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.nsc.controller.dto.VulnerabilityFindingDTO;
import com.belbeno.nexpose.vuln.solution.SolutionMatch;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A solution that applies to an asset, with the vulnerabilities of the asset that it fixes and the
 * fingerprints of the asset that it matched.
 */
public class ApplicableSolutionDTO extends SolutionDTO
{
	private final VulnerabilityService m_vulnerabilityService;
	private final Map<String, VulnerabilityFindingDTO> m_findings = new LinkedHashMap<>();
	private final Set<SolutionMatch> m_matches = new LinkedHashSet<>();

	public ApplicableSolutionDTO(VulnerabilitySolution solution, IContentServiceRegistry contentServiceRegistry,
		VulnerabilityService vulnerabilityService, Set<SolutionMatch> matches, VulnerabilityFinding finding)
	{
		super(solution, contentServiceRegistry);
		m_vulnerabilityService = vulnerabilityService;
		addMatches(matches);
		addFinding(finding);
	}

	/**
	 * Adds a vulnerability that the solution fixes; one already added is kept once.
	 */
	public ApplicableSolutionDTO addFinding(VulnerabilityFinding finding)
	{
		m_findings.computeIfAbsent(String.valueOf(finding.getID().getID()),
			id -> new VulnerabilityFindingDTO(finding, m_vulnerabilityService.getVulnerability(finding.getID())));
		return this;
	}

	public ApplicableSolutionDTO addMatches(Collection<SolutionMatch> matches)
	{
		m_matches.addAll(matches);
		return this;
	}

	public Collection<VulnerabilityFindingDTO> getVulnerabilities()
	{
		return m_findings.values();
	}

	/**
	 * @return the descriptions of the fingerprints that the solution matched.
	 */
	public List<String> getFingerprints()
	{
		List<String> fingerprints = new ArrayList<>();
		for (SolutionMatch match : m_matches)
			if (match.getFingerprint() != null && !fingerprints.contains(match.getFingerprint().getDescription()))
				fingerprints.add(match.getFingerprint().getDescription());
		return fingerprints;
	}
}
