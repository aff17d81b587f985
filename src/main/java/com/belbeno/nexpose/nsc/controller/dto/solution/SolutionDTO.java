package com.belbeno.nexpose.nsc.controller.dto.solution;

import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;

import java.util.Objects;

/**
 * A light-weight view of a solution: its ID, summary, the platform it applies to, its fix and the
 * estimated time the fix takes. Two views of one solution are equal.
 */
public class SolutionDTO implements ISolutionDTO
{
	private final String m_id;
	private final String m_summary;
	private final String m_appliesTo;
	private final String m_fix;
	private final String m_fixType;
	private final long m_timeSeconds;

	/**
	 * @param contentServiceRegistry the content the solution comes from.
	 */
	public SolutionDTO(VulnerabilitySolution solution, IContentServiceRegistry contentServiceRegistry)
	{
		m_id = String.valueOf(solution.getID().getID());
		m_summary = (solution.getSummary() != null) ? solution.getSummary() : m_id;
		m_appliesTo = solution.getAppliesTo();
		m_fix = solution.getFixDescriptionAsHTML();
		m_fixType = solution.getFixType();
		m_timeSeconds = solution.getTimeSeconds();
	}

	public String getID()
	{
		return m_id;
	}

	@Override
	public String getSummary()
	{
		return m_summary;
	}

	public String getAppliesTo()
	{
		return m_appliesTo;
	}

	public String getFix()
	{
		return m_fix;
	}

	public String getFixType()
	{
		return m_fixType;
	}

	public long getTimeSeconds()
	{
		return m_timeSeconds;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof SolutionDTO && m_id.equals(((SolutionDTO) obj).m_id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_id);
	}
}
