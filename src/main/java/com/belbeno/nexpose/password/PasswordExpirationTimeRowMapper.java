package com.belbeno.nexpose.password;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to the password expiration time it holds; a NULL time maps to null.
 */
public class PasswordExpirationTimeRowMapper extends BaseRowMapper<PasswordExpirationTime>
{
    @Override
    protected PasswordExpirationTime processRow(final ResultSet rs) throws SQLException
    {
        long time = rs.getLong("expiration_time");
        return new PasswordExpirationTime(rs.wasNull() ? null : Long.valueOf(time));
    }
}
