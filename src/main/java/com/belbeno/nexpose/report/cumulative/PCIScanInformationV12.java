/*
 * Adds the PCI scan-information section to the report's main document as a two-by-two table: the
 * scanned customer beside the ASV label, and the scan-completion date beside its expiry date.
 * initialize must run before build, because build relies on the title, resource bundle and
 * numbering flag that initialize sets. The other labels and the date strings come from the base
 * class once buildScanStatusData has loaded scan status. The customer name comes from the site
 * organizations, falling back to the merchant company name in the PCI info when none of them has a
 * name.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.site.SiteOrganization;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

public class PCIScanInformationV12 extends BasePCIReportSection
{
    private String m_title;
    private ResourceBundle m_resourceBundle;
    private boolean m_useSectionNumbers;

    @Override
    public void initialize(ILegacyReportCreationContext reportCreationContext) throws SiloServiceException
    {
        super.initialize(reportCreationContext);

        m_resourceBundle = reportCreationContext.loadResources(PCIScanInformationV12.class.getName());
        m_title = m_resourceBundle.getString("title");
        m_useSectionNumbers = true;

        // This section will have a number in the TOC if it is not overridden with a parameter
        String title = m_resourceBundle.getString("sectionTitle");
        // When the SectionNumber property is set, the number fills the {0} placeholder of the
        // sectionTitle pattern and TOC numbering is turned off so the section is not numbered
        // twice; otherwise the plain title is used with automatic numbering. Both keys must exist
        // in the bundle, since getString throws MissingResourceException for a missing key even
        // when sectionTitle goes unused.
        String sectionNumber = getProperty("SectionNumber");
        if (sectionNumber != null)
        {
            m_title = MessageFormat.format(title, sectionNumber);
            m_useSectionNumbers = false;
        }
    }

    @Override
    public void finish(ILegacyReportCreationContext reportCreationContext)
    {
        super.finish(reportCreationContext);
    }

    @Override
    public void build(ILegacyReportCreationContext reportCreationContext) throws ReportException
    {
        Set<SiteOrganization> siteOrganizations = null;

        try
        {
            // Scan status must be loaded before the date strings are read below; a SQLException
            // from either query aborts the section as a ReportException.
            buildScanStatusData(reportCreationContext);

            siteOrganizations = reportCreationContext.getCumulativeReportDataStoreManager().getSiteOrganization();
        }
        catch (SQLException e)
        {
            // Cannot render report without all the data
            throw new ReportException("Unable to load scan information", e);
        }

        // Build the section holding the scan information
        Section section = new Section(m_title, "PCIScanInformation");

        if (!m_useSectionNumbers)
        {
            section.setUsingSectionNumbers(false);
        }

        m_scanCustomerLabel = MessageFormat.format(m_resourceBundle.getString("scanCustomer"),
                getCustomerName(siteOrganizations));

        section.setAttribute("sectionPageBreak", "0");

        // Each of the two rows gets two cells, so the PCI_V12 template receives a 2x2 grid.
        Table builtinTable = new Table(null);
        builtinTable.setAttribute("template", "PCI_V12");
        // Build top section containing labels and customer names
        TableRow row1 = addRow(builtinTable);
        addCell(row1, m_scanCustomerLabel);
        addCell(row1, m_asvCustomerLabel);
        // Build bottom section containing completed and expired dates
        TableRow row2 = addRow(builtinTable);
        addCell(row2, MessageFormat.format(m_dateCompletedLabel, getDateCompletedString()));
        addCell(row2, MessageFormat.format(m_scanExpirationLabel, getDateExpiredString()));

        section.addChild(builtinTable);
        reportCreationContext.getMainDoc().addChild(section);
    }

    @Override
    public String getName()
    {
        return "Payment Card Industry (PCI) Scan Information";
    }

    private String getCustomerName(Set<SiteOrganization> siteOrganizations)
    {
        // Names are de-duplicated ignoring case, keeping the first spelling seen in the set's
        // iteration order: Acme, ACME and Beta give "Acme, Beta". Null names are skipped.
        final Set<String> uniqueOrgNames = new HashSet<String>();
        StringBuffer customerName = new StringBuffer();
        for (SiteOrganization siteOrganization : siteOrganizations)
        {
            String name = siteOrganization.getName();

            if (name != null && uniqueOrgNames.add(name.toLowerCase()))
            {
                if (!customerName.toString().isEmpty()) {
                    customerName.append(", ");
                }
                customerName.append(name);
            }
        }
        
        // With no named organizations, fall back to the merchant company name from the PCI info,
        // or to an empty string when that info or its merchant data is absent.
        if (customerName.toString().isEmpty()) {
        	PCIInfo pciInfo = getPCIInfo();
        	if (pciInfo != null && pciInfo.getMerchantInfo() != null) {
        		return pciInfo.getMerchantInfo().getCompanyName().toString();
        	}
        	else return "";
        }
        else return customerName.toString();
    }
}
