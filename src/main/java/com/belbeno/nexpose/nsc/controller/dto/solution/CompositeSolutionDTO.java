package com.belbeno.nexpose.nsc.controller.dto.solution;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityFinding;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityService;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionMatchConfidence;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.nsc.controller.dto.VulnerabilityFindingDTO;
import com.belbeno.nexpose.vuln.solution.SolutionMatch;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Several solutions that fix the same vulnerabilities of an asset together, with how surely they
 * matched it. Two composites of the same solutions are equal, so the vulnerabilities that they fix
 * are gathered in one.
 */
public class CompositeSolutionDTO implements ISolutionDTO
{
	private final VulnerabilityService m_vulnerabilityService;
	private final List<SolutionDTO> m_solutions;
	private final SolutionMatchConfidence m_confidence;
	private final Map<String, VulnerabilityFindingDTO> m_findings = new LinkedHashMap<>();
	private final Set<SolutionMatch> m_matches = new LinkedHashSet<>();

	public CompositeSolutionDTO(IContentServiceRegistry contentServiceRegistry, VulnerabilityService vulnerabilityService,
		Set<VulnerabilitySolution> solutions, Set<SolutionMatch> matches, VulnerabilityFinding finding, SolutionMatchConfidence confidence)
	{
		m_vulnerabilityService = vulnerabilityService;
		m_solutions = solutions.stream()
			.map(solution -> new SolutionDTO(solution, contentServiceRegistry))
			.distinct()
			.sorted(Comparator.comparing(SolutionDTO::getSummary))
			.collect(Collectors.toList());
		m_confidence = confidence;
		addMatches(matches);
		addFinding(finding);
	}

	/**
	 * Adds a vulnerability that the solutions fix; one already added is kept once.
	 */
	public CompositeSolutionDTO addFinding(VulnerabilityFinding finding)
	{
		m_findings.computeIfAbsent(String.valueOf(finding.getID().getID()),
			id -> new VulnerabilityFindingDTO(finding, m_vulnerabilityService.getVulnerability(finding.getID())));
		return this;
	}

	public CompositeSolutionDTO addMatches(Collection<SolutionMatch> matches)
	{
		m_matches.addAll(matches);
		return this;
	}

	/**
	 * @return the summaries of the solutions, in the order of the solutions, joined by "; ".
	 */
	@Override
	public String getSummary()
	{
		return m_solutions.stream().map(SolutionDTO::getSummary).collect(Collectors.joining("; "));
	}

	public List<SolutionDTO> getSolutions()
	{
		return m_solutions;
	}

	public SolutionMatchConfidence getConfidence()
	{
		return m_confidence;
	}

	public Collection<VulnerabilityFindingDTO> getVulnerabilities()
	{
		return m_findings.values();
	}

	/**
	 * @return the descriptions of the fingerprints that the solutions matched.
	 */
	public List<String> getFingerprints()
	{
		List<String> fingerprints = new ArrayList<>();
		for (SolutionMatch match : m_matches)
			if (match.getFingerprint() != null && !fingerprints.contains(match.getFingerprint().getDescription()))
				fingerprints.add(match.getFingerprint().getDescription());
		return fingerprints;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof CompositeSolutionDTO && m_solutions.equals(((CompositeSolutionDTO) obj).m_solutions);
	}

	@Override
	public int hashCode()
	{
		return m_solutions.hashCode();
	}
}
