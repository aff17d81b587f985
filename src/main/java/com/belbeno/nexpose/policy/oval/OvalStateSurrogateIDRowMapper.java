/*
 * Maps a result-set column to an OvalStateSurrogateID by wrapping the Long id passed to
 * newInstance, reading the column named at construction or state_uid by default.
 */
package com.belbeno.nexpose.policy.oval;

import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

public class OvalStateSurrogateIDRowMapper extends TypeSafeLongIDRowMapper<OvalStateSurrogateID> {

    public OvalStateSurrogateIDRowMapper() {
        this("state_uid");
    }

    public OvalStateSurrogateIDRowMapper(String columnName) {
        super(columnName);
    }

    @Override
    protected OvalStateSurrogateID newInstance(Long id) {
        return new OvalStateSurrogateID(id);
    }
}
