package com.belbeno.nex.nsc.site.dao;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeIntegerIDRowMapper;

/**
 * Maps the site_id column to a SiteID.
 */
public class SiteIDRowMapper extends TypeSafeIntegerIDRowMapper<SiteID>
{
	/**
	 * Reads the ID from the site_id column.
	 */
	public SiteIDRowMapper()
	{
		super("site_id");
	}

	@Override
	protected SiteID newInstance(Integer value)
	{
		return new SiteID(value);
	}
}
