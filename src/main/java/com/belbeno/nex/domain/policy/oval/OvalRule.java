package com.belbeno.nex.domain.policy.oval;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The result of a policy rule on an asset, with the OVAL tests that decided it.
 */
public class OvalRule
{
	private Long m_ruleID;
	private String m_title;
	private String m_description;
	private String m_fixtext;
	private String m_result;
	private final Set<OvalTestResult> m_tests = new LinkedHashSet<>();

	public Long getRuleID()
	{
		return m_ruleID;
	}

	public OvalRule setRuleID(Long ruleID)
	{
		m_ruleID = ruleID;
		return this;
	}

	public String getTitle()
	{
		return m_title;
	}

	public OvalRule setTitle(String title)
	{
		m_title = title;
		return this;
	}

	public String getDescription()
	{
		return m_description;
	}

	public OvalRule setDescription(String description)
	{
		m_description = description;
		return this;
	}

	/**
	 * @return The remediation of the rule.
	 */
	public String getFixtext()
	{
		return m_fixtext;
	}

	public OvalRule setFixtext(String fixtext)
	{
		m_fixtext = fixtext;
		return this;
	}

	/**
	 * @return The result (status) of the rule on the asset.
	 */
	public String getResult()
	{
		return m_result;
	}

	public OvalRule setResult(String result)
	{
		m_result = result;
		return this;
	}

	public Set<OvalTestResult> getTests()
	{
		return m_tests;
	}

	public void addTests(Collection<OvalTestResult> tests)
	{
		m_tests.addAll(tests);
	}
}
