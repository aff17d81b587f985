package com.belbeno.nexpose.policy.oval;

import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

public class OvalTestSurrogateIDRowMapper extends TypeSafeLongIDRowMapper<OvalTestSurrogateID> {

    public OvalTestSurrogateIDRowMapper() {
        // Default column; use the other constructor when a query exposes the test key under
        // another name.
        this("test_uid");
    }

    public OvalTestSurrogateIDRowMapper(String columnName) {
        super(columnName);
    }

    @Override
    protected OvalTestSurrogateID newInstance(Long id) {
        return new OvalTestSurrogateID(id);
    }
}
