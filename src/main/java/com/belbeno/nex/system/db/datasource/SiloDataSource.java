package com.belbeno.nex.system.db.datasource;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Connections of a silo's own pool, which log in as the silo's database user and so are held to the silo's
 * data.
 */
public class SiloDataSource extends DelegatingDataSource
{
	public SiloDataSource(DataSource dataSource)
	{
		super(dataSource);
	}
}
