package com.belbeno.nex.nsc.site;

import com.belbeno.logging.LogContext;
import com.belbeno.nex.nsc.asset.AssetCollectionID;

/**
 * The ID of a site.
 */
public class SiteID extends AssetCollectionID
{
	/** The ID value of a site that is not stored yet. */
	private static final int NEW_ID_VALUE = -1;

	/** The ID of a site that is not stored yet. */
	public static final SiteID NEW_ID = new SiteID(NEW_ID_VALUE);

	public SiteID(Integer id)
	{
		super(id);
	}

	/**
	 * @param id A site ID value; {@code null} counts as new.
	 * @return Whether the value is the ID of a site that is not stored yet.
	 */
	public static boolean isNew(Object id)
	{
		return id == null || Integer.valueOf(NEW_ID_VALUE).equals(id);
	}

	/**
	 * @param id A site ID value.
	 * @return Whether the value may be the ID of a stored site: stored sites have positive IDs.
	 */
	public static boolean isPotentiallyValid(int id)
	{
		return id > 0;
	}

	public static LogContext siteIDContext(SiteID id)
	{
		return LogContext.context("Site ID", id);
	}
}
