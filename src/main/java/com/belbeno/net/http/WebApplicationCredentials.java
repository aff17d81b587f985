package com.belbeno.net.http;

import com.belbeno.auth.CredentialsTypeEnum;
import com.belbeno.auth.ICredentials;

/**
 * The credentials of a web application: its root, and the text of a page that stands for
 * "forbidden" while answering 200 (the soft 403).
 */
public abstract class WebApplicationCredentials implements ICredentials {

    private static final long serialVersionUID = 1L;

    private final String m_webAppRoot;
    private final String m_soft403;

    protected WebApplicationCredentials(String webAppRoot, String soft403) {
        m_webAppRoot = webAppRoot;
        m_soft403 = soft403;
    }

    public String getWebAppRoot() {
        return m_webAppRoot;
    }

    public String getSoft403() {
        return m_soft403;
    }

    @Override
    public CredentialsTypeEnum getCredentialsType() {
        return CredentialsTypeEnum.USER;
    }
}
