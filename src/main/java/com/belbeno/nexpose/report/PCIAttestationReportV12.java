/*
 * Builds the PCI attestation-of-scan-compliance page. initialize reads every label and sentence
 * pattern from the class's resource bundle. build then gathers the asset count, the
 * failing-vulnerability count and the site organizations from the data store before it lays out
 * the document. The failing count comes from the data store calling handleVulnListing once per
 * listed vulnerability, so it is complete before loadScanStatus chooses the pass or fail image.
 * Customer and vendor contact blocks come from site organizations, tenant merchant and QSA
 * records, or OEM configuration, and each is turned into a PCIAttestationInfo holder that
 * createInfoTable lays out.
 */
package com.belbeno.nexpose.report;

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
 * This class represents the PCI report for version 1.2.
 * 
 */
public class PCIAttestationReportV12 extends BasePCIReportSection implements IVulnListingHandler {

  /**
   * Formatted in build rather than initialize, because its pattern needs the ASV name as argument
   * {0}.
   */
  private String m_mainTitle;
  private String m_scanCustInfo;
  private String m_asvInfo;
  private String m_sectionHeader1;
  private String m_sectionHeader2;
  private String m_sectionHeader3;
  /**
   * Bundle loaded in initialize under this class's fully qualified name; every label and pattern
   * below comes from it.
   */
  private ResourceBundle m_resourceBundle;
  /**
   * The statement fields below are raw MessageFormat patterns; loadScanStatus fills them with
   * counts and dates.
   */
  private String m_complianceStatement;
  private String m_componentsScanStatement;
  private String m_failedVulnStatement;
  private String m_excludedComponentsStatement;
  private String m_dateScannedStatement;
  private String m_scanExpirationStatement;
  /**
   * Raised by handleVulnListing for each listed vulnerability that fails PCI compliance; zero
   * selects the pass image in loadScanStatus.
   */
  private int    m_failingVulns = 0;
  /**
   * Asset count read in build and inserted into the components-scanned sentence.
   */
  private int    m_scannedAssets = 0;
  
  /**
   * Loaded in build, then read by getCustomerName and loadInfoTables; loadInfoTables may add a
   * default entry when the set is empty.
   */
  private Set<SiteOrganization> m_siteOrganizationSet;

