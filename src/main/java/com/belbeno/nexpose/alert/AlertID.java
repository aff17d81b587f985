package com.belbeno.nexpose.alert;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * Type-safe Integer ID of a site alert. toString renders just the number.
 */
public class AlertID extends TypeSafeIntegerID
{
    private final Integer m_alertID;

    public AlertID(final Integer id)
    {
        m_alertID = id;
    }

    /**
     * Parses an alert ID from its decimal text, as it appears in a request path.
     */
    public static AlertID valueOf(final String id)
    {
        return new AlertID(Integer.valueOf(id));
    }

    @Override
    public Integer getID()
    {
        return m_alertID;
    }

    @Override
    public String toString()
    {
        return getID().toString();
    }
}
