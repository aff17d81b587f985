package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A category of policy benchmarks.
 */
public class PolicyCategory
{
	/** The built-in categories, which every silo shares. */
	public static final Set<PolicyCategoryID> GLOBAL_CATEGORY_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		PolicyCategoryID.FDCC_CATEGORYID, PolicyCategoryID.USGCB_CATEGORYID, PolicyCategoryID.CIS_CATEGORYID,
		PolicyCategoryID.DISASTIGS_CATEGORYID, PolicyCategoryID.CONTROLS_CATEGORYID)));

	private final PolicyCategoryID m_policyCategoryID;
	private String m_description;

	public PolicyCategory(PolicyCategoryID policyCategoryID)
	{
		m_policyCategoryID = policyCategoryID;
	}

	public PolicyCategory(String name, SiloID siloID)
	{
		this(new PolicyCategoryID(name, siloID));
	}

	public PolicyCategoryID getPolicyCategoryID()
	{
		return m_policyCategoryID;
	}

	/**
	 * @return The name of the category, which identifies it within its scope.
	 */
	public String getCategoryID()
	{
		return m_policyCategoryID.getID();
	}

	public String getName()
	{
		return m_policyCategoryID.getID();
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public SiloID getSiloID()
	{
		return m_policyCategoryID.getSiloID();
	}

	public com.belbeno.nex.system.silo.MultiTenancyScope getScope()
	{
		return m_policyCategoryID.getScope();
	}

	/**
	 * @return Whether the category is built in, shared by every silo.
	 */
	public boolean isGlobal()
	{
		return m_policyCategoryID.isGlobal();
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof PolicyCategory && Objects.equals(m_policyCategoryID, ((PolicyCategory) other).m_policyCategoryID);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(m_policyCategoryID);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
