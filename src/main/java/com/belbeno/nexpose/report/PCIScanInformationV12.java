/*
 * Adds a PCI scan information section to the main document: a two-row table with customer, ASV
 * customer, completion date and expiration labels. initialize loads the title and, when a
 * SectionNumber property is given, formats it into the title and turns off automatic section
 * numbering. build loads scan status and site organizations, formats the customer label and
 * appends the section.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.site.SiteOrganization;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

public class PCIScanInformationV12 extends BasePCIReportSection {
    private String m_title ;
    private ResourceBundle m_resourceBundle;
    /**
     * True unless an explicit SectionNumber property supplies the number in the title.
     */
    private boolean m_useSectionNumbers ;
    
    
    /**
     * Load resources and set localized strings
     */
    public void initialize(ILegacyReportCreationContext context) throws SiloServiceException {
        super.initialize(context);

        m_resourceBundle = context.loadResources(PCIScanInformationV12.class.getName());
        
        m_title = m_resourceBundle.getString("title");
        m_useSectionNumbers = true;
        String sectionTitle = m_resourceBundle.getString("sectionTitle");
        String sectionNum = getProperty("SectionNumber");
        // For SectionNumber "3", sectionTitle is formatted with "3" as {0} and replaces the plain
        // title.
        if (sectionNum != null) {
            m_title = MessageFormat.format(sectionTitle, sectionNum);
            m_useSectionNumbers = false;
        }
    }

    public void finish(ILegacyReportCreationContext context) {
    	super.finish(context);
    }
    
    /**
     * @inheritDoc
     */
    public void build(ILegacyReportCreationContext context) throws ReportException {
        Set siteOrgs = null;
        try {
            // Scan status is loaded before the table is built; an SQLException from it or from the
            // organization lookup becomes a ReportException.
            buildScanStatusData(context);
            siteOrgs = context.getDataStoreManager().getSiteOrganization();
        } catch (SQLException e) {
            throw new ReportException("Unable to load scan information", e);
        }
        
        Section section = new Section(m_title, "PCIScanInformation");
        if (!m_useSectionNumbers) {
            section.setUsingSectionNumbers(false);
        }
        
        // The customer label is formatted with the organization names, or with the fallback from
        // getCustomerName.
        m_scanCustomerLabel = MessageFormat.format(m_resourceBundle.getString("scanCustomer"), new Object[]{getCustomerName(siteOrgs)});
        
        section.setAttribute("sectionPageBreak", "0");

        Table table = new Table(null);
    	// Template attribute and the two-by-two cell layout of customer, ASV, completed and
    	// expiration labels.
    	table.setAttribute("template", "PCI_V12");
        TableRow row = addRow(table);
        addCell(row, m_scanCustomerLabel);
        addCell(row, m_asvCustomerLabel);
        row = addRow(table);
        addCell(row, MessageFormat.format(m_dateCompletedLabel, new Object[]{getDateCompletedString()}));
        addCell(row, MessageFormat.format(m_scanExpirationLabel, new Object[]{getDateExpiredString()}));
        
        section.addChild(table);
        
        // add section to report
        Document doc = context.getMainDoc();
        doc.addChild(section);
    }

    public String getName() {
        return "Payment Card Industry (PCI) Scan Information";
    }
    
    /**
     * Return a list of site organizations in a string format
     */
    private String getCustomerName(Set siteOrgs) {
        // Joins organization names with ", " in set iteration order, skipping nulls and
        // case-insensitive duplicates and keeping the first spelling; Alpha, ALPHA and Beta give
        // "Alpha, Beta".
        HashSet addedOrgs = new HashSet(); 
        StringBuffer buffer = new StringBuffer();
        
        for (Iterator orgIter = siteOrgs.iterator(); orgIter.hasNext(); ) {
            SiteOrganization siteOrg = (SiteOrganization)orgIter.next();
            String org = siteOrg.getName();
            if ((org != null) && (addedOrgs.add(org.toLowerCase()))){
                // Use lower case to avoid adding the same organization with different capitalization
                if (!buffer.toString().isEmpty()) {
                    buffer.append(", ");
                }  
                buffer.append(org);
            }
        }
        
        // No site organizations found: fall back to the merchant's company name from the PCI info
        if(buffer.toString().isEmpty()) {
            // Falls back to the merchant company name from the PCI info, or to an empty string
            // when there is no PCI or merchant info.
            PCIInfo pciInfo =getPCIInfo();
            if(pciInfo != null && pciInfo.getMerchantInfo() != null ){
                return pciInfo.getMerchantInfo().getCompanyName().toString();
            }else {
                return "";
            }
        } else {
            return buffer.toString();
        }
    }
}
