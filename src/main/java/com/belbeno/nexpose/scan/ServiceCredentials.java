package com.belbeno.nexpose.scan;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.net.IAddress;
import com.belbeno.util.ObjectUtils;

/**
 * Credentials for a specific service. Depending upon the underlying service, the credentials could be used to
 * authenticate at the host level, or along with protocol contexts, at the application level.
 *
 */
public class ServiceCredentials<T extends ICredentials> {

    /**
     * Wildcards are plain null and -1, so passing null for the service or host means all services
     * or all hosts.
     */
    public final static String ALL_SERVICES = null;
    public final static IAddress<?> ALL_HOSTS = null;
    public final static int ALL_PORTS = -1;

    protected EncryptedCredentials<T> m_creds;
    protected String m_serviceName;
    protected IAddress<?> m_host;
    protected int m_port;

    /**
     * Creates service credentials.
     *
     * @param creds Credentials.
     * @param serviceName Name of the service to associate with these credentials (case sensitive).  If null, this applies
     * to all service names.
     * @param host If set, the host/IP address to associate with these credentials.
     * If set to <code>ALL_HOSTS</code>, this applies to all hosts.
     * @param port The port to associate with these credentials. If set to <code>ALL_PORTS</code>, this applies to all ports.
     */
    public ServiceCredentials(EncryptedCredentials<T> creds, String serviceName, IAddress<?> host, int port) {

        // Required because hashCode and equals dereference m_creds without a null check.
        if (creds == null) {
            throw new IllegalArgumentException("Credentials cannot be null.");
        }

        m_creds = creds;
        m_serviceName = serviceName;
        m_host = host;
        m_port = port;
    }


    /**
     * @return Credentials.
     */
    public EncryptedCredentials<T> getCredentials() {
        return m_creds;
    }


    /**
     * @return Name of the service associated with the credentials or <code>null</code> which represents
     * a default service. This is case sensitive.
     */
    public String getServiceName() {
        return m_serviceName;
    }


    /**
     * @return <code>true</code> if the credentials are meant to be used on all services.
     * @see #ServiceCredentials(EncryptedCredentials, String, IAddress, int) getServiceName().
     */
    public boolean useOnAllServices() {
        return m_serviceName == null;
    }


    /**
     * @return Host/IP address to associate with the credentials or <code>ALL_HOSTS</code> if the credentials
     * apply to all hosts.
     */
    public IAddress<?> getHost() {
        return m_host;
    }

    /**
     * @return <code>true</code> if the credentials are meant to be used against all hosts.
     * @see #ServiceCredentials(EncryptedCredentials, String, IAddress, int) getHost().
     */
    public boolean useOnAllHosts() {
        // ALL_HOSTS is null, so this is true exactly when no host was given.
        return m_host == ALL_HOSTS;
    }

    /**
     * @return Port to associate with these credentials.
     */
    public int getPort() {
        return m_port;
    }


    /**
     * @return <code>true</code> if the credentials are meant to be used against all ports.
     * @see #ServiceCredentials(EncryptedCredentials, String, IAddress, int) getPort().
     */
    public boolean useOnAllPorts() {
        return m_port == ALL_PORTS;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Wildcards leave the hash unchanged. Example: creds hash 0x10 with port 22 gives 0x10 ^
        // 22 = 0x06. With ALL_PORTS it stays 0x10. Port 0 also contributes nothing, since x ^ 0 =
        // x.
        int hash = m_creds.hashCode();
        if (m_serviceName != null) {
            hash ^= m_serviceName.hashCode();
        }
        if (m_host != null) {
            hash ^= m_host.hashCode();
        }
        if (m_port != ALL_PORTS) {
            hash ^= m_port;
        }
        return hash;
    }


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        // The instanceof check ignores the type parameter T, so credentials typed differently are
        // compared by value alone.
        if (o == this) {
            return true;
        }
        else if (!(o instanceof ServiceCredentials)) {
            return false;
        }

        ServiceCredentials<T> sc = (ServiceCredentials<T>) o;
        if (!m_creds.equals(sc.m_creds)) {
            return false;
        }
        else if (!ObjectUtils.equalsOrNull(m_serviceName, sc.m_serviceName)) {
            return false;
        }
        else if (!ObjectUtils.equalsOrNull(m_host, sc.m_host)) {
            return false;
        }
        // Exact match only, so ALL_PORTS equals only another ALL_PORTS and never a specific port.
        return m_port == sc.m_port;
    }

}
