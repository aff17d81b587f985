/*
 * Holds the connection settings for a service manager: host, port, login, password, SSL thumbprint
 * and an ID. Each public setter validates its argument and throws IllegalArgumentException on bad
 * input, and the constructor runs the same setters, so an instance is never built with bad values.
 * The ID is not a constructor argument and stays null until setID is called, as the message
 * converter does after reading a response.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.net.NetUtils;

import javax.validation.constraints.NotNull;

public class NexposeServiceManager {
    /**
     * Written into the name element of the outgoing XML and into the log line by the message
     * converter.
     */
    public static String SERVICE_MANAGER_NAME = "Rapid7 Service Manager";

    private String m_hostname;
    private int m_port;
    private String m_user;
    private String m_password;
    private String m_sslThumbprint;
    private String m_id;

    public NexposeServiceManager(@NotNull String hostname, int port, @NotNull String user, @NotNull String password, @NotNull String sslThumbprint) {
        setHostname(hostname);
        setPort(port);
        setUser(user);
        setPassword(password);
        setSSLThumbprint(sslThumbprint);
    }

    public void setHostname(@NotNull String hostname) {
        // Accepts either a hostname or a literal IP address; the value is rejected only when both
        // checks fail.
        if (!NetUtils.isValidHostName(hostname) && !NetUtils.isValidIPAddress(hostname)) {
            throw new IllegalArgumentException("invalid hostname: " + hostname);
        }
        m_hostname = hostname;
    }

    @NotNull
    public String getHostname() {
        return m_hostname;
    }

    /**
     * Example: -1 gives 3780, 0 or -5 throw, and 443 is kept as is.
     */
    public void setPort(int port) {
        if (port == -1) {
            // -1 means "not given": fall back to the default console port
            m_port = 3780;
        } else if (port < -1 || port == 0) {
            throw new IllegalArgumentException("illegal port number: " + port);
        } else {
            m_port = port;
        }
    }

    public int getPort() {
        return m_port;
    }

    public void setUser(@NotNull String user) {
        if (user == null || user.isEmpty()) {
            throw new IllegalArgumentException("invalid user: " + user);
        }
        m_user = user;
    }

    @NotNull
    public String getUser() {
        return m_user;
    }

    /**
     * An empty password is allowed, unlike the user; the converter relies on this when it builds a
     * manager from a response that carries no password.
     */
    public void setPassword(@NotNull String password) {
        if (password == null) {
            throw new IllegalArgumentException("invalid password: " + password);
        }
        m_password = password;
    }

    @NotNull
    public String getPassword() {
        return m_password;
    }

    public void setSSLThumbprint(@NotNull String sslThumbprint) {
        if (sslThumbprint == null || sslThumbprint.isEmpty()) {
            throw new IllegalArgumentException("invalid SSL thumbprint: " + sslThumbprint);
        }
        m_sslThumbprint = sslThumbprint;
    }

    @NotNull
    public String getSSLThumbprint() {
        return m_sslThumbprint;
    }

    public void setID(@NotNull String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("invalid ID: " + id);
        }
        m_id = id;
    }

    @NotNull
    public String getID() {
        return m_id;
    }
}
