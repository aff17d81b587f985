package com.belbeno.nexpose.nsc.appspider.xml;

import com.belbeno.nexpose.nsc.appspider.VulnerabilitySummaryAssembler;

import java.util.Objects;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the vulnerabilities of a vulnerability summary file. Each Vuln element holds the WebSite
 * scanned, the WebSiteIP of its asset, the VulnUrl found vulnerable, and Attack elements, each with
 * an AttackId and the AttackValue sent. The values go to the assembler, trimmed.
 */
public class AppSpiderDataHandler extends DefaultHandler
{
    static final String VULNERABILITY = "Vuln";
    static final String WEB_SITE = "WebSite";
    static final String WEB_SITE_IP = "WebSiteIP";
    static final String VULNERABLE_URL = "VulnUrl";
    static final String ATTACK = "Attack";
    static final String ATTACK_ID = "AttackId";
    static final String ATTACK_VALUE = "AttackValue";

    private final VulnerabilitySummaryAssembler m_assembler;
    private final StringBuilder m_text = new StringBuilder();

    public AppSpiderDataHandler(final VulnerabilitySummaryAssembler assembler)
    {
        m_assembler = Objects.requireNonNull(assembler);
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
    {
        m_text.setLength(0);
        if (VULNERABILITY.equals(qName))
            m_assembler.startSummary();
        else if (ATTACK.equals(qName))
            m_assembler.startAttack();
    }

    @Override
    public void characters(final char[] ch, final int start, final int length)
    {
        m_text.append(ch, start, length);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
    {
        final String text = m_text.toString().trim();
        m_text.setLength(0);
        switch (qName)
        {
            case WEB_SITE:
                m_assembler.setWebSite(text);
                break;
            case WEB_SITE_IP:
                m_assembler.setAssetIP(text);
                break;
            case VULNERABLE_URL:
                m_assembler.setVulnerableURL(text);
                break;
            case ATTACK_ID:
                m_assembler.setAttackId(text);
                break;
            case ATTACK_VALUE:
                m_assembler.setAttackValue(text);
                break;
            case ATTACK:
                m_assembler.endAttack();
                break;
            case VULNERABILITY:
                m_assembler.endSummary();
                break;
            default:
                break;
        }
    }
}
