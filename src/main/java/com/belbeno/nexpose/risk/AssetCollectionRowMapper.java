/*
 * Turns a result-set row into an AssetCollection and gives the superclass an array of
 * ColumnMapping entries, each pairing a property name with a column name.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.mapper.column.ColumnMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AssetCollectionRowMapper extends SortablePaginatedRowMapper<AssetCollection> {

	public AssetCollectionRowMapper() {
		super(new ColumnMapping[] {
				map("id").to("id"),
				map("type").to("collection_name"),
				map("dynamic").to("dynamic")
		});
	}
	
	@Override
	protected AssetCollection processRow(ResultSet rs) throws SQLException {
		// AssetCollection's constructor parses this string and throws for unknown values.
		return new AssetCollection(rs.getInt("id"), rs.getString("collection_type"), rs.getBoolean("dynamic"));
	}

}
