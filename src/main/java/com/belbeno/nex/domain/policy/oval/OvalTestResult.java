package com.belbeno.nex.domain.policy.oval;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The result of an OVAL test on an asset: the test's attributes, the object and states that it
 * compares, the items that it tested and its result.
 */
public class OvalTestResult
{
	private final String m_id;
	private final String m_version;
	private final String m_comment;
	private final String m_check;
	private final String m_checkExistence;
	private final String m_stateOperator;
	private final String m_type;
	private OvalObject m_object;
	private final List<OvalState> m_states = new ArrayList<>();
	private final List<OvalItem> m_items = new ArrayList<>();
	private String m_result;

	public OvalTestResult(String id, String version, String comment, String check, String checkExistence, String stateOperator,
		String type)
	{
		m_id = id;
		m_version = version;
		m_comment = comment;
		m_check = check;
		m_checkExistence = checkExistence;
		m_stateOperator = stateOperator;
		m_type = type;
	}

	public String getID()
	{
		return m_id;
	}

	public String getVersion()
	{
		return m_version;
	}

	public String getComment()
	{
		return m_comment;
	}

	public String getCheck()
	{
		return m_check;
	}

	public String getCheckExistence()
	{
		return m_checkExistence;
	}

	public String getStateOperator()
	{
		return m_stateOperator;
	}

	/**
	 * @return The kind of the test, such as "registry_test".
	 */
	public String getType()
	{
		return m_type;
	}

	public OvalObject getObject()
	{
		return m_object;
	}

	public void setObject(OvalObject object)
	{
		m_object = object;
	}

	public List<OvalState> getStates()
	{
		return m_states;
	}

	public void addState(OvalState state)
	{
		m_states.add(state);
	}

	public List<OvalItem> getItems()
	{
		return m_items;
	}

	public void addItem(OvalItem item)
	{
		m_items.add(item);
	}

	public String getResult()
	{
		return m_result;
	}

	public void setResult(String result)
	{
		m_result = result;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof OvalTestResult && Objects.equals(m_id, ((OvalTestResult) other).m_id)
			&& Objects.equals(m_version, ((OvalTestResult) other).m_version);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_id, m_version);
	}
}
