/*
 * Maps a result-set column to an OvalObjectSurrogateID by wrapping the Long id passed to
 * newInstance, reading the column named at construction or object_uid by default.
 */
package com.belbeno.nexpose.policy.oval;

import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

public class OvalObjectSurrogateIDRowMapper extends TypeSafeLongIDRowMapper<OvalObjectSurrogateID> {

    public OvalObjectSurrogateIDRowMapper() {
        this("object_uid");
    }

    public OvalObjectSurrogateIDRowMapper(String columnName) {
        super(columnName);
    }

    @Override
    protected OvalObjectSurrogateID newInstance(Long id) {
        return new OvalObjectSurrogateID(id);
    }
}
