/*
 * Turns an integer column, engine_id unless another name is given, into an EngineID through the
 * type-safe integer ID mapper base.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeIntegerIDRowMapper;

public class EngineIDRowMapper extends TypeSafeIntegerIDRowMapper<EngineID> {

	public EngineIDRowMapper() {
		this("engine_id");
	}

	public EngineIDRowMapper(String columnName) {
		super(columnName);
	}

	@Override
	protected EngineID newInstance(Integer value) {
		return new EngineID(value);
	}
}
