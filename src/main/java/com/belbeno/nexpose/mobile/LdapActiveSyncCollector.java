/*
 * Collects ActiveSync devices by querying Exchange over LDAP instead of per mailbox. Mailbox
 * discovery returns one placeholder mailbox, and chunk collection ignores the list it is given.
 * Both chunk collection and preview fetch every device through a short-lived ExchangeLdapClient
 * built from the stored protocol, host and credentials.
 */
package com.belbeno.nexpose.mobile;

import com.belbeno.auth.UserCredentials;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nexpose.mobile.callback.MobileMailboxDto;

import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;

public class LdapActiveSyncCollector extends AbstractActiveSyncCollector
{
    private String m_protocol;
    private String m_hostName;
    private UserCredentials m_userCredentials;

    public LdapActiveSyncCollector(SearchCriteria fileSelection, UserCredentials userCredentials, String protocol, String hostName)
    {
        super(fileSelection);
        m_userCredentials = userCredentials;
        m_protocol = protocol;
        m_hostName = hostName;
    }

    @Override
    public List<MobileMailboxDto> discoverMailboxes() throws ActiveSyncCollectorException
    {
        // the ldap collector doesn't need mailbox info, so a single placeholder mailbox is returned
        MobileMailboxDto mailbox = new MobileMailboxDto();
        mailbox.setAlias("ldap");
        mailbox.setEmail("ldap");
        mailbox.setIdentity("ldap");
        return Arrays.asList(mailbox);
    }

    // the mailboxes variable isn't used
    @Override
    public List<ActiveSyncDeviceInfo> collectActiveSyncAssetsChunk(List<MobileMailboxDto> mailboxes) throws ActiveSyncCollectorException
    {
        return retrieveActiveSyncAssets();
    }

    @Override
    public List<ActiveSyncDeviceInfo> discoveryPreview() throws ActiveSyncCollectorException
    {
        return retrieveActiveSyncAssets();
    }

    private List<ActiveSyncDeviceInfo> retrieveActiveSyncAssets()
    {
        try {
            String originalUserId = m_userCredentials.getUserId();
            String userId = originalUserId;
            // A non-blank realm is put in front of the user id, so realm CORP and user scan give
            // CORP\scan.
            if (!StringUtils.isBlank(m_userCredentials.getAuthenticationRealm())) {
                userId = m_userCredentials.getAuthenticationRealm() + "\\" + userId; // now there is a domain
            }
            return getDevicesLdap(m_protocol, m_hostName, userId, m_userCredentials.getPassword());
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    private List<ActiveSyncDeviceInfo> getDevicesLdap(String protocol, String host, String userId, String password) throws NamingException
    {
        // Try-with-resources closes the LDAP client after the query, even when the query throws.
        try (ExchangeLdapClient ldapClient = new ExchangeLdapClient(protocol, host, userId, password)) {
            return ldapClient.getActiveSyncDevices(null); // all assets
        }
    }
}
