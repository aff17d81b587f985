/*
 * Collects ActiveSync devices by running Exchange PowerShell through a WinRM gateway host. The
 * gateway's protocol, host and credentials build the WinRM connection. The separate Exchange
 * hostname and credentials go to ExchangePowerShellClient, which the gateway uses to reach
 * Exchange. The client is built on first use and then reused, and every failure is wrapped in
 * ActiveSyncCollectorException.
 */
package com.belbeno.nexpose.mobile;

import com.belbeno.auth.UserCredentials;
import com.belbeno.net.winrm.WinRMClient;
import com.belbeno.net.winrm.exception.WinRMException;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nexpose.mobile.callback.MobileMailboxDto;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowershellActiveSyncCollector extends AbstractActiveSyncCollector
{
    private String m_protocol;
    private String m_hostname;
    private UserCredentials m_gatewayCredentials;

    private String m_exchangeHostname;
    /**
     * Used only inside the remote scripts, unlike the gateway credentials that open the WinRM
     * session.
     */
    private UserCredentials m_exchangeCredentials;

    /**
     * Built once by getClient and shared by all later calls.
     */
    private ExchangePowerShellClient m_client;

    private static final Logger LOGGER = LoggerFactory.getLogger(PowershellActiveSyncCollector.class);

    public PowershellActiveSyncCollector(SearchCriteria fileSelection, UserCredentials gatewayCredentials, String protocol, String hostname, String exchangeHostname, UserCredentials exchangeCredentials)
    {
        super(fileSelection);
        this.m_protocol = protocol;
        this.m_hostname = hostname;
        this.m_gatewayCredentials = gatewayCredentials;
        this.m_exchangeHostname = exchangeHostname;
        this.m_exchangeCredentials = exchangeCredentials;
    }

    /**
     * Synchronized so that concurrent first calls do not build two clients.
     */
    private synchronized ExchangePowerShellClient getClient() throws ActiveSyncCollectorException, URISyntaxException, WinRMException
    {
        if (m_client != null) {
            return m_client;
        }

        int defaultPort = 5985; // WS-MAN over HTTP
        if (m_protocol.equalsIgnoreCase("https")) {
            defaultPort = 5986; // WS-MAN over HTTPS
        }
        URI uri = new URI(m_protocol + "://" + m_hostname + ":" + defaultPort + "/wsman");
        String username = m_gatewayCredentials.getUserId();
        // A blank realm leaves the domain as an empty string.
        String domain = "";
        if (!StringUtils.isBlank(m_gatewayCredentials.getAuthenticationRealm())) {
            domain = m_gatewayCredentials.getAuthenticationRealm();
        }
        LOGGER.debug("attempted to connect to winrm server: " + uri.toString());
        LOGGER.debug("connecting with username: {}, hostname: {}, domain: {}", username, m_hostname, domain);
        WinRMClient winrmClient = new WinRMClient(uri, username, m_gatewayCredentials.getPassword(), m_hostname, domain);

        String exchangeUserName;
        if (!StringUtils.isBlank(m_exchangeCredentials.getAuthenticationRealm())) {
            exchangeUserName = m_exchangeCredentials.getAuthenticationRealm() + "\\" + m_exchangeCredentials.getUserId();
        } else {
            exchangeUserName = m_exchangeCredentials.getUserId();
        }
        m_client = new ExchangePowerShellClient(winrmClient, m_exchangeHostname, exchangeUserName, m_exchangeCredentials.getPassword());
        return m_client;
    }

    @Override
    public List<ActiveSyncDeviceInfo> collectActiveSyncAssetsChunk(List<MobileMailboxDto> mailboxes) throws ActiveSyncCollectorException
    {
        try {
            // The whole chunk goes to the client, which splits it further into batches of ten.
            return getClient().getActiveSyncDevices(mailboxes);
        } catch (Exception e) {
            throw new ActiveSyncCollectorException(e);
        }
    }

    @Override
    public List<MobileMailboxDto> discoverMailboxes() throws ActiveSyncCollectorException
    {
        try {
            return getClient().getMailboxes();
        } catch (Exception e) {
            throw new ActiveSyncCollectorException(e);
        }
    }

    @Override
    public List<ActiveSyncDeviceInfo> discoveryPreview() throws ActiveSyncCollectorException
    {
        try {
            // get 10 mailboxes, then get the devices for them
            List<MobileMailboxDto> mailboxes = getClient().getMailboxes(10); // only 10
            return getClient().getActiveSyncDevices(mailboxes);
        } catch (Exception e) {
            throw new ActiveSyncCollectorException(e);
        }
    }

}
