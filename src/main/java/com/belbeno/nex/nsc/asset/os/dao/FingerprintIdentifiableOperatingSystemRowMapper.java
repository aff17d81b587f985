package com.belbeno.nex.nsc.asset.os.dao;

import com.belbeno.model.asset.Fingerprint;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to a fingerprint of a stored operating system: the operating system's columns (see
 * {@link IdentifiableOperatingSystemRowMapper}) with the "certainty" and "source" of the fingerprint.
 */
public class FingerprintIdentifiableOperatingSystemRowMapper extends BaseRowMapper<Fingerprint<IdentifiableOperatingSystem>>
{
	private final IdentifiableOperatingSystemRowMapper m_operatingSystemMapper = new IdentifiableOperatingSystemRowMapper();

	@Override
	protected Fingerprint<IdentifiableOperatingSystem> processRow(ResultSet rs) throws SQLException
	{
		return new Fingerprint<>(rs.getFloat("certainty"), m_operatingSystemMapper.processRow(rs), getString(rs, "source"));
	}
}
