package com.belbeno.nexpose.credentials;

import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A credential as a scan uses it: its ID, the restriction on the hosts and ports it applies to
 * (null for none) and the services it authenticates to.
 */
public class ScanCredential
{
    private final CredentialID m_id;
    private final BooleanAndRestriction m_restriction;
    private final List<Service<?>> m_services;

    /**
     * @param services The services; raw ones, as importers build them, are accepted too.
     */
    public ScanCredential(CredentialID id, BooleanAndRestriction restriction, Collection<? extends Service> services)
    {
        m_id = id;
        m_restriction = restriction;
        m_services = new ArrayList<Service<?>>();
        if (services != null)
        {
            for (Service<?> service : services)
                m_services.add(service);
        }
    }

    public CredentialID getID()
    {
        return m_id;
    }

    public BooleanAndRestriction getRestriction()
    {
        return m_restriction;
    }

    public List<Service<?>> getServices()
    {
        return m_services;
    }
}
