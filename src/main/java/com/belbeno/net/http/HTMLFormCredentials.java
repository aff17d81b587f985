package com.belbeno.net.http;

/**
 * Web application credentials given by filling in a login form.
 */
public class HTMLFormCredentials extends WebApplicationCredentials {

    private static final long serialVersionUID = 1L;

    private final String m_loginPage;
    private final HTMLForm m_form;

    public HTMLFormCredentials(String webAppRoot, String loginPage, String soft403, HTMLForm form) {
        super(webAppRoot, soft403);
        m_loginPage = loginPage;
        m_form = form;
    }

    public String getLoginPage() {
        return m_loginPage;
    }

    public HTMLForm getForm() {
        return m_form;
    }
}
