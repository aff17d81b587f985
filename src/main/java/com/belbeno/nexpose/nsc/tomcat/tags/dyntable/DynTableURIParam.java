package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import java.io.IOException;

/**
 * Tag that pairs up a name and value pair for adding parameters to the URI. All parameters are
 * added to the URI when the uri is generated
 */
public class DynTableURIParam extends DynTableConfiguredChildTagSupport
{
    private String m_name;
    private String m_value;

    public void setName(String name)
    {
        m_name = name;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    @Override
    public void doDynTableConfiguredTag(DynTableConfiguration configuration) throws IOException
    {
        // The pair goes both into tableDef.uriParams and into the load URI. There, an existing
        // value is replaced only by a non-blank one.
        configuration.putURIParam(m_name, m_value);
    }
}
