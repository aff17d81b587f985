package com.belbeno.nexpose.nsc.appspider.xml;

import com.belbeno.nexpose.nsc.appspider.model.PreProcessedData;
import com.belbeno.nexpose.nsc.appspider.model.VulnerabilitySummaryHeaderData;

import com.google.common.base.Strings;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the scan data of a vulnerability summary file (ScanStartTime, ScanEndTime and the
 * UTCOffset in whole hours, 0 when absent) and the WebSiteIP of each vulnerability.
 */
public class PreProcessingDataHandler extends DefaultHandler
{
    static final String SCAN_START = "ScanStartTime";
    static final String SCAN_END = "ScanEndTime";
    static final String UTC_OFFSET = "UTCOffset";

    private final VulnerabilitySummaryHeaderData m_headerData = new VulnerabilitySummaryHeaderData();
    private final PreProcessedData m_preProcessedData = new PreProcessedData(m_headerData);
    private final StringBuilder m_text = new StringBuilder();

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
    {
        m_text.setLength(0);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length)
    {
        m_text.append(ch, start, length);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException
    {
        final String text = m_text.toString().trim();
        m_text.setLength(0);
        switch (qName)
        {
            case SCAN_START:
                m_headerData.setScanStart(text);
                break;
            case SCAN_END:
                m_headerData.setScanEnd(text);
                break;
            case UTC_OFFSET:
                try
                {
                    m_headerData.setUTCOffset(Strings.isNullOrEmpty(text) ? 0 : Integer.parseInt(text));
                }
                catch (NumberFormatException e)
                {
                    throw new SAXException("Invalid UTC offset: " + text, e);
                }
                break;
            case AppSpiderDataHandler.WEB_SITE_IP:
                if (!text.isEmpty())
                    m_preProcessedData.addIp(text);
                break;
            default:
                break;
        }
    }

    public PreProcessedData getPreprocessedData()
    {
        return m_preProcessedData;
    }
}
