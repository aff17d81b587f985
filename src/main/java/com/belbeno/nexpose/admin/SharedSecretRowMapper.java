/*
 * Rebuilds a SharedSecret from a database row. The key_data1 and key_data2 longs become the key's
 * upper and lower 8 bytes, and expire_time becomes its expiration in epoch milliseconds.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SharedSecretRowMapper extends BaseRowMapper<SharedSecret> {
    @Override
    protected SharedSecret processRow(ResultSet rs) throws SQLException {
        long upperBytes = rs.getLong("key_data1");
        long lowerBytes = rs.getLong("key_data2");
        // Milliseconds since the Unix epoch
        long expirationTime = rs.getTimestamp("expire_time").getTime();
        return new SharedSecret.Builder()
                .withKeyData(upperBytes, lowerBytes)
                .withExpirationTime(expirationTime).build();
    }
}
