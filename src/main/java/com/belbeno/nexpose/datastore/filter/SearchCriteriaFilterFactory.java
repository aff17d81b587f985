package com.belbeno.nexpose.datastore.filter;

import com.belbeno.lang.Pair;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.xml.SAXImporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses report filter XML content into a SearchCriteria object
 */

public class SearchCriteriaFilterFactory extends SAXImporter
{
    /**
     * Each field keeps the last filter of its type; a repeated type overwrites the earlier one. A
     * null field means that filter never appeared.
     */
    private SiteID m_siteID;
    /**
     * A holds the filter value and B whether approx was "1".
     */
    private Pair<String, Boolean> m_assetNameApprox;
    private Pair<String, Boolean> m_osNameApprox;
    private Pair<String, Boolean> m_ipMask;
    
    /**
     * This parser supports the following XML schema. Unsupported filters are ignored and silently
     * omitted.
     * 
     * <pre>
     * &lt;filters&gt;
     *   &lt;filter type="deviceAddress" value="203.0.113.4-203.0.113.5"|"203.0.113.4-5"|"203.0.113.4-255"|"203.0.113.4/16"|"203.0.113.4"&gt;
     *   &lt;filter type="deviceName" value="server01" [approx="1"]&gt;
     *   &lt;filter type="siteID" value="213"&gt;
     *   &lt;filter type="osName" value="Win" [approx="0"]/&gt;
     *     if approx=1, limit data to devices where the OS name or platform contains the string
     *     specified in the value. Example, value="Win" will include Windows-2000,WindowsXP,
     *     Windows-NT, et al. if approx=0 or is not provided then the value is treated as the
     *     exact OS name or platform to match, for example, value="Windows-XP".
     * &lt;/filters&gt;
     * </pre>
     */
    public void startElement(String uri, String localName, String qName, Attributes attrs)
            throws SAXException
    {
        // Only filter elements carry data. The filters wrapper and any other elements are skipped.
        if (!qName.equals("filter"))
            return;
        String filterType = attrs.getValue("type");
        if (filterType == null)
            throw new SAXParseException("type attribute is required for " + qName, m_locator);
        // Only the exact string "1" turns approximate matching on. A missing or different value
        // means an exact match.
        boolean isApprox = "1".equals(attrs.getValue("approx"));
        // This check stands outside the else-if chain below; a type can equal only one name. Types
        // matching no name are ignored without error.
        if (filterType.equals("deviceAddress"))
        {
            String value = attrs.getValue("value");
            if (value == null)
                throw new SAXParseException("value attribute is required for " + qName, m_locator);
            m_ipMask = new Pair<String, Boolean>(value, isApprox);
        }
        
        if (filterType.equals("deviceName"))
        {
            String value = attrs.getValue("value");
            if (value == null)
                throw new SAXParseException("value attribute is required for " + qName, m_locator);
            m_assetNameApprox = new Pair<String, Boolean>(value, isApprox);
        }
        else if (filterType.equals("siteID"))
        {
            String value = attrs.getValue("value");
            if (value == null)
                throw new SAXParseException("value attribute is required for " + qName, m_locator);
            // Integer.valueOf throws NumberFormatException for a non-numeric value.
            m_siteID = new SiteID(Integer.valueOf(value));
        }
        else if (filterType.equals("osName"))
        {
            String value = attrs.getValue("value");
            if (value == null)
                throw new SAXParseException("value attribute is required for " + qName, m_locator);
            m_osNameApprox = new Pair<String, Boolean>(value, isApprox);
        }
    }
    
    /**
     * Builds one criterion per filter seen and joins them all with AND.
     */
    public SearchCriteria getSearchCriteria() throws InvalidAddressException,
            IllegalArgumentException
    {
        SearchCriteria sc = new SearchCriteria();

        // site id
        if (m_siteID != null)
            sc.addCriterion(CriterionOperator.IN, BuiltInMetaData.SITE_NAME,
                    Arrays.asList(m_siteID.getID().toString()));

        // os
        if (m_osNameApprox != null)
            sc.addCriterion(m_osNameApprox.getB() ? CriterionOperator.CONTAINS :
                    CriterionOperator.IS, BuiltInMetaData.OS,
                    Arrays.asList(m_osNameApprox.getA()));

        // device name
        if (m_assetNameApprox != null)
            sc.addCriterion(m_assetNameApprox.getB() ? CriterionOperator.CONTAINS : CriterionOperator.IS, BuiltInMetaData.ASSET, Arrays.asList(m_assetNameApprox.getA()));

        if (m_ipMask != null)
        {
            // A lone last octet after the dash takes the leading octets of the start address.
            String deviceAddress = m_ipMask.getA().replaceFirst("^\\s*((\\d+\\.){3})(\\d+\\s*-\\s*)(\\d+)\\s*$", "$1$3$1$4");
            List<String> ipAddresses = new ArrayList<String>();
            
            if (NetUtils.isValidIPAddress(deviceAddress))
            {
                ipAddresses.add(deviceAddress);
                ipAddresses.add(deviceAddress);
            }
            else if (NetUtils.isValidRange(deviceAddress))
            {
                // Each side of the dash is trimmed and parsed into IPAddress, so both ends go out
                // in IPAddress string form.
                String[] ipArr = deviceAddress.split("-");
                String fromAddrString = ipArr[0].trim();
                String toAddrString = ipArr[1].trim();
                IPAddress fromIP = new IPAddress(fromAddrString);
                IPAddress toIP = new IPAddress(toAddrString);
                ipAddresses.add(fromIP.toString());
                ipAddresses.add(toIP.toString());
            }
            else if (NetUtils.isValidCIDR(deviceAddress))
            {
                // A CIDR block is sent as its first and last address.
                AddressRange ipRangeFromCIDR = NetUtils.parseCIDR(deviceAddress);
                ipAddresses.add(ipRangeFromCIDR.from().toString());
                ipAddresses.add(ipRangeFromCIDR.to().toString());
            }
            
            sc.addCriterion(CriterionOperator.IN_RANGE, BuiltInMetaData.IP_RANGE, ipAddresses);
        }

        sc.setOperator("AND");

        return sc;

    }
}
