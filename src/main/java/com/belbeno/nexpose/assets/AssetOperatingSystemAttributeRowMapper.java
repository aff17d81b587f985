/*
 * Maps one row to an Attribute built from its attr_name and attr_value columns, using the base
 * mapper's getString helper. No state is kept between rows.
 */
package com.belbeno.nexpose.assets;

import com.belbeno.model.asset.types.Attribute;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AssetOperatingSystemAttributeRowMapper extends BaseRowMapper<Attribute> {

    private final static String ATTRIBUTE_NAME = "attr_name";
    private final static String ATTRIBUTE_VALUE = "attr_value";

    @Override
    protected Attribute processRow(final ResultSet rs) throws SQLException {
        final String name = getString(rs, ATTRIBUTE_NAME);
        final String value = getString(rs, ATTRIBUTE_VALUE);
        return new Attribute(name, value);
    }

}
