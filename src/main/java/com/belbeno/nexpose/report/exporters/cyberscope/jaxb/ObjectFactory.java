package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in the com.belbeno.nexpose.report.exporters.cyberscope.jaxb package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _PartyName_QNAME = new QName("urn:oasis:names:tc:ciq:xnl:3", "PartyName");
    private final static QName _TelephoneNumber_QNAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "TelephoneNumber");
    private final static QName _EmailAddress_QNAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "EmailAddress");
    private final static QName _PersonName_QNAME = new QName("urn:oasis:names:tc:ciq:xnl:3", "PersonName");
    private final static QName _BaseExtendedInformationSubstituationGroup_QNAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "BaseExtendedInformationSubstituationGroup");
    private final static QName _LocationRegion_QNAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "LocationRegion");
    private final static QName _CPE_QNAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "CPE");
    private final static QName _IPAddress_QNAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "IPAddress");
    private final static QName _ITAsset_QNAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "ITAsset");
    private final static QName _Website_QNAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "Website");
    private final static QName _BaseReportRequestSubstitutionGroup_QNAME = new QName("http://scap.nist.gov/schema/asset-reporting-format/1.0", "BaseReportRequestSubstitutionGroup");
    private final static QName _Location_QNAME = new QName("http://scap.nist.gov/schema/asset-identification/1.0", "Location");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.belbeno.nexpose.report.exporters.cyberscope.jaxb
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SummaryReportType }
     * 
     */
    public SummaryReportType createSummaryReportType() {
        // The no-argument factories only call new. JAXB reads this @XmlRegistry class from the
        // package to learn every bound type and element. Removing a method here can stop that type
        // or element from binding.
        return new SummaryReportType();
    }

    /**
     * Create an instance of {@link SoftwareType }
     * 
     */
    public SoftwareType createSoftwareType() {
        return new SoftwareType();
    }

    /**
     * Create an instance of {@link NetworkInterfaceType }
     * 
     */
    public NetworkInterfaceType createNetworkInterfaceType() {
        return new NetworkInterfaceType();
    }

    /**
     * Create an instance of {@link CircuitType }
     * 
     */
    public CircuitType createCircuitType() {
        return new CircuitType();
    }

    /**
     * Create an instance of {@link NetworkType }
     * 
     */
    public NetworkType createNetworkType() {
        return new NetworkType();
    }

    /**
     * Create an instance of {@link OrganisationNameType.NameElement }
     * 
     */
    public OrganisationNameType.NameElement createOrganisationNameTypeNameElement() {
        // Nested classes like this one bind anonymous types declared inside their outer type. They
        // are created here the same way as top-level types.
        return new OrganisationNameType.NameElement();
    }

    /**
     * Create an instance of {@link CanonicalID }
     * 
     */
    public CanonicalID createCanonicalID() {
        return new CanonicalID();
    }

    /**
     * Create an instance of {@link ComputingDeviceType.Connections }
     * 
     */
    public ComputingDeviceType.Connections createComputingDeviceTypeConnections() {
        return new ComputingDeviceType.Connections();
    }

    /**
     * Create an instance of {@link PartyNameType }
     * 
     */
    public PartyNameType createPartyNameType() {
        return new PartyNameType();
    }

    /**
     * Create an instance of {@link ReportInformation.Report }
     * 
     */
    public ReportInformation.Report createReportInformationReport() {
        return new ReportInformation.Report();
    }

    /**
     * Create an instance of {@link GroupedDataType }
     * 
     */
    public GroupedDataType createGroupedDataType() {
        return new GroupedDataType();
    }

    /**
     * Create an instance of {@link Locations }
     * 
     */
    public Locations createLocations() {
        return new Locations();
    }

    /**
     * Create an instance of {@link PersonNameType.NameElement }
     * 
     */
    public PersonNameType.NameElement createPersonNameTypeNameElement() {
        return new PersonNameType.NameElement();
    }

    /**
     * Create an instance of {@link OrganisationNameType.SubDivisionName }
     * 
     */
    public OrganisationNameType.SubDivisionName createOrganisationNameTypeSubDivisionName() {
        return new OrganisationNameType.SubDivisionName();
    }

    /**
     * Create an instance of {@link ComputingDeviceType }
     * 
     */
    public ComputingDeviceType createComputingDeviceType() {
        return new ComputingDeviceType();
    }

    /**
     * Create an instance of {@link DataPointType }
     * 
     */
    public DataPointType createDataPointType() {
        return new DataPointType();
    }

    /**
     * Create an instance of {@link AttributeType }
     * 
     */
    public AttributeType createAttributeType() {
        return new AttributeType();
    }

    /**
     * Create an instance of {@link ReportInformation }
     * 
     */
    public ReportInformation createReportInformation() {
        return new ReportInformation();
    }

    /**
     * Create an instance of {@link AssetType.ExtendedInformation }
     * 
     */
    public AssetType.ExtendedInformation createAssetTypeExtendedInformation() {
        return new AssetType.ExtendedInformation();
    }

    /**
     * Create an instance of {@link OrganisationNameType }
     * 
     */
    public OrganisationNameType createOrganisationNameType() {
        return new OrganisationNameType();
    }

    /**
     * Create an instance of {@link IPAddressType }
     * 
     */
    public IPAddressType createIPAddressType() {
        return new IPAddressType();
    }

    /**
     * Create an instance of {@link AssetReport }
     * 
     */
    public AssetReport createAssetReport() {
        return new AssetReport();
    }

    /**
     * Create an instance of {@link ReportInformation.Report.ReportPayloads }
     * 
     */
    public ReportInformation.Report.ReportPayloads createReportInformationReportReportPayloads() {
        return new ReportInformation.Report.ReportPayloads();
    }

    /**
     * Create an instance of {@link AggregateValueType }
     * 
     */
    public AggregateValueType createAggregateValueType() {
        return new AggregateValueType();
    }

    /**
     * Create an instance of {@link PartyNameType.OrganisationName }
     * 
     */
    public PartyNameType.OrganisationName createPartyNameTypeOrganisationName() {
        return new PartyNameType.OrganisationName();
    }

    /**
     * Create an instance of {@link PersonType }
     * 
     */
    public PersonType createPersonType() {
        return new PersonType();
    }

    /**
     * Create an instance of {@link ReportInformation.Report.ReportMetadata }
     * 
     */
    public ReportInformation.Report.ReportMetadata createReportInformationReportReportMetadata() {
        return new ReportInformation.Report.ReportMetadata();
    }

    /**
     * Create an instance of {@link PersonNameType }
     * 
     */
    public PersonNameType createPersonNameType() {
        return new PersonNameType();
    }

    /**
     * Create an instance of {@link AssetIdentificationReferenceType }
     * 
     */
    public AssetIdentificationReferenceType createAssetIdentificationReferenceType() {
        return new AssetIdentificationReferenceType();
    }

    /**
     * Create an instance of {@link CircuitType.NetworkTerminationPoints }
     * 
     */
    public CircuitType.NetworkTerminationPoints createCircuitTypeNetworkTerminationPoints() {
        return new CircuitType.NetworkTerminationPoints();
    }

    /**
     * Create an instance of {@link PartyNameType.PersonName }
     * 
     */
    public PartyNameType.PersonName createPartyNameTypePersonName() {
        return new PartyNameType.PersonName();
    }

    /**
     * Create an instance of {@link AssetAttributeType }
     * 
     */
    public AssetAttributeType createAssetAttributeType() {
        return new AssetAttributeType();
    }

    /**
     * Create an instance of {@link ReportInformation.Report.ReportMetadata.Tool }
     * 
     */
    public ReportInformation.Report.ReportMetadata.Tool createReportInformationReportReportMetadataTool() {
        return new ReportInformation.Report.ReportMetadata.Tool();
    }

    /**
     * Create an instance of {@link NameLine }
     * 
     */
    public NameLine createNameLine() {
        return new NameLine();
    }

    /**
     * Create an instance of {@link ReportRequest }
     * 
     */
    public ReportRequest createReportRequest() {
        return new ReportRequest();
    }

    /**
     * Create an instance of {@link ReportInformation.Report.ReportPayloads.ReportPayload }
     * 
     */
    public ReportInformation.Report.ReportPayloads.ReportPayload createReportInformationReportReportPayloadsReportPayload() {
        return new ReportInformation.Report.ReportPayloads.ReportPayload();
    }

    /**
     * Create an instance of {@link OrganizationType }
     * 
     */
    public OrganizationType createOrganizationType() {
        return new OrganizationType();
    }

    /**
     * Create an instance of {@link SystemType }
     * 
     */
    public SystemType createSystemType() {
        return new SystemType();
    }

    /**
     * Create an instance of {@link NetworkType.IPNetRange }
     * 
     */
    public NetworkType.IPNetRange createNetworkTypeIPNetRange() {
        return new NetworkType.IPNetRange();
    }

    /**
     * Create an instance of {@link CircuitType.TerminationDevices }
     * 
     */
    public CircuitType.TerminationDevices createCircuitTypeTerminationDevices() {
        return new CircuitType.TerminationDevices();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PartyNameType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:ciq:xnl:3", name = "PartyName")
    public JAXBElement<PartyNameType> createPartyName(PartyNameType value) {
        // A null scope makes this a global element, valid wherever PartyName is referenced, not
        // only inside one type.
        return new JAXBElement<PartyNameType>(_PartyName_QNAME, PartyNameType.class, null, value);
    }

    /**
     * Create an instance of {@link Asset }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "Asset")
    public Asset createAsset(AssetType value) {
        // Asset has its own wrapper class holding its QName, so no constant is needed here.
        // Organization and Person name Asset as their substitution head, so they may appear
        // wherever Asset is expected.
        return new Asset(value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "TelephoneNumber")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createTelephoneNumber(String value) {
        // The adapter on the declaration collapses whitespace in the element text on unmarshal, as
        // it does for EmailAddress and CPE.
        return new JAXBElement<String>(_TelephoneNumber_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "EmailAddress")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createEmailAddress(String value) {
        return new JAXBElement<String>(_EmailAddress_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link System }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "System", substitutionHeadNamespace = "http://scap.nist.gov/schema/asset-identification/1.0", substitutionHeadName = "ITAsset")
    public System createSystem(SystemType value) {
        // Within this package, the simple name System means this generated class, not
        // java.lang.System. Code here must write java.lang.System to reach the JDK class.
        return new System(value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PersonNameType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:ciq:xnl:3", name = "PersonName")
    public JAXBElement<PersonNameType> createPersonName(PersonNameType value) {
        return new JAXBElement<PersonNameType>(_PersonName_QNAME, PersonNameType.class, null, value);
    }

    /**
     * Create an instance of {@link OrganisationName }
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:ciq:xnl:3", name = "OrganisationName")
    public OrganisationName createOrganisationName(OrganisationNameType value) {
        return new OrganisationName(value);
    }

    /**
     * Create an instance of {@link SummaryReport }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", name = "SummaryReport")
    public SummaryReport createSummaryReport(SummaryReportType value) {
        return new SummaryReport(value);
    }

    /**
     * Create an instance of {@link Software }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "Software", substitutionHeadNamespace = "http://scap.nist.gov/schema/asset-identification/1.0", substitutionHeadName = "ITAsset")
    public Software createSoftware(SoftwareType value) {
        return new Software(value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "BaseExtendedInformationSubstituationGroup")
    public JAXBElement<Object> createBaseExtendedInformationSubstituationGroup(Object value) {
        // The declared type is Object, so any bound value can be wrapped. The runtime class of the
        // value decides the content written. The element name is used exactly as the schema spells
        // it.
        return new JAXBElement<Object>(_BaseExtendedInformationSubstituationGroup_QNAME, Object.class, null, value);
    }

    /**
     * Create an instance of {@link Organization }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "Organization", substitutionHeadNamespace = "http://scap.nist.gov/schema/asset-identification/1.0", substitutionHeadName = "Asset")
    public Organization createOrganization(OrganizationType value) {
        return new Organization(value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "LocationRegion", substitutionHeadNamespace = "http://scap.nist.gov/schema/asset-identification/1.0", substitutionHeadName = "Location")
    @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
    public JAXBElement<String> createLocationRegion(String value) {
        // LocationRegion substitutes for Location, so it is accepted where Location is expected.
        // Its text is normalized rather than collapsed: line breaks and tabs become spaces, but
        // spacing is kept.
        return new JAXBElement<String>(_LocationRegion_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link GroupedData }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", name = "GroupedData")
    public GroupedData createGroupedData(GroupedDataType value) {
        return new GroupedData(value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "CPE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createCPE(String value) {
        return new JAXBElement<String>(_CPE_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link Subject }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", name = "Subject")
    public Subject createSubject(AssetIdentificationReferenceType value) {
        return new Subject(value);
    }

    /**
     * Create an instance of {@link Network }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "Network", substitutionHeadNamespace = "http://scap.nist.gov/schema/asset-identification/1.0", substitutionHeadName = "ITAsset")
    public Network createNetwork(NetworkType value) {
        return new Network(value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IPAddressType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "IPAddress")
    public JAXBElement<IPAddressType> createIPAddress(IPAddressType value) {
        return new JAXBElement<IPAddressType>(_IPAddress_QNAME, IPAddressType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ITAssetType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "ITAsset", substitutionHeadNamespace = "http://scap.nist.gov/schema/asset-identification/1.0", substitutionHeadName = "Asset")
    public JAXBElement<ITAssetType> createITAsset(ITAssetType value) {
        // ITAsset is both the head of the IT asset substitutions above and itself a member of the
        // Asset group. An ITAsset-typed value therefore fits both ITAsset and Asset slots.
        return new JAXBElement<ITAssetType>(_ITAsset_QNAME, ITAssetType.class, null, value);
    }

    /**
     * Create an instance of {@link Person }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "Person", substitutionHeadNamespace = "http://scap.nist.gov/schema/asset-identification/1.0", substitutionHeadName = "Asset")
    public Person createPerson(PersonType value) {
        return new Person(value);
    }

    /**
     * Create an instance of {@link Circuit }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "Circuit", substitutionHeadNamespace = "http://scap.nist.gov/schema/asset-identification/1.0", substitutionHeadName = "ITAsset")
    public Circuit createCircuit(CircuitType value) {
        return new Circuit(value);
    }

    /**
     * Create an instance of {@link DataPoint }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", name = "DataPoint")
    public DataPoint createDataPoint(DataPointType value) {
        return new DataPoint(value);
    }

    /**
     * Create an instance of {@link ComputingDevice }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "ComputingDevice", substitutionHeadNamespace = "http://scap.nist.gov/schema/asset-identification/1.0", substitutionHeadName = "ITAsset")
    public ComputingDevice createComputingDevice(ComputingDeviceType value) {
        return new ComputingDevice(value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "Website")
    public JAXBElement<String> createWebsite(String value) {
        // No adapter is declared here, unlike TelephoneNumber and EmailAddress, so Website text is
        // passed through with its whitespace unchanged.
        return new JAXBElement<String>(_Website_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-reporting-format/1.0", name = "BaseReportRequestSubstitutionGroup")
    public JAXBElement<Object> createBaseReportRequestSubstitutionGroup(Object value) {
        // The declared type is Object, as with the extended-information group. The wrapped value's
        // class decides what is written, so this accepts any value JAXB can bind.
        return new JAXBElement<Object>(_BaseReportRequestSubstitutionGroup_QNAME, Object.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", name = "Location")
    public JAXBElement<Object> createLocation(Object value) {
        return new JAXBElement<Object>(_Location_QNAME, Object.class, null, value);
    }

    /**
     * Create an instance of {@link GroupedDataType.AggregateValue }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", name = "AggregateValue", scope = GroupedDataType.class)
    public GroupedDataType.AggregateValue createGroupedDataTypeAggregateValue(AggregateValueType value) {
        // The scope limits this declaration to AggregateValue elements inside GroupedDataType. An
        // element of the same name elsewhere does not bind to this wrapper. The same holds for
        // AssetAttribute and NamedAttribute.
        return new GroupedDataType.AggregateValue(value);
    }

    /**
     * Create an instance of {@link GroupedDataType.AssetAttribute }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", name = "AssetAttribute", scope = GroupedDataType.class)
    public GroupedDataType.AssetAttribute createGroupedDataTypeAssetAttribute(AssetAttributeType value) {
        return new GroupedDataType.AssetAttribute(value);
    }

    /**
     * Create an instance of {@link GroupedDataType.NamedAttribute }
     * 
     */
    @XmlElementDecl(namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", name = "NamedAttribute", scope = GroupedDataType.class)
    public GroupedDataType.NamedAttribute createGroupedDataTypeNamedAttribute(AttributeType value) {
        return new GroupedDataType.NamedAttribute(value);
    }

}
