package com.belbeno.nex.system.db.schema;

import com.belbeno.db.postgres.Postgres;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Makes the missing daily partitions of a silo's tables that are partitioned by date: each day is a
 * table named after the partitioned table and the day, such as asset_history_20261214, that holds
 * the rows of that day.
 */
public class PartitionChecker
{
	private final SiloSchema m_schema;
	private final Connection m_connection;
	private final Set<String> m_partitionedTables;

	/**
	 * @param schema The schema of the tables.
	 * @param connection The connection that makes the partitions.
	 * @param partitionedTables The tables that are partitioned by date.
	 */
	public PartitionChecker(SiloSchema schema, Connection connection, Set<String> partitionedTables)
	{
		m_schema = schema;
		m_connection = connection;
		m_partitionedTables = partitionedTables;
	}

	/**
	 * Makes the partitions of a table for every day from one date to another, both included, that
	 * it does not have yet.
	 *
	 * @throws IllegalArgumentException If the table is not partitioned by date.
	 */
	public void fillRange(String table, Date startDate, Date endDate) throws SQLException
	{
		if (!m_partitionedTables.contains(table))
			throw new IllegalArgumentException("The table " + table + " is not partitioned by date.");

		SimpleDateFormat suffix = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat bound = new SimpleDateFormat("yyyy-MM-dd");
		Calendar day = Calendar.getInstance();
		day.setTime(startDate);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		String parent = Postgres.escapeName(m_schema.getName()) + "." + Postgres.escapeName(table);
		try (Statement statement = m_connection.createStatement())
		{
			while (!day.getTime().after(endDate))
			{
				Date from = day.getTime();
				day.add(Calendar.DATE, 1);
				String partition = Postgres.escapeName(m_schema.getName()) + "."
					+ Postgres.escapeName(table + "_" + suffix.format(from));
				statement.execute("CREATE TABLE IF NOT EXISTS " + partition + " PARTITION OF " + parent
					+ " FOR VALUES FROM ('" + bound.format(from) + "') TO ('" + bound.format(day.getTime()) + "')");
			}
		}
	}
}
