/*
 * Mutable result holder rendered by AjaxHttpMessageConverter: message content, a response type
 * used as the XML root element name, and a success flag.
 */
package com.belbeno.nexpose.nsc.tomcat.ajax;

@Deprecated
public class AjaxObject {
    public static final String DEFAULT_RESP_TYPE = "ajaxResponse";

    private String m_content;
    private String m_respType = DEFAULT_RESP_TYPE;
    private boolean m_success;


    /**
     * Leaves success false and content null, so a default object renders as a failure.
     */
    public AjaxObject() {
    }

    public AjaxObject(String content) {
        this();
        m_content = content;
        m_success = true;
    }

    public void setContent(String msg) {
        m_content = msg;
    }

    public String getMessage() {
        return m_content;
    }

    public void setResponseType(String typ) {
        // Null is rejected because the converter writes this value directly as an element name.
        if (typ == null) {
            throw new IllegalArgumentException("The resp type must not be null");
        }

        m_respType = typ;
    }

    public String getResponseType() {
        return m_respType;
    }

    public void setSuccess(boolean success) {
        m_success = success;
    }

    public boolean getSuccess() {
        return m_success;
    }
}
