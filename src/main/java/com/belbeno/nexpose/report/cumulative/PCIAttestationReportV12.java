/*
 * Builds a one-page PCI attestation of scan compliance into the report's main document from
 * cumulative scan data. After initialize loads the localized strings, build reads asset counts,
 * site organizations and the reviewer name, and the data store feeds each listed vulnerability
 * back through handleVulnListing, which counts the failing ones. build then lays out a title
 * table, contact tables for the scan customer and the ASV or QSA, and three sections: scan status,
 * customer attestation and ASV attestation. The counters and the organization set are instance
 * state, so initialize must run before build, and the data loading in build must finish before any
 * layout step reads that state.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.InlineImage;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IAddress;
import com.belbeno.nex.nsc.silo.tenant.BusinessName;
import com.belbeno.nex.nsc.silo.tenant.MerchantInfo;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.nsc.silo.tenant.QSAInfo;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.site.SiteOrganization;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This is the v12 version of the PCIAttestationReport for cumulative reporting.
 *
 */
public class PCIAttestationReportV12 extends BasePCIReportSection 
    implements IVulnListingHandler {    
    
    /**
     * Set from the resource bundle inside build, not in initialize, because the title embeds the
     * ASV name, which can be replaced by a placeholder during build.
     */
    private String m_mainTitle;
    private String m_scanCustInfo;
    private String m_asvInfo;
    private String m_sectionHeader1;
    private String m_sectionHeader2;
    private String m_sectionHeader3;
    
    private ResourceBundle m_resourceBundle;
    private String m_complianceStatement;
    private String m_componentsScanStatement;
    private String m_failedVulnStatement;
    private String m_excludedComponentsStatement;
    private String m_dateScannedStatement;
    private String m_scanExpirationStatement;
        
    /**
     * Incremented once per handleVulnListing callback whose vulnerability fails compliance; zero
     * selects the PASS image in the scan status list.
     */
    private int m_failingVulns = 0;
    /**
     * Total asset count from the data store, shown in the components-scanned line.
     */
    private int m_scannedAssets = 0;
    /**
     * Organizations of the scanned sites, loaded in build; loadInfoTables, isEmptySiteOrganization
     * and getCustomerName all read it, and loadInfoTables may add a blank entry to it.
     */
    private Set<SiteOrganization> m_siteOrganizationSet;
        
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(ILegacyReportCreationContext context) throws SiloServiceException {
        // The base class runs first so that its state is in place before this class adds its own
        // strings.
        super.initialize(context);
        // The bundle is looked up by this class's fully qualified name; every key read below must
        // exist in it, since ResourceBundle.getString throws MissingResourceException for a
        // missing key.
        m_resourceBundle = context.loadResources(PCIAttestationReportV12.class.getName());
        m_scanCustInfo = m_resourceBundle.getString("scI");
        m_asvInfo = m_resourceBundle.getString("asvI");
        m_sectionHeader1 = m_resourceBundle.getString("sectionHeader1");
        m_sectionHeader2 = m_resourceBundle.getString("sectionHeader2");
        m_sectionHeader3 = m_resourceBundle.getString("sectionHeader3");
        m_complianceStatement = m_resourceBundle.getString("compliance");
        m_componentsScanStatement = m_resourceBundle.getString("componentsScanned");
        m_failedVulnStatement = m_resourceBundle.getString("failedComponents");
        m_excludedComponentsStatement = m_resourceBundle.getString("outOfScope");
        m_dateScannedStatement = m_resourceBundle.getString("completed");
        m_scanExpirationStatement = m_resourceBundle.getString("expiration");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finish(ILegacyReportCreationContext context) {
        // Adds nothing of its own and only delegates to the base class.
        super.finish(context);
    }

    /**
     * Build up the document.
     */
    public void build(ILegacyReportCreationContext context) throws ReportException {
        // Data loading happens before any layout because the layout reads the counters and the
        // organization set filled here; any SQLException in this block aborts the report as a
        // ReportException.
        try {
            CumulativeReportDataStoreManager cumulativeReportDataStoreManager = context.getCumulativeReportDataStoreManager();
            buildScanStatusData(context);
            m_scannedAssets = cumulativeReportDataStoreManager.getAssetCount();
            // Passes this object as the callback, so m_failingVulns holds its final value once
            // this call returns.
            cumulativeReportDataStoreManager.vulnListing(this);
            m_siteOrganizationSet = cumulativeReportDataStoreManager.getSiteOrganization();
        } catch (SQLException e) {
            throw new ReportException("Unable to load vulnerability information", e);
        }
        
        String rptOwner;
        // Unlike the block above, a failure to read the reviewer name is not fatal: the name falls
        // back to the placeholder.
        try {
            rptOwner = context.getCumulativeReportDataStoreManager().getReviewerName();
        } catch (SQLException e) {
            rptOwner = null;
        }
        // Both null and an empty string count as no owner.
        if(null == rptOwner || rptOwner.length() < 1)
            rptOwner =  m_resourceBundle.getString("reportOwnerPlaceHolder");

            // A non-empty custom attestation property replaces the generated ASV statement in
            // full, so the ASV name, number and owner are then not inserted.
            String title = getProperty("customASVAttestation");
            String asvNumber = null;
            PCIInfo info = getPCIInfo();
            // The OEM ASV number is read only when no QSA info is configured; with QSA info
            // present asvNumber stays null and the placeholder below is used.
            if (info == null || info.getQSAInfo() == null) {
                asvNumber = context.getOEMConfig().getPCIASVNumber();
            }
            if(null == asvNumber)
                asvNumber = m_resourceBundle.getString("asvNumberPlaceHolder");

            // m_asvName is an inherited field, so this placeholder replaces it for the rest of the
            // object's life, including the main title built just below.
            if(null == m_asvName || m_asvName.trim().isEmpty())
                m_asvName = m_resourceBundle.getString("asvNamePlaceHolder");

            m_mainTitle = MessageFormat.format(m_resourceBundle.getString("mainTitle"), m_asvName);
            if(null == title || title.isEmpty())
                title = MessageFormat.format(m_resourceBundle.getString("asvPCIAttestationStatement"), m_asvName, asvNumber, rptOwner);
                
            // The date pattern comes from the bundle so its format follows the loaded locale; the
            // date is the time the report is built, not the scan time.
            SimpleDateFormat df = new SimpleDateFormat(m_resourceBundle.getString("dateFormat"));
            String dateStr = df.format(new Date());
            // The customer name is built from m_siteOrganizationSet, which must already be loaded,
            // so this line depends on the data block at the top of this method.
            String customerTitleStmt = MessageFormat.format(m_resourceBundle.getString("customerAttestationStatement"),
                    getCustomerName(), dateStr);
            
        Document document = context.getMainDoc();
        // The document title is left blank; the visible heading is the main title text in the
        // title table below.
        document.setTitle("");

        InlineImage certifiedLogo = loadImage(ImageType.CERTIFIED_LOGO_SMALL);
        // The logo cell width is derived from the image's own width.
        int cellWidth = calcCellWidth(certifiedLogo.getWidth());
        
        Section documentRoot = new Section("");
        Table titleTable = new Table("");
        titleTable.setAttribute("class", "titleImage");
				titleTable.setAttribute("template", "PCI_V12");
        TableRow mainTitleRow = addRow(titleTable);
        Text mainTitleText = new Text(m_mainTitle);
        mainTitleText.setAttribute("class", "h2");        
        // The logo cell comes first, so the title text sits to its right.
        addCell(mainTitleRow, certifiedLogo).setAttribute("width", Integer.toString(cellWidth));
        addCell(mainTitleRow, mainTitleText).setAttribute("class", "alignLeft");
        documentRoot.addChild(titleTable);

        // Numbering is turned off on the root and on each section, so headings appear without
        // section numbers.
        documentRoot.setUsingSectionNumbers(false);

        Section executiveSummarySection = new Section(m_sectionHeader1);
        executiveSummarySection.setUsingSectionNumbers(false);
        
        Section attestationByCustomerSection = new Section(m_sectionHeader2);
        attestationByCustomerSection.setUsingSectionNumbers(false);
        
        Section attestationByASVSection = new Section(m_sectionHeader3);
        attestationByASVSection.setUsingSectionNumbers(false);
        // The contact tables go directly after the title table and before the three sections.
        documentRoot.addChild(loadInfoTables(context));
        
        documentRoot.addChild(executiveSummarySection);
        documentRoot.addChild(attestationByCustomerSection);
        documentRoot.addChild(attestationByASVSection);
        document.addChild(documentRoot);
        
        // Each section is given its content only after it has been attached to the root.
        executiveSummarySection.addChild(loadScanStatus());
        attestationByCustomerSection.addChild(getAttestation(customerTitleStmt));
        attestationByASVSection.addChild(getAttestation(title));
    }

    /**
     * The product is truncated toward zero by the int cast: a width of 120 gives 0.08333 × 120 =
     * 9.9996, so the result is 9.
     */
    private int calcCellWidth(int imgWidth) {
        return (int) (0.08333 * (double)imgWidth);
    }
        
     /**
     * {@inheritDoc}
     */
    public String getName() {
        // Fixed display name of the report, returned whatever the loaded locale.
        return "Payment Card Industry (PCI) Attestation of Scan Compliance";
    }

    /**
     * Called by the data store once for each listed vulnerability during vulnListing; only the
     * natural ID is used, to look up the vulnerability and test it against compliance.
     */
    public void handleVulnListing(ILegacyReportCreationContext context, long nAssetID, 
            VulnerabilityNaturalID nai, short nPort, 
            IAddress<?> address, String hostName, byte nStatus, 
            int nLogonID, byte bSeverity, IDocElement idocCellData, byte bIcon, 
            String sDisplayDate) throws ReportException {
        
        // Every callback is counted separately, so the same vulnerability reported on two assets
        // or ports adds two to the count.
        if (failsPCICompliance(context.getVulnerability(nai))) {
            ++m_failingVulns;
        }
    }
    
    /**
     * Builds an outer table whose rows each hold a scan-customer table and, in the first row only,
     * the ASV or QSA table.
     */
    private IDocElement loadInfoTables(ILegacyReportCreationContext context) {
        Table companyInfoTable = new Table(null);
				companyInfoTable.setAttribute("template", "PCI_V12");
				companyInfoTable.setBorderEnabled(false);
        companyInfoTable.setAttribute("class", "noBackground");
        PCIAttestationInfo asvInfo = null;
        
        PCIInfo info = getPCIInfo();
        // Merchant info is used only when no site organization has any data; otherwise the site
        // organizations take priority even if merchant info exists.
        if (isEmptySiteOrganization() && info != null && info.getMerchantInfo() != null) {
            TableRow row = new TableRow(null);
            companyInfoTable.addChild(row);

            Table scanInfoTable = createInfoTable(loadMerchantInfo(), m_scanCustInfo);
            // QSA info, when present, replaces the OEM ASV details in the second column.
            Table asvTable = createInfoTable((info.getQSAInfo() != null) ? loadQSAInfo() : loadASVInfo(context.getOEMConfig()), m_asvInfo);

            addCell(row, scanInfoTable);
            addCell(row, asvTable);
        } else {
        	// With no organizations at all, one blank organization is added so that the loop still
        	// emits a row with empty labelled fields and the ASV table.
        	if (m_siteOrganizationSet.isEmpty()) {
        		m_siteOrganizationSet.add(new SiteOrganization());
        	}
	        for (SiteOrganization organization : m_siteOrganizationSet) {
	            TableRow row = new TableRow(null);
	            companyInfoTable.addChild(row);
	            
	            Table scanInfoTable = createInfoTable(loadScanCustomerInfo(organization), m_scanCustInfo);
	            addCell(row, scanInfoTable);
	                        
	            // asvInfo is null only on the first pass, so the ASV table appears once; every
	            // later row gets an empty Text cell so that each row keeps two cells.
	            if (asvInfo == null) {
	                asvInfo = (info != null && info.getQSAInfo() != null) ? loadQSAInfo() : loadASVInfo(context.getOEMConfig());
	                Table asvTable = createInfoTable(asvInfo, m_asvInfo);
	                addCell(row, asvTable);
	            } else {
	                addCell(row, new Text(null));
	            }
	        }
        }

        return companyInfoTable;
    }
    
    /**
     * Each OEM value is run through its label pattern, with null replaced by an empty string, so a
     * missing value still leaves the label in the output.
     */
    private PCIAttestationInfo loadASVInfo(OEMConfig oemConfig) {
        PCIAttestationInfo asvInfo = new PCIAttestationInfo();
        
        String asvName = oemConfig.getPCIASVName();
        asvInfo.setCompany(MessageFormat.format(m_resourceBundle.getString("company"), ((null != asvName) ? asvName : "")));
        String asvContact = oemConfig.getPCIASVContact();
        asvInfo.setContact(MessageFormat.format(m_resourceBundle.getString("contactLabel"), ((null != asvContact) ? asvContact : "")));
        String asvTitle = oemConfig.getPCIASVTitle();
        asvInfo.setTitle(MessageFormat.format(m_resourceBundle.getString("title"), ((null != asvTitle) ? asvTitle : "")));
        String pciPhone = oemConfig.getPCIASVPhone();
        asvInfo.setTelephone(MessageFormat.format(m_resourceBundle.getString("telephoneLabel"), ((null != pciPhone) ? pciPhone : "")));
        String pciEmail = oemConfig.getPCIASVEmail();
        asvInfo.setEmail(MessageFormat.format(m_resourceBundle.getString("email"), ((null != pciEmail) ? pciEmail : "")));
        String pciAddress = oemConfig.getPCIASVAddress();
        asvInfo.setBusinessAddress(MessageFormat.format(m_resourceBundle.getString("businessAddress"), ((null != pciAddress) ? pciAddress : "")));
        String pciCity = oemConfig.getPCIASVCity();
        asvInfo.setCity(MessageFormat.format(m_resourceBundle.getString("cityLabel"), ((null != pciCity) ? pciCity : "")));
        String pciState = oemConfig.getPCIASVState();
        asvInfo.setState(MessageFormat.format(m_resourceBundle.getString("state"), ((null != pciState) ? pciState : "")));
        String pciCountry = oemConfig.getPCIASVCountry();
        asvInfo.setCountry(MessageFormat.format(m_resourceBundle.getString("country"), ((null != pciCountry) ? pciCountry : "")));
        String pciZip = oemConfig.getPCIASVZip();
        asvInfo.setZip(MessageFormat.format(m_resourceBundle.getString("zipLabel"), ((null != pciZip) ? pciZip : "")));
        String pciUrl = oemConfig.getPCIASVUrl();
        asvInfo.setURL(MessageFormat.format(m_resourceBundle.getString("url"), ((null != pciUrl) ? pciUrl : "")));
        
    	return asvInfo;
    }

    /**
     * Reads the QSA details from the PCI info; the contact's first and last name are taken from
     * positions 1 and 2 of the name list.
     */
    private PCIAttestationInfo loadQSAInfo() {
        PCIAttestationInfo asvInfo = new PCIAttestationInfo();

        QSAInfo qsaInfo = getPCIInfo().getQSAInfo();
        BusinessName qsaCompany = qsaInfo.getCompanyName();
        List<String> names = qsaInfo.getContactName().getNameAsList();
        String qsaTitle = qsaInfo.getContactTitle();
        String qsaEmail = qsaInfo.getContactEmail();
        String qsaCity = qsaInfo.getContactLocation().getCity();
        String qsaState = qsaInfo.getContactLocation().getState();
        String qsaCountry = qsaInfo.getContactLocation().getCountry();
        String qsaZip = qsaInfo.getContactLocation().getZip();
        String qsaTelephone = qsaInfo.getContactPhone();
        String qsaUrl = qsaInfo.getCompanyURL();
        String address2 = qsaInfo.getContactLocation().getAddressLine2();
        // The second address line is appended only when it is not null and not blank: "10 Main St"
        // with "Suite 4" gives "10 Main St, Suite 4", while "10 Main St" with "  " stays "10 Main
        // St".
        String qsaAddress = qsaInfo.getContactLocation().getAddressLine1() + 
            ((address2 != null && ! address2.trim().isEmpty()) ? ", " + address2 : "");

        asvInfo.setCompany(MessageFormat.format(m_resourceBundle.getString("company"), ((null != qsaCompany) ? qsaCompany.toString() : "")));
        asvInfo.setTitle(MessageFormat.format(m_resourceBundle.getString("title"), ((null != qsaTitle) ? qsaTitle : "")));
        // The two name parts are joined with one space, without the null-to-empty handling the
        // other fields get.
        asvInfo.setContact(MessageFormat.format(m_resourceBundle.getString("contactLabel"), names.get(1) + " " + names.get(2)));
        asvInfo.setEmail(MessageFormat.format(m_resourceBundle.getString("email"), ((null != qsaEmail) ? qsaEmail.toString() : "")));
        asvInfo.setTelephone(MessageFormat.format(m_resourceBundle.getString("telephoneLabel"), ((null != qsaTelephone) ? qsaTelephone : "")));
        asvInfo.setBusinessAddress(MessageFormat.format(m_resourceBundle.getString("businessAddress"), qsaAddress));
        asvInfo.setURL(MessageFormat.format(m_resourceBundle.getString("url"), ((null != qsaUrl) ? qsaUrl.toString() : "")));
        asvInfo.setCity(MessageFormat.format(m_resourceBundle.getString("cityLabel"), ((null != qsaCity) ? qsaCity : "")));
        asvInfo.setState(MessageFormat.format(m_resourceBundle.getString("state"), ((null != qsaState) ? qsaState : "")));
        asvInfo.setZip(MessageFormat.format(m_resourceBundle.getString("zipLabel"), ((null != qsaZip) ? qsaZip : "")));
        asvInfo.setCountry(MessageFormat.format(m_resourceBundle.getString("country"), ((null != qsaCountry) ? qsaCountry : "")));
        return asvInfo;
    }

    /**
     * True when every organization reports itself empty, and also when the set has no entries,
     * since the loop then never returns false.
     */
    private boolean isEmptySiteOrganization() {
    	for (SiteOrganization organization : m_siteOrganizationSet) {
    		if (!organization.isEmpty()) {
    			return false;
    		}
    	}
    	
    	return true;
    }

    /**
     * Maps one site organization onto the shared info holder, formatting each field through its
     * label pattern with null shown as an empty string.
     */
    private PCIAttestationInfo loadScanCustomerInfo(SiteOrganization orgInfo) {
        PCIAttestationInfo info = new PCIAttestationInfo();
        String scanCompany = orgInfo.getName();
        info.setCompany(MessageFormat.format(m_resourceBundle.getString("company"), ((null != scanCompany) ? scanCompany : "")));
        String scanCustomerContact = orgInfo.getContact();
        info.setContact(MessageFormat.format(m_resourceBundle.getString("contactLabel"), ((null != scanCustomerContact) ? scanCustomerContact : "")));
        String scanCustomerTitle = orgInfo.getJobTitle();
        info.setTitle(MessageFormat.format(m_resourceBundle.getString("title"), ((null != scanCustomerTitle) ? scanCustomerTitle : "")));
        String scanCustomerPhone = orgInfo.getPhone();
        info.setTelephone(MessageFormat.format(m_resourceBundle.getString("telephoneLabel"), ((null != scanCustomerPhone) ? scanCustomerPhone : "")));
        String scanCustomerEmail = orgInfo.getEmail();
        info.setEmail(MessageFormat.format(m_resourceBundle.getString("email"), ((null != scanCustomerEmail) ? scanCustomerEmail : "")));
        String scanCustomerBusinessAddress = orgInfo.getAddress();
        info.setBusinessAddress(MessageFormat.format(m_resourceBundle.getString("businessAddress"), ((null != scanCustomerBusinessAddress) ? scanCustomerBusinessAddress : "")));
        String scanCustomerCity = orgInfo.getCity();
        info.setCity(MessageFormat.format(m_resourceBundle.getString("cityLabel"), ((null != scanCustomerCity) ? scanCustomerCity : "")));
        String scanCustomerState = orgInfo.getState();
        info.setState(MessageFormat.format(m_resourceBundle.getString("state"), ((null != scanCustomerState) ? scanCustomerState : "")));
        String scanCustomerCountry = orgInfo.getCountry();
        info.setCountry(MessageFormat.format(m_resourceBundle.getString("country"), ((null != scanCustomerCountry) ? scanCustomerCountry : "")));
        String scanCustomerZipCode = orgInfo.getZipCode();
        info.setZip(MessageFormat.format(m_resourceBundle.getString("zipLabel"), ((null != scanCustomerZipCode) ? scanCustomerZipCode : "")));
        String scanCustomerUrl = orgInfo.getURL();
        info.setURL(MessageFormat.format(m_resourceBundle.getString("url"), ((null != scanCustomerUrl) ? scanCustomerUrl : "")));
        
    	return info;
    }
    
    /**
     * Builds the merchant column in the same way as loadQSAInfo, from the merchant info inside the
     * PCI info; callers reach it only after checking that the merchant info is not null.
     */
    private PCIAttestationInfo loadMerchantInfo() {
        PCIAttestationInfo merchInfo = new PCIAttestationInfo();
        MerchantInfo info = getPCIInfo().getMerchantInfo();
        BusinessName merchCompany = null;
        List<String> names = null;
        String merchTitle = null;
        String merchTelephone = null;
        String merchEmail = null;
        String merchAddress = null;
        String merchCity = null;
        String merchState = null;
        String merchCountry = null;
        String merchZip = null;
        String merchUrl = null;
        merchCompany = info.getCompanyName();
        // As with the QSA contact, positions 1 and 2 of the name list become the displayed contact
        // name.
        names = info.getContactName().getNameAsList();                    
        merchTitle = info.getContactTitle();                    
        merchEmail = info.getContactEmail();
        merchCity = info.getContactLocation().getCity();
        merchState = info.getContactLocation().getState();
        merchCountry = info.getContactLocation().getCountry();
        merchZip = info.getContactLocation().getZip();
        merchTelephone = info.getContactPhone();                   
        merchUrl = info.getCompanyURL();  
        String address2 = info.getContactLocation().getAddressLine2();
        // Same joining rule as the QSA address: ", " plus the second line only when that line has
        // non-blank text.
        merchAddress = info.getContactLocation().getAddressLine1() + 
            ((address2 != null && ! address2.trim().isEmpty()) ? ", " + address2 : "");

        merchInfo.setCompany(MessageFormat.format(m_resourceBundle.getString("company"), ((null != merchCompany) ? merchCompany.toString() : "")));
        merchInfo.setContact(MessageFormat.format(m_resourceBundle.getString("contactLabel"), names.get(1) + " " + names.get(2)));
        merchInfo.setTitle(MessageFormat.format(m_resourceBundle.getString("title"), ((null != merchTitle) ? merchTitle : "")));
        merchInfo.setTelephone(MessageFormat.format(m_resourceBundle.getString("telephoneLabel"), ((null != merchTelephone) ? merchTelephone : "")));
        merchInfo.setEmail(MessageFormat.format(m_resourceBundle.getString("email"), ((null != merchEmail) ? merchEmail.toString() : "")));
        merchInfo.setBusinessAddress(MessageFormat.format(m_resourceBundle.getString("businessAddress"), merchAddress));
        merchInfo.setCity(MessageFormat.format(m_resourceBundle.getString("cityLabel"), ((null != merchCity) ? merchCity : "")));
        merchInfo.setState(MessageFormat.format(m_resourceBundle.getString("state"), ((null != merchState) ? merchState : "")));
        merchInfo.setCountry(MessageFormat.format(m_resourceBundle.getString("country"), ((null != merchCountry) ? merchCountry : "")));
        merchInfo.setZip(MessageFormat.format(m_resourceBundle.getString("zipLabel"), ((null != merchZip) ? merchZip : "")));
        merchInfo.setURL(MessageFormat.format(m_resourceBundle.getString("url"), ((null != merchUrl) ? merchUrl.toString() : "")));
        
    	return merchInfo;
    }
    /**
     * Lays out a two-column table: the single header spans both columns, as do the company,
     * address and URL rows, while the other rows pair two fields side by side.
     */
    private Table createInfoTable(PCIAttestationInfo info, String column1Header) {
        // The header row is the table's first child and its only cell is the first child of that
        // row; the colspan below depends on this order.
        Table infoTable = newTable(new String[] {column1Header}, true);
				infoTable.setAttribute("template", "PCI_V12");
        ((TableCell) (infoTable.getChildren().get(0).getChildren().get(0))).setAttribute("colspan", "2");
        
        // organization row
        TableRow company = addRow(infoTable);
        addCell(company, info.getCompany());        
        ((TableCell)company.getChildren().get(0)).setAttribute("colspan", "2");
        
        //name/title row
        TableRow row3 = addRow(infoTable);
        Text text = new Text(info.getContact());
        // Whitespace is kept as given, so any spacing inside the formatted label strings is
        // printed unchanged.
        text.setCollapsingWhitespace(false);
        addCell(row3, text);
        text = new Text(info.getTitle());
        text.setCollapsingWhitespace(false);
        addCell(row3, text);

        //phone/email row
        TableRow row4 = addRow(infoTable);
        text = new Text(info.getTelephone());
        text.setCollapsingWhitespace(false);
        addCell(row4, text);
        text = new Text(info.getEmail());
        text.setCollapsingWhitespace(false);
        addCell(row4, text);

        // address row
        TableRow row5 = addRow(infoTable);
        addCell(row5, info.getBusinessAddress());
        ((TableCell)row5.getChildren().get(0)).setAttribute("colspan", "2");
        
        //city/country row
        TableRow row6 = addRow(infoTable);
        // Country goes in the left cell and city in the right, so a change to this order changes
        // the printed layout.
        text = new Text(info.getCountry());
        text.setCollapsingWhitespace(false);
        addCell(row6, text);
        text = new Text(info.getCity());
        text.setCollapsingWhitespace(false);
        addCell(row6, text);
        
        //state/zip row
        TableRow row7 = addRow(infoTable);
        text = new Text(info.getState());
        text.setCollapsingWhitespace(false);
        addCell(row7, text);
        text = new Text(info.getZip());
        text.setCollapsingWhitespace(false);
        addCell(row7, text);
                
        // url row
        TableRow row8 = addRow(infoTable);
        addCell(row8, info.getURL());
        ((TableCell)row8.getChildren().get(0)).setAttribute("colspan", "2");
        
        // Eight rows in total: the header and seven data rows, each data row holding one
        // full-width cell or two half-width cells.
        return infoTable;
    }
    
    /**
     * Print in the scan status summary.
     *  
     * @return Returns a list containing the scan status info.
     */
    private IDocElement loadScanStatus() throws ReportException {
        // Builds the executive summary as a bulleted list; the first item shows the compliance
        // statement followed by a pass or fail image.
        UnorderedList pciRequirementsList;
        pciRequirementsList = new UnorderedList();
        // The four trailing spaces separate the statement from the image and are kept because
        // whitespace collapsing is turned off.
        Text text = new Text(m_complianceStatement + "    ");
        text.setCollapsingWhitespace(false);

        //determine if passed or not
        InlineImage img3;
        // Any failing vulnerability marks the whole scan as failed: a count of 3 selects the FAIL
        // image, and that same 3 is then formatted into the failed-components line.
        if (m_failingVulns == 0) {
            img3 = loadImage(ImageType.PASS);
        } else {
            img3 = loadImage(ImageType.FAIL);
        }
        newListItem(pciRequirementsList, new IDocElement[] {text, img3});
        
        newListItem(pciRequirementsList, MessageFormat.format(m_componentsScanStatement, m_scannedAssets));
        newListItem(pciRequirementsList, MessageFormat.format(m_failedVulnStatement, m_failingVulns));
        // The out-of-scope statement is printed as it stands, with no values inserted.
        newListItem(pciRequirementsList, m_excludedComponentsStatement);
        // The completion and expiration dates come from the base class, which buildScanStatusData
        // in build is expected to have prepared.
        newListItem(pciRequirementsList, MessageFormat.format(m_dateScannedStatement, getDateCompletedString()));
        newListItem(pciRequirementsList, MessageFormat.format(m_scanExpirationStatement, getDateExpiredString()));
        return pciRequirementsList;
    }

    /**
     * Wraps one attestation statement in a paragraph, keeping its whitespace as written in the
     * bundle or in the custom property.
     */
    private IDocElement getAttestation(String statement) {
    	Paragraph paragraph = new Paragraph();
    	Text text = new Text(statement);
    	text.setCollapsingWhitespace(false);
    	paragraph.addChild(text);
    	return paragraph;
    }
    
    /**
     * Joins the distinct organization names with ", ", comparing names without regard to case and
     * keeping the first spelling met: "North", "NORTH" and "South", in that order, give "North,
     * South".
     */
    private String getCustomerName() {
    	HashSet<String> seen = new HashSet<String>();
    	
    	StringBuffer names = new StringBuffer();
    	for (SiteOrganization organization : m_siteOrganizationSet) {
    		String name = organization.getName();
    		// Names are lowercased only for the seen-set check; the text appended keeps its
    		// original case, and null names are skipped.
    		if (name != null && seen.add(name.toLowerCase())) {
    			if (!names.toString().isEmpty()) {
    				names.append(", ");
    			}
    			
    			names.append(name);
    		}
    	}
    	
    	// With no usable organization names the merchant company name is tried next, and the
    	// bundle placeholder is the last fallback.
    	if (!names.toString().isEmpty()) {
    		return names.toString();
    	}
    	
    	PCIInfo info = getPCIInfo();
    	if (info != null && info.getMerchantInfo() != null && info.getMerchantInfo().getCompanyName() != null) {
    		return info.getMerchantInfo().getCompanyName().toString();
    	}
    	
    	return m_resourceBundle.getString("customerNamePlaceHolder");
    }
    
     /**
      * Holds the already formatted label-and-value strings for one contact table, filled by one of
      * the load methods and read by createInfoTable.
      */
     private class PCIAttestationInfo {
	    private String m_company;
	    private String m_contact;
	    private String m_telephone;
	    private String m_businessAddress;
	    private String m_city;
	    private String m_title;
	    private String m_email;
	    private String m_state;
	    private String m_country;
	    private String m_url;
	    private String m_zip;

			public String getCompany() {
				return m_company;
			}

			public void setCompany(String m_company) {
				this.m_company = m_company;
			}

			public String getContact() {
				return m_contact;
			}

			public void setContact(String m_contact) {
				this.m_contact = m_contact;
			}

			public String getTelephone() {
				return m_telephone;
			}

			public void setTelephone(String m_telephone) {
				this.m_telephone = m_telephone;
			}

			public String getBusinessAddress() {
				return m_businessAddress;
			}

			public void setBusinessAddress(String m_businessAddress) {
				this.m_businessAddress = m_businessAddress;
			}

			public String getCity() {
				return m_city;
			}

			public void setCity(String m_city) {
				this.m_city = m_city;
			}

			public String getTitle() {
				return m_title;
			}

			public void setTitle(String m_title) {
				this.m_title = m_title;
			}

			public String getEmail() {
				return m_email;
			}

			public void setEmail(String m_email) {
				this.m_email = m_email;
			}

			public String getState() {
				return m_state;
			}

			public void setState(String m_state) {
				this.m_state = m_state;
			}

			public String getCountry() {
				return m_country;
			}

			public void setCountry(String m_country) {
				this.m_country = m_country;
			}

			public String getURL() {
				return m_url;
			}

			public void setURL(String m_url) {
				this.m_url = m_url;
			}

			public String getZip() {
				return m_zip;
			}

			public void setZip(String m_zip) {
				this.m_zip = m_zip;
			}
     }
}
