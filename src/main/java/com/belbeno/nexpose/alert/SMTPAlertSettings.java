package com.belbeno.nexpose.alert;

import com.belbeno.net.ISessionEndpoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An alert sent by e-mail through an SMTP server, to a list of recipients.
 */
public class SMTPAlertSettings extends StandardAlertSettings
{
    private final List<String> m_recipients = new ArrayList<>();
    private String m_sender;
    private boolean m_verbosity;

    public SMTPAlertSettings(String name, ISessionEndpoint server, IAlertFilter filter)
    {
        super(name, server, filter);
    }

    @Override
    public String getAlerterType()
    {
        return "SMTP";
    }

    /**
     * @return the sender address, or null for the server's default.
     */
    public String getSender()
    {
        return m_sender;
    }

    public void setSender(String sender)
    {
        m_sender = sender;
    }

    /**
     * @return true when the alert mail carries the full text, false when it is limited.
     */
    public boolean getVerbosity()
    {
        return m_verbosity;
    }

    public void setVerbosity(boolean verbosity)
    {
        m_verbosity = verbosity;
    }

    public void addRecipient(String recipient)
    {
        m_recipients.add(recipient);
    }

    public Iterator<String> getRecipients()
    {
        return m_recipients.iterator();
    }
}
