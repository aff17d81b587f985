package com.belbeno.nex.system.user.dao;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.user.User;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a row of the users table (user_id, login_name, full_name, email, disabled, super_user and,
 * where the query selects them, auth_name and role_name) to a user of a silo.
 */
public class UserRowMapper implements RowMapper<User>
{
	private final SiloID m_siloID;

	/**
	 * @param siloID The silo that the rows' users are read in, and that their role applies to.
	 */
	public UserRowMapper(SiloID siloID)
	{
		m_siloID = siloID;
	}

	@Override
	public User mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		User user = new User(rs.getInt("user_id"));
		user.setUserName(rs.getString("login_name"));
		user.setFullName(rs.getString("full_name"));
		user.setEmail(rs.getString("email"));
		user.setDisabled(rs.getBoolean("disabled"));
		user.setSuperUser(rs.getBoolean("super_user"));
		if (hasColumn(rs, "auth_name"))
			user.setAuthSource(rs.getString("auth_name"));
		if (m_siloID != null)
		{
			user.getSiloAccess().add(m_siloID);
			if (hasColumn(rs, "role_name"))
				user.setRole(m_siloID, rs.getString("role_name"));
		}
		return user;
	}

	private static boolean hasColumn(ResultSet rs, String column) throws SQLException
	{
		ResultSetMetaData metaData = rs.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			if (column.equalsIgnoreCase(metaData.getColumnLabel(i)))
				return true;
		}
		return false;
	}
}
