package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;

/**
 * The ID of a category of policy benchmarks: its name and the silo that owns it ({@code null}
 * for a built-in category). The built-in categories name the folders of their content.
 */
public class PolicyCategoryID extends BasePolicyObjectID
{
	private static final long serialVersionUID = 1L;

	public static final PolicyCategoryID FDCC_CATEGORYID = new PolicyCategoryID("FDCC", null);
	public static final PolicyCategoryID USGCB_CATEGORYID = new PolicyCategoryID("USGCB", null);
	public static final PolicyCategoryID CIS_CATEGORYID = new PolicyCategoryID("CIS", null);
	public static final PolicyCategoryID DISASTIGS_CATEGORYID = new PolicyCategoryID("DISASTIGS", null);
	public static final PolicyCategoryID CONTROLS_CATEGORYID = new PolicyCategoryID("CONTROLS", null);

	public PolicyCategoryID(String id, SiloID siloID)
	{
		super(id, siloID);
	}

	/**
	 * @return The name of the category.
	 */
	public String getName()
	{
		return getID();
	}

	/**
	 * @return The folder of the category's content.
	 */
	public String getFolderName()
	{
		return getSafeFileName();
	}
}
