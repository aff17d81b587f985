package com.belbeno.nex.nsc.asset.file.dao;

import com.belbeno.model.asset.File;
import com.belbeno.model.asset.types.Attribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Extracts the files of an asset, in the order of their first rows, from rows of "file_id", "name",
 * "size" (SQL NULL when unknown), "directory" and, one row per attribute of a file, "attribute_name" and
 * "attribute_value" (SQL NULL for a file without attributes).
 */
public class FileResultSetExtractor implements ResultSetExtractor<List<File>>
{
	@Override
	public List<File> extractData(ResultSet rs) throws SQLException
	{
		Map<Long, File> files = new LinkedHashMap<>();
		while (rs.next())
		{
			long id = rs.getLong("file_id");
			File file = files.get(id);
			if (file == null)
			{
				long size = rs.getLong("size");
				if (rs.wasNull())
					size = -1;
				file = new File(rs.getString("name"), size, rs.getBoolean("directory"));
				files.put(id, file);
			}
			String attributeName = rs.getString("attribute_name");
			if (attributeName != null)
				file.addAttribute(new Attribute(attributeName, rs.getString("attribute_value")));
		}
		return new ArrayList<>(files.values());
	}
}