  /**
   * @see com.belbeno.nexpose.report.BasePCIReportSection#initialize(com.belbeno.nexpose.report.ILegacyReportCreationContext)
   */
  @Override
  public void initialize(ILegacyReportCreationContext context) throws SiloServiceException {
    super.initialize(context);
    // ResourceBundle.getString throws MissingResourceException for an absent key, so a bundle that
    // lacks any key below makes initialize fail instead of leaving a label null.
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
  


  @Override
  public void finish(ILegacyReportCreationContext context) {
	super.finish(context);
  }

  /**
   * The data store reads must come first: the counts and site organizations they fill are read
   * later in this method and in loadScanStatus, getCustomerName and loadInfoTables.
   */
  @Override
  public void build(ILegacyReportCreationContext context) throws ReportException {
    try {
      ReportDataStoreManager dataManager = context.getDataStoreManager();
      // calculate the scan status before collecting the counts
      buildScanStatusData(context);
      m_scannedAssets = dataManager.getAssetCount();
      // Passes this object as the callback; the data store calls handleVulnListing per row, and
      // that accumulates m_failingVulns.
      dataManager.vulnListing(this);
      m_siteOrganizationSet = dataManager.getSiteOrganization();
    } catch (SQLException e) {
      // Any SQL failure while gathering counts or site organizations stops the report with a
      // ReportException that wraps the cause.
      throw new ReportException("Unable to load vulnerability information", e);
    }

    String reviewer = null;
    // A failed reviewer lookup does not stop the report: the SQLException leaves reviewer null,
    // and the check below then uses the placeholder.
    try {
      reviewer = context.getDataStoreManager().getReviewerName();
    } catch (SQLException e) {
      reviewer = null;
    }
    
    if (reviewer == null || reviewer.length() < 1){
      reviewer = m_resourceBundle.getString("reportOwnerPlaceHolder");
    }
    final String customASVAttestation = getProperty("customASVAttestation");

    // The OEM ASV number is used only when there is no tenant QSA information; when QSA
    // information exists the number stays null and the placeholder below is used.
    String asvCertificationNumber = null;
    PCIInfo pciInfo = getPCIInfo();
	if(pciInfo == null || pciInfo.getQSAInfo() == null){
		asvCertificationNumber = context.getOEMConfig().getPCIASVNumber();
    }
    
    if (asvCertificationNumber == null){
    	asvCertificationNumber = m_resourceBundle.getString("asvNumberPlaceHolder");
    }
    
    // fall back to the place holder when no ASV company name is set
    if (m_asvName == null || m_asvName.trim().isEmpty()){
    	m_asvName = m_resourceBundle.getString("asvNamePlaceHolder");
    }

    // Runs after the placeholder fallback above, so the title receives either the configured ASV
    // name or its placeholder.
    m_mainTitle = MessageFormat.format(m_resourceBundle.getString("mainTitle"), m_asvName);

    
    // A non-empty customASVAttestation property replaces the generated ASV statement entirely;
    // otherwise the pattern receives the ASV name, certification number and reviewer as arguments
    // {0}, {1} and {2}.
    String asvPartnerAttestationTemp = customASVAttestation;
    if (asvPartnerAttestationTemp == null || asvPartnerAttestationTemp.isEmpty()){
      asvPartnerAttestationTemp = MessageFormat.format(m_resourceBundle.getString("asvPCIAttestationStatement"),
          m_asvName,
          asvCertificationNumber,
          reviewer);
    }
    
    // The date pattern comes from the bundle; the current time is formatted once and used as
    // argument {1} of the customer statement.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(m_resourceBundle.getString("dateFormat"));
    String todaysDate = simpleDateFormat.format(new Date()); 
    // getCustomerName runs here, before loadInfoTables may add a blank SiteOrganization to the
    // shared set, so that blank entry never reaches the customer name.
    String customerAttestationTemp = MessageFormat.format(
        m_resourceBundle.getString("customerAttestationStatement"),
        getCustomerName(),
        todaysDate);


    Document mainDoc = context.getMainDoc();
    mainDoc.setTitle("");
    // The logo's pixel width sets the width of the first title cell through calcCellWidth.
    InlineImage logo = loadImage(ImageType.CERTIFIED_LOGO_SMALL);
    // cell width is about a twelfth of the image width
    int cellWidth = calcCellWidth(logo.getWidth());
    
    // main section
    Section main1 = new Section("");
    // One-row title table: a fixed-width logo cell, then the left-aligned title.
    Table tb = new Table("");
    tb.setAttribute("class", "titleImage");
    tb.setAttribute("template", "PCI_V12");
    TableRow tr = addRow(tb);
    
    Text mainText = new Text(m_mainTitle);
    // header style
    mainText.setAttribute("class", "h2");
    addCell(tr, logo).setAttribute("width", Integer.toString(cellWidth));
    addCell(tr, mainText).setAttribute("class", "alignLeft");
    
    main1.addChild(tb);
    main1.setUsingSectionNumbers(false);
    
    Section sectionScanCompliance = new Section(m_sectionHeader1);
    sectionScanCompliance.setUsingSectionNumbers(false);
    
    Section sectionHeader2 = new Section(m_sectionHeader2);
    sectionHeader2.setUsingSectionNumbers(false);
    Section sectionHeader3 = new Section(m_sectionHeader3);
    sectionHeader3.setUsingSectionNumbers(false);
    // Info tables come first, then the three headed sections in order; the sections are attached
    // while still empty and are filled at the end of build.
    main1.addChild(loadInfoTables(context));
    main1.addChild(sectionScanCompliance);
    main1.addChild(sectionHeader2);
    main1.addChild(sectionHeader3);
    mainDoc.addChild(main1);

    
    sectionScanCompliance.addChild(loadScanStatus());
    sectionHeader2.addChild(getAttestation(customerAttestationTemp));
    sectionHeader3.addChild(getAttestation(asvPartnerAttestationTemp));
    
  }

  private int calcCellWidth(int imageWidth) {
    // The cast truncates toward zero: for a 240-pixel logo, 0.08333 * 240 = 19.9992, giving 19.
    return (int) (0.08333 * imageWidth);
  }

  /**
   * @see com.belbeno.nexpose.report.BasePCIReportSection#getName()
   */
  @Override
  public String getName() {
    return "Payment Card Industry (PCI) Attestation of Scan Compliance";
  }

  /**
   * @see com.belbeno.nexpose.report.IVulnListingHandler#handleVulnListing(com.belbeno.nexpose.report.ILegacyReportCreationContext, long, com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID, short, com.belbeno.net.IAddress, java.lang.String, byte, int, byte, com.belbeno.doc.IDocElement, byte, java.lang.String)
   */
  @Override
  public void handleVulnListing(ILegacyReportCreationContext context, long rowNumber, VulnerabilityNaturalID vulnID, short port,
    IAddress<?> address, String protocolText, byte flags, int vulnState, byte scanStatus, IDocElement proof, byte checkType, String serviceName) throws ReportException {
    // count the vulnerabilities that fail PCI compliance
    if (failsPCICompliance(context.getVulnerability(vulnID))) {
      // Each failing call adds one, and vulnerability IDs are not deduplicated here, so every
      // failing listing row counts.
      m_failingVulns++;
    }
  }
  
  /**
   * Builds the table holding the scan customer and ASV information.
   * @param context the report creation context
   * @return the information table
   * 
   */
  private IDocElement loadInfoTables(ILegacyReportCreationContext context) {
	 // Uses one of two layouts. With no populated site organization and tenant merchant data
	 // present, it builds a single row of merchant info beside QSA or OEM vendor info. Otherwise
	 // it builds one row per site organization.
	 Table table = new Table(null);
	 table.setAttribute("template", "PCI_V12");
	 table.setBorderEnabled(false);
	 table.setAttribute("class", "noBackground");
	 
	 PCIAttestationInfo asv = null;
	 PCIInfo customerPCIInfo = getPCIInfo();
	 
	 // isEmptySiteOrganization is true for an empty set as well as for a set whose entries are all
	 // empty, so tenant merchant data is used in both cases.
	 if(isEmptySiteOrganization() && customerPCIInfo != null && customerPCIInfo.getMerchantInfo() != null){
		 TableRow tr = new TableRow(null);
		 table.addChild(tr);
		 
		 Table customerInfoTable = createInfoTable(loadMerchantInfo(), m_scanCustInfo);
		 Table ASVInfoTable;		 
		 // QSA records take priority over the OEM ASV configuration for the vendor column.
		 if(customerPCIInfo.getQSAInfo() != null){ 
			 ASVInfoTable = createInfoTable(loadQSAInfo(), m_asvInfo);
		 }else{
			 ASVInfoTable = createInfoTable(loadASVInfo(context.getOEMConfig()), m_asvInfo);
		 }

		 addCell(tr, customerInfoTable);
		 addCell(tr, ASVInfoTable);
	 }else{
		// Adds a default SiteOrganization to the shared set so that at least one customer table,
		// with blank values, is still rendered.
		if (m_siteOrganizationSet.isEmpty()) {
		  m_siteOrganizationSet.add(new SiteOrganization());
		}

		for (SiteOrganization site : m_siteOrganizationSet) {
		  TableRow tr = new TableRow(null);
		  table.addChild(tr); 
		  Table customerInfoTable = createInfoTable(loadScanCustomerInfo(site), m_scanCustInfo);
		  addCell(tr, customerInfoTable);
		  // The vendor table is built once and placed beside the first organization visited; later
		  // rows get an empty Text cell so each row keeps two cells.
		  if (asv == null) {

			// Same QSA-before-OEM priority as the merchant branch, with a null check here because
			// this branch can run without tenant PCI info.
			if(customerPCIInfo != null && customerPCIInfo.getQSAInfo() != null){ 
			 asv = loadQSAInfo();
			}else{
			 asv = loadASVInfo(context.getOEMConfig());
			}
			Table asvInfoTable = createInfoTable(asv, m_asvInfo);
			addCell(tr, asvInfoTable);
		  } else {
			addCell(tr, new Text(null));
		  }
		}
	 }
	 return table;
 }


  /**
   * Formats each OEM ASV field through its labelled bundle pattern; a null value becomes an empty
   * string so the label still appears with nothing after it.
   */
  private PCIAttestationInfo loadASVInfo(OEMConfig config) {
    PCIAttestationInfo asv = new PCIAttestationInfo();
    
    String asvName = config.getPCIASVName();
    asv.setCompany(MessageFormat.format(m_resourceBundle.getString("company"), asvName == null ? "" : asvName));
    
    String asvContact = config.getPCIASVContact();
    asv.setContact(MessageFormat.format(m_resourceBundle.getString("contactLabel"), asvContact == null ? "" : asvContact));
   
    String asvTitle = config.getPCIASVTitle();
    asv.setTitle(MessageFormat.format(m_resourceBundle.getString("title"), asvTitle == null ? "" : asvTitle));
    
    String asvTelphone = config.getPCIASVPhone();
    asv.setTelephone(MessageFormat.format(m_resourceBundle.getString("telephoneLabel"),asvTelphone == null ? "" : asvTelphone));

    String asvEmail = config.getPCIASVEmail();
    asv.setEmail(MessageFormat.format(m_resourceBundle.getString("email"), asvEmail == null ? "" : asvEmail));
   
    String asvBusinessAddress = config.getPCIASVAddress();
    asv.setBusinessAddress(MessageFormat.format(m_resourceBundle.getString("businessAddress"), asvBusinessAddress == null ? "" : asvBusinessAddress));
    
    String asvCity = config.getPCIASVCity();
    asv.setCity(MessageFormat.format(m_resourceBundle.getString("cityLabel"), asvCity == null ? "" : asvCity));


    String asvState = config.getPCIASVState();
    asv.setState(MessageFormat.format(m_resourceBundle.getString("state"), asvState == null ? "" : asvState));

    String asvCountry = config.getPCIASVCountry();
    asv.setCountry(MessageFormat.format(m_resourceBundle.getString("country"), asvCountry == null ? "" : asvCountry));

    String asvZip = config.getPCIASVZip();
    asv.setZip(MessageFormat.format(m_resourceBundle.getString("zipLabel"), asvZip == null ? "" : asvZip));

    String asvURL = config.getPCIASVUrl();
    asv.setURL(MessageFormat.format(m_resourceBundle.getString("url"), asvURL == null ? "" : asvURL));

    return asv;
  }
  
  /**
   * Requires getPCIInfo() to return info with QSA data, a contact name and a contact location;
   * loadInfoTables and the second branch call it only after checking the QSA data.
   */
  private PCIAttestationInfo loadQSAInfo() {
	    PCIAttestationInfo qsa = new PCIAttestationInfo();
	    QSAInfo qsaInfo = getPCIInfo().getQSAInfo();
	    
	    BusinessName qsaBusinessName = qsaInfo.getCompanyName();
	    List<String> qsaContactName = qsaInfo.getContactName().getNameAsList();
	    String qsaJobTitle = qsaInfo.getContactTitle();
	    String qsaEmail = qsaInfo.getContactEmail();
	    String qsaCity = qsaInfo.getContactLocation().getCity();
	    String qsaState = qsaInfo.getContactLocation().getState();
	    String qsaCountry = qsaInfo.getContactLocation().getCountry();
	    String qsaZip = qsaInfo.getContactLocation().getZip();
	    String qsaPhone = qsaInfo.getContactPhone();
	    String qsaUrl = qsaInfo.getCompanyURL();
	    String qsaAddress1 = qsaInfo.getContactLocation().getAddressLine2();
	    // Joins address lines: "12 Main St" with "Suite 4" gives "12 Main St, Suite 4", and a null
	    // or blank second line gives just "12 Main St".
	    String address1 = qsaInfo.getContactLocation().getAddressLine1() +(qsaAddress1 == null || qsaAddress1.trim().isEmpty()?"": ", " +qsaAddress1);

	    
	    qsa.setCompany(MessageFormat.format(m_resourceBundle.getString("company"), qsaBusinessName == null ? "" : qsaBusinessName.toString()));
	    qsa.setTitle(MessageFormat.format(m_resourceBundle.getString("title"), qsaJobTitle == null ? "" : qsaJobTitle));
	    // Uses entries 1 and 2 of the name list joined by a space; entry 0 is ignored, and a list
	    // with fewer than three entries makes get throw IndexOutOfBoundsException.
	    qsa.setContact(MessageFormat.format(m_resourceBundle.getString("contactLabel"),qsaContactName.get(1) + " " +qsaContactName.get(2)));
	    qsa.setEmail(MessageFormat.format(m_resourceBundle.getString("email"), qsaEmail == null ? "" : qsaEmail.toString()));
	    qsa.setTelephone(MessageFormat.format(m_resourceBundle.getString("telephoneLabel"),qsaPhone == null ? "" : qsaPhone));
	    qsa.setBusinessAddress(MessageFormat.format(m_resourceBundle.getString("businessAddress"), address1));
	    qsa.setURL(MessageFormat.format(m_resourceBundle.getString("url"), qsaUrl == null ? "" : qsaUrl.toString()));
	    qsa.setCity(MessageFormat.format(m_resourceBundle.getString("cityLabel"), qsaCity == null ? "" : qsaCity));
	    qsa.setState(MessageFormat.format(m_resourceBundle.getString("state"), qsaState == null ? "" : qsaState));
	    qsa.setZip(MessageFormat.format(m_resourceBundle.getString("zipLabel"), qsaZip == null ? "" : qsaZip));
	    qsa.setCountry(MessageFormat.format(m_resourceBundle.getString("country"), qsaCountry == null ? "" : qsaCountry));
    
	    return qsa;
  }

  /**
   * True when no organization in the set reports itself non-empty, which includes a set with no
   * entries.
   */
  private boolean isEmptySiteOrganization(){
	for(SiteOrganization site : m_siteOrganizationSet){
	  if(!site.isEmpty()){
		return false;
	  }
	}

	return true;
  }
  
  /**
   * Same field-by-field formatting as loadASVInfo, reading from one site organization; null fields
   * become empty strings.
   */
  private PCIAttestationInfo loadScanCustomerInfo(SiteOrganization site) {
    PCIAttestationInfo custInfo = new PCIAttestationInfo();
    
    String company = site.getName();
    custInfo.setCompany(MessageFormat.format(m_resourceBundle.getString("company"), company == null ? "" : company));
    
    String contact = site.getContact();
    custInfo.setContact(MessageFormat.format(m_resourceBundle.getString("contactLabel"), contact == null ? "" : contact));

    String title = site.getJobTitle();
    custInfo.setTitle(MessageFormat.format(m_resourceBundle.getString("title"), title == null ? "" : title));

    String phone = site.getPhone();
    custInfo.setTelephone(MessageFormat.format(m_resourceBundle.getString("telephoneLabel"), phone == null ? "" : phone));

    String email = site.getEmail();
    custInfo.setEmail(MessageFormat.format(m_resourceBundle.getString("email"), email == null ? "" : email));

    String address = site.getAddress();
    custInfo.setBusinessAddress(MessageFormat.format(m_resourceBundle.getString("businessAddress"), address == null ? "" : address));

    String city = site.getCity();
    custInfo.setCity(MessageFormat.format(m_resourceBundle.getString("cityLabel"), city == null ? "" : city));

    String state = site.getState();
    custInfo.setState(MessageFormat.format(m_resourceBundle.getString("state"), state == null ? "" : state));
    
    String country = site.getCountry();
    custInfo.setCountry(MessageFormat.format(m_resourceBundle.getString("country"), country == null ? "" : country));
    
    String zip = site.getZipCode();
    custInfo.setZip(MessageFormat.format(m_resourceBundle.getString("zipLabel"), zip == null ? "" : zip));

    String url = site.getURL();
    custInfo.setURL(MessageFormat.format(m_resourceBundle.getString("url"), url == null ? "" : url));

    return custInfo;
  }
  
  /**
   * Requires tenant PCI info with merchant data, a contact name and a contact location;
   * loadInfoTables calls it only after checking the merchant data.
   */
  private PCIAttestationInfo loadMerchantInfo() {
	    PCIAttestationInfo custInfo = new PCIAttestationInfo();
	    
	    MerchantInfo merchantInfo = getPCIInfo().getMerchantInfo();
	    
	    BusinessName merchantBusinessName = merchantInfo.getCompanyName();
	    List<String> merchantContactName = merchantInfo.getContactName().getNameAsList();
	    String merchantJobTitle = merchantInfo.getContactTitle();
	    String merchantEmail = merchantInfo.getContactEmail();
	    String merchantCity = merchantInfo.getContactLocation().getCity();
	    String merchantState = merchantInfo.getContactLocation().getState();
	    String merchantCountry = merchantInfo.getContactLocation().getCountry();
	    String merchantZip = merchantInfo.getContactLocation().getZip();
	    String merchantPhone = merchantInfo.getContactPhone();
	    String merchantUrl = merchantInfo.getCompanyURL();
	    String merchantAddress1 = merchantInfo.getContactLocation().getAddressLine2();
	    // Same address joining as the QSA block: the second line is appended after ", " only when
	    // it is non-blank.
	    String address1 = merchantInfo.getContactLocation().getAddressLine1() +(merchantAddress1 == null || merchantAddress1.trim().isEmpty()?"": ", " +merchantAddress1);

	    custInfo.setCompany(MessageFormat.format(m_resourceBundle.getString("company"), merchantBusinessName == null ? "" : merchantBusinessName.toString()));
	    // Like the QSA contact, this takes name-list entries 1 and 2, so the list needs at least
	    // three entries.
	    custInfo.setContact(MessageFormat.format(m_resourceBundle.getString("contactLabel"), merchantContactName.get(1) + " " +merchantContactName.get(2)));
	    custInfo.setTitle(MessageFormat.format(m_resourceBundle.getString("title"), merchantJobTitle == null ? "" : merchantJobTitle));
	    custInfo.setTelephone(MessageFormat.format(m_resourceBundle.getString("telephoneLabel"), merchantPhone == null? "" : merchantPhone));
	    custInfo.setEmail(MessageFormat.format(m_resourceBundle.getString("email"), merchantEmail == null ? "" : merchantEmail.toString()));
	    custInfo.setBusinessAddress(MessageFormat.format(m_resourceBundle.getString("businessAddress"), address1));
	    custInfo.setCity(MessageFormat.format(m_resourceBundle.getString("cityLabel"), merchantCity == null? "" : merchantCity));
	    custInfo.setState(MessageFormat.format(m_resourceBundle.getString("state"), merchantState == null ? "" : merchantState));
	    custInfo.setCountry(MessageFormat.format(m_resourceBundle.getString("country"), merchantCountry == null ? "" : merchantCountry));
	    custInfo.setZip(MessageFormat.format(m_resourceBundle.getString("zipLabel"), merchantZip == null ? "" : merchantZip));
	    custInfo.setURL(MessageFormat.format(m_resourceBundle.getString("url"), merchantUrl == null ? "" : merchantUrl.toString()));
	    
	    return custInfo;
  }
  

  /**
   * Lays out a two-column block: a header row, then company, contact and title, telephone and
   * email, business address, country and city, state and zip, and URL. Single-value rows span both
   * columns.
   */
  private Table createInfoTable(PCIAttestationInfo info, String mainHeader) {

    // newTable builds the header row from the given header; its first cell is then set to span
    // both columns.
    Table aNewTable = newTable(new String[] {mainHeader},true);
    aNewTable.setAttribute("template", "PCI_V12");
    // set the first cell to include two columns (header)
    ((TableCell) aNewTable.getChildren().get(0).getChildren().get(0)).setAttribute("colspan", "2");

    // company row
    TableRow secondRow = addRow(aNewTable);
    addCell(secondRow, info.getCompany());
    ((TableCell) secondRow.getChildren().get(0)).setAttribute("colspan", "2");

    // third row
    TableRow thirdRow = addRow(aNewTable);
    // contact and title on same line
    Text nameText = new Text(info.getContact());
    // Whitespace is kept as formatted so that the spacing produced by the bundle patterns survives
    // rendering.
    nameText.setCollapsingWhitespace(false);
    addCell(thirdRow, nameText);
    
    Text title = new Text(info.getTitle());
    title.setCollapsingWhitespace(false);
    addCell(thirdRow, title);

    // fourth row
    TableRow phoneEmailRow = addRow(aNewTable);
    Text phoneText = new Text(info.getTelephone());
    phoneText.setCollapsingWhitespace(false);
    addCell(phoneEmailRow, phoneText);
    
    Text emailText = new Text(info.getEmail());
    emailText.setCollapsingWhitespace(false);
    addCell(phoneEmailRow, emailText);

    // business address
    TableRow businessAddressRow = addRow(aNewTable);
    addCell(businessAddressRow, info.getBusinessAddress());   
    ((TableCell) businessAddressRow.getChildren().get(0)).setAttribute("colspan", "2");
    
    // Country goes in the first column and city in the second.
    TableRow cityRow = addRow(aNewTable);
    Text countryText = new Text(info.getCountry());
    countryText.setCollapsingWhitespace(false);
    addCell(cityRow, countryText);
    
    Text cityText = new Text(info.getCity());
    cityText.setCollapsingWhitespace(false);
    addCell(cityRow, cityText);
 
    TableRow stateZipRow = addRow(aNewTable);
    Text stateText = new Text(info.getState());
    stateText.setCollapsingWhitespace(false);
    addCell(stateZipRow, stateText);
    
    Text zipText = new Text(info.getZip());
    zipText.setCollapsingWhitespace(false);
    addCell(stateZipRow, zipText);
    
    
    TableRow urlRow = addRow(aNewTable);
    addCell(urlRow, info.getURL());
    ((TableCell) urlRow.getChildren().get(0)).setAttribute("colspan", "2");

    return aNewTable;
  }

  /**
   * Builds the scan status list in a fixed order: compliance line with image, components scanned,
   * failing count, out-of-scope statement, completion date and expiration date.
   */
  private IDocElement loadScanStatus() throws ReportException {
    UnorderedList list = new UnorderedList();

    // The trailing spaces, kept by disabling whitespace collapsing, separate the statement from
    // the pass or fail image in the same list item.
    Text infoText = new Text(m_complianceStatement+"    ");
    infoText.setCollapsingWhitespace(false);

    InlineImage imageObject = null;
    // Any failing vulnerability fails the whole attestation: with 3 failing the FAIL image is
    // shown and the failed-components sentence receives 3, and only a count of 0 shows PASS.
    if (m_failingVulns == 0) {
      imageObject = loadImage(ImageType.PASS);
    } else {
      imageObject = loadImage(ImageType.FAIL);
    }

    newListItem(list, new IDocElement[] {infoText, imageObject});
    newListItem(list, MessageFormat.format(m_componentsScanStatement, m_scannedAssets));
    newListItem(list, MessageFormat.format(m_failedVulnStatement, m_failingVulns));
    newListItem(list, m_excludedComponentsStatement);
    newListItem(list, MessageFormat.format(m_dateScannedStatement, getDateCompletedString()));
    newListItem(list, MessageFormat.format(m_scanExpirationStatement, getDateExpiredString()));

    return list;
  }
  
  /**
   * Wraps an attestation sentence in its own paragraph and keeps its whitespace as written.
   */
  private IDocElement getAttestation(String s) {
    Paragraph p = new Paragraph();
    Text t = new Text(s);
    t.setCollapsingWhitespace(false);
    p.addChild(t);
    return p;
  }
  
  /**
   * This will make a comma separated list of all the customer names without double counting.
   * @return the customer names, the merchant company name or a place holder
   */
  private String getCustomerName(){
    
    // Names are compared in lower case, so the first spelling seen is kept: "Acme", "ACME", "Beta"
    // gives "Acme, Beta". Null names are skipped.
    HashSet<String> wasSeen = new HashSet<String>();
    StringBuffer  customerName = new StringBuffer();
    
    for(SiteOrganization site : m_siteOrganizationSet){
      String name = site.getName();
      
      if(name != null && wasSeen.add(name.toLowerCase())){
        
        // A separator goes only before the second and later names, so the result has no leading
        // comma.
        if (!customerName.toString().isEmpty()){
          customerName.append(", ");
        }
        
        customerName.append(name);
      }
     
    }
    
    String custName = null;
    // If no organization has a name, the merchant company name is used when tenant data has one,
    // and the bundle placeholder is used otherwise.
    if(customerName.toString().isEmpty()){
      PCIInfo pciInfo = getPCIInfo();
      if(pciInfo!= null && pciInfo.getMerchantInfo()!= null && pciInfo.getMerchantInfo().getCompanyName() != null){
        custName = pciInfo.getMerchantInfo().getCompanyName().toString();
      }else{
        custName = m_resourceBundle.getString("customerNamePlaceHolder");
      }
      
    }else{
      custName = customerName.toString();
    }
    return custName;
  }
  
  /**
   * Holds already-formatted label strings for one contact block; the load methods fill every field
   * before createInfoTable reads them, and the holder does no formatting itself.
   */
  private class PCIAttestationInfo{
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
      
      public PCIAttestationInfo(){
       
      }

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

      public void setBusinessAddress(String m_busAddress) {
        this.m_businessAddress = m_busAddress;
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
