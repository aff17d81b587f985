package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Legacy PCI section listing the consolidated scanned address ranges, followed by the scanned host
 * names.
 */
public class PCIScannedHosts extends ReportSection
{
	
    private String m_title;
    private String m_followingIPs;
    private Section m_section;

	public String getName()
	{
		return "Payment Card Industry (PCI) Scanned Hosts/Networks (Legacy (1.0) PCI Report)";
	}

	public String getLicenseOption()
	{
		return "PCI";
	}

	public void initialize(ILegacyReportCreationContext reportCreationContext)
	{
        ResourceBundle resourceBundle = reportCreationContext.loadResources( "com.belbeno.nexpose.report.PCIScannedHosts" );
        m_title = resourceBundle.getString("title");
        m_followingIPs = resourceBundle.getString("followingIPs");
	}

	public void build(ILegacyReportCreationContext reportCreationContext) throws ReportException
	{
		String technicalLevel = getProperty("technicalLevel");
		// Only the exact lower-case value "none" skips the section. The match is case-sensitive,
		// and nothing is added to the document in that case.
		if (technicalLevel != null && technicalLevel.length() > 0 && "none".equals(technicalLevel))
		{
			//if they set technicalLevel=None, don't perform any work that would alter the document
			return;
		}
		
		Document mainDoc = reportCreationContext.getMainDoc();
		CumulativeReportDataStoreManager crpDataManager = reportCreationContext.getCumulativeReportDataStoreManager();
		
		// This is for displaying scanned IPs/hosts.
		m_section = new Section(m_title, "PCIScannedHosts");
		m_section.setAttribute("class", "sectionTitle");
		// The section is attached before any data is queried, so the paragraph and list appear in
		// it in the order they are added.
		mainDoc.addChild(m_section);
		try {
		    Paragraph p = new Paragraph();
		    m_section.addChild(p);
		    p.addChild(new Text(m_followingIPs));
		    List ranges = crpDataManager.scannedRanges();
		    // Consolidate so that we don't list all of the stuff that is otherwise overlapping.
		    ranges = AddressRange.consolidateRanges(ranges, Collections.emptyList());
		    UnorderedList list = new UnorderedList();
		    m_section.addChild(list);
		    
		    // Add each range unless it is a range with just one host.
		    for (Iterator iter = ranges.iterator(); iter.hasNext();)
		    {
		        AddressRange range = (AddressRange)iter.next();
		        if (range.to().equals(range.from()))
		            newListItem(list, ((IPAddress)range.from()).toString());
		        else
		            newListItem(list, range.from() + " - " + range.to());
		    }
		    // Add the hosts that are scanned which are not explicitly in an IP range.
		    List hosts = crpDataManager.scannedHosts();
		    // TODO Might want to canonicalize and consolidate host values.
		    for (Iterator iter = hosts.iterator(); iter.hasNext();)
		    {
		        String aHost = (String)iter.next();
		        newListItem(list, aHost);
		    }
		} catch (SQLException ex) {
		    // Wrapped as an unchecked exception that carries the section name, not as a
		    // ReportException.
		    throw new RuntimeException("Error encountered creating section: " + this.getName(), ex);
		}
	}

}
