package com.belbeno.nexpose.credentials;

import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;

import java.util.Collection;

/**
 * A stored scan credential: a {@link ScanCredential} with its scope, name, description, account and
 * the sites it is enabled or disabled for.
 */
public class Credential extends ScanCredential
{
    private final CredentialScope m_scope;
    private final String m_name;
    private final String m_description;
    private final String m_accountType;
    private final IAccount m_account;
    private final CredentialSiteAssociations m_sites;

    public Credential(CredentialID id, BooleanAndRestriction restriction, Collection<? extends Service> services,
            CredentialScope scope, String name, String description, String accountType, IAccount account,
            CredentialSiteAssociations sites)
    {
        super(id, restriction, services);
        m_scope = scope;
        m_name = name;
        m_description = description;
        m_accountType = accountType;
        m_account = account;
        m_sites = (sites == null) ? new CredentialSiteAssociations() : sites;
    }

    public CredentialScope getScope()
    {
        return m_scope;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getAccountType()
    {
        return m_accountType;
    }

    public IAccount getAccount()
    {
        return m_account;
    }

    public CredentialSiteAssociations getSites()
    {
        return m_sites;
    }
}
