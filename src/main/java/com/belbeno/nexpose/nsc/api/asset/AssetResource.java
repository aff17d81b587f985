/*
 * Maps an asset between the JSON API and the asset model in both directions. For output, the
 * getters read the wrapped IdentifiableAsset (m_object). Bulky children such as software, files,
 * users, databases, services and tags are rendered as links to AssetResourceController endpoints
 * rather than embedded. For input, the setters store raw request values in separate fields,
 * validation() checks them, and internalAssemble turns them into an Asset or IdentifiableAsset.
 * The Jackson-injected OperatingSystemMatcher is shared by validation and assembly to resolve an
 * OS description or CPE string into an OperatingSystem.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.net.InetAddresses;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostType;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.IdentifiableAsset;
import com.belbeno.nex.nsc.asset.cpe.dictionary.CPEPart;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEWellFormedName;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.util.InstantParser;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.hateoas.resource.IIdentifiableAssembler;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.hateoas.Link;

/**
 * The Asset resource. This class is used as both serialisation target and
 * validation.
 *
 */
@JsonTypeName("Asset")
public class AssetResource extends APIIdentifiableResource<IdentifiableAsset, AssetID> implements IAssembler<Asset>, IIdentifiableAssembler<IdentifiableAsset, AssetID>, IValidatable<AssetResource> {
	/**
	 * These fields hold request input only. They are read by validation() and internalAssemble,
	 * and the getters ignore them, except m_date and m_source, which getDate and getSource also
	 * return.
	 */
	private String m_ip;
	private String m_mac;
	/**
	 * Counts as an address in the oneOf check of validation(). When assembled, it is added through
	 * addHostName, not stored in a separate primary-name slot.
	 */
	private HostNameResource m_hostName;
	private String m_hostType;
	private Collection<AddressResource> m_alternateAddresses;
	private Collection<HostNameResource> m_alternateHostNames;
	private Collection<UniqueIDResource> m_uniqueIDs;
	/**
	 * This field, m_cpe and m_operatingSystemFingerprint are three ways of stating the OS.
	 * internalAssemble tries them in the order fingerprint, description, CPE.
	 */
	private String m_operatingSystem;
	private String m_cpe;
	private OperatingSystemResource m_operatingSystemFingerprint;
	private Collection<SoftwareResource> m_software;
	private Collection<FileResource> m_files;
	private Collection<UserAccountResource> m_users;
	private Collection<UserGroupResource> m_userGroups;
	private Collection<DatabaseResource> m_databases;
	private Collection<AttributeResource> m_attributes;
	private Collection<EndpointResource> m_endpoints;
	private String m_date;
	private String m_source;

	/**
	 * Filled by Jackson from its injectable values when a request body is deserialised. Both
	 * validation() and internalAssemble call it whenever an os or cpe string is supplied.
	 */
	@JacksonInject
	private OperatingSystemMatcher m_operatingSystemMatcher;

	public AssetResource() {
		super();
	}

	/**
	 * Output constructor. The link builders passed here are what linkThat uses in the link-valued
	 * getters below.
	 */
	public AssetResource(IdentifiableAsset asset, ISelfLinkBuilder<IdentifiableAsset> selfLinkBuilder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
		super(asset, selfLinkBuilder, linkBuilderFactory);
	}

	@Override
	@JsonProperty("id")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	@ReadOnly
	public AssetID getID() {
		return m_object.getID();
	}

	@JsonProperty("ip")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public IPAddress getIP() {
		return m_object.getIP();
	}

	public AssetResource setIP(String ip) {
		m_ip = ip;
		return this;
	}

	@JsonProperty("mac")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getMAC() {
		// The MAC is rendered as its string form, or null when the asset has none.
		final MACAddress mac = m_object.getMAC();
		return mac == null ? null : mac.toString();
	}

	public AssetResource setMAC(String mac) {
		m_mac = mac;
		return this;
	}

	@JsonProperty("hostName")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getHostName() {
		final HostName hostName = m_object.getHostName();
		return hostName == null ? null : hostName.getName();
	}

	public AssetResource setHostName(HostNameResource hostName) {
		m_hostName = hostName;
		return this;
	}

	@JsonProperty("hostType")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getHostType() {
		final HostType hostType = m_object.getHostType();
		return hostType == null ? null : hostType.name();
	}

	public AssetResource setHostType(String hostType) {
		m_hostType = hostType;
		return this;
	}

	@JsonProperty("alternateAddresses")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Collection<AddressResource> getAlternateAddresses() {
		return m_object.getAlternateAddresses().stream().map(AddressResource::new).collect(Collectors.toList());
	}

	public AssetResource setAlternateAddresses(Collection<AddressResource> addresses) {
		m_alternateAddresses = addresses;
		return this;
	}

	@JsonProperty("alternateHostNames")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public List<HostNameResource> getHostNames() {
		// Sorting by name keeps the output order stable whatever order the model returns the host
		// names in.
		return m_object.getHostNames().stream().map(HostNameResource::new).sorted(Comparator.comparing(HostNameResource::getName)).collect(Collectors.toList());
	}

	public AssetResource setHostNames(Collection<HostNameResource> hostNames) {
		m_alternateHostNames = hostNames;
		return this;
	}

	@JsonProperty("ids")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Collection<UniqueIDResource> getUniqueIDs() {
		// A null set in the model stays null instead of becoming an empty collection. The results
		// are collected into a Set, so resources that UniqueIDResource's equals treats as equal
		// collapse into one.
		return Optional.ofNullable(m_object.getUniqueIDs())
				.map(uniqueIDs -> uniqueIDs.stream().map(UniqueIDResource::new).collect(Collectors.toSet()))
				.orElse(null);
	}

	public AssetResource setUniqueIDs(Collection<UniqueIDResource> ids) {
		m_uniqueIDs = ids;
		return this;
	}

	@JsonProperty("os")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getOperatingSystem() {
		// Only the description of the model's OS is shown here. The full OS appears under
		// osFingerprint.
		return m_object.getOperatingSystem() == null ? null : m_object.getOperatingSystem().getDescription();
	}

	public AssetResource setOperatingSystem(String os) {
		m_operatingSystem = os;
		return this;
	}

	@JsonProperty("osFingerprint")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public OperatingSystemResource getOperatingSystemFingerprint() {
		return m_object.getOperatingSystem() == null ? null : new OperatingSystemResource(m_object.getOperatingSystem());
	}

	public AssetResource setOperatingSystemFingerprint(OperatingSystemResource osFingerprint) {
		m_operatingSystemFingerprint = osFingerprint;
		return this;
	}

	public AssetResource setCPE(String cpe) {
		m_cpe = cpe;
		return this;
	}

	@JsonProperty("software")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getSoftware() {
		// Links to the controller's software endpoint for this asset's ID instead of embedding the
		// list. The collection given to setSoftware is used only when assembling input.
		return linkThat(invokes(AssetResourceController.class).getAssetSoftware(m_object.getID())).withRel("Asset Software");
	}

	public AssetResource setSoftware(Collection<SoftwareResource> software) {
		m_software = software;
		return this;
	}

	@JsonProperty("files")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getFiles() {
		return linkThat(invokes(AssetResourceController.class).getAssetFiles(m_object.getID())).withRel("Asset Files");
	}

	public AssetResource setFiles(Collection<FileResource> files) {
		m_files = files;
		return this;
	}

	@JsonProperty("users")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getUsers() {
		return linkThat(invokes(AssetResourceController.class).getAssetUsers(m_object.getID())).withRel("Asset Users");
	}

	public AssetResource setUsers(Collection<UserAccountResource> users) {
		m_users = users;
		return this;
	}

	@JsonProperty("userGroups")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getUserGroups() {
		return linkThat(invokes(AssetResourceController.class).getAssetUserGroups(m_object.getID())).withRel("Asset User Groups");
	}

	public AssetResource setUserGroups(Collection<UserGroupResource> groups) {
		m_userGroups = groups;
		return this;
	}

	@JsonProperty("databases")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getDatabases() {
		return linkThat(invokes(AssetResourceController.class).getAssetDatabases(m_object.getID())).withRel("Asset Databases");
	}

	public AssetResource setDatabases(Collection<DatabaseResource> databases) {
		m_databases = databases;
		return this;
	}

	/**
	 * This class has no getter for attributes, so they are accepted on input but never rendered.
	 */
	@JsonProperty("attributes")
	@Supported(from = APIVersion.EXPERIMENTAL)
	public AssetResource setAttributes(Collection<AttributeResource> attributes) {
		m_attributes = attributes;
		return this;
	}

	/**
	 * The JSON name services maps onto the endpoint collection.
	 */
	@JsonProperty("services")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getEndpoints() {
		return linkThat(invokes(AssetResourceController.class).getAssetServices(m_object.getID())).withRel("Asset Services");
	}

	public AssetResource setEndpoints(Collection<EndpointResource> endpoints) {
		m_endpoints = endpoints;
		return this;
	}

	@JsonProperty("date")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Instant getDate() {
		// With no date supplied, each call returns the current time, so two serialisations of the
		// same resource can show different dates.
		if (m_date == null) {
			return Instant.now();
		}
		// Parses on every call. validation() checks m_date with the same parser, so a date that
		// passed validation parses here too.
		return InstantParser.parse(m_date);
	}

	public AssetResource setDate(String date) {
		m_date = date;
		return this;
	}

	@JsonProperty("source")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getSource() {
		return m_source;
	}

	public AssetResource setSource(String source) {
		m_source = source;
		return this;
	}

	@JsonProperty("cpe")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getCPE() {
		// Only an IdentifiableOperatingSystem carries a CPE. Any other OS type, a missing OS, or a
		// null CPE yields null.
		if (m_object.getOperatingSystem() instanceof IdentifiableOperatingSystem) {
			IdentifiableOperatingSystem operatingSystem = (IdentifiableOperatingSystem) m_object.getOperatingSystem();
			if (operatingSystem.getCPE() != null) {
				return operatingSystem.getCPE().toString();
			}
		}
		return null;
	}

	@JsonProperty("tags")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getTags() {
		// Tags are output-only here, since this class has no setter for them.
		return linkThat(invokes(AssetResourceController.class).getAssetTags(m_object.getID(), null)).withRel("Asset Tags");
	}

	@Override
	public Asset assemble() {
		// Builds an Asset without an ID, while assemble(AssetID) builds an IdentifiableAsset with
		// one. Both share internalAssemble. Unlike AddressResource.assemble, neither method runs
		// validation() itself.
		return internalAssemble(new Asset());
	}

	@Override
	public IdentifiableAsset assemble(AssetID id) {
		return internalAssemble(new IdentifiableAsset(id));
	}

	/**
	 * An asset needs an ip or a host name: a resource with only a mac fails with
	 * asset.address.missing. hostType must parse through HostTypeResource.fromString. cpe is
	 * checked only when neither os nor osFingerprint is given, and its well-formed name must have
	 * the operating-system part. os is checked only without a fingerprint, by asking the matcher
	 * to accept it. date must parse with InstantParser. Each child resource is then validated with
	 * its own rules.
	 */
	public Validation<AssetResource> validation() {
		return
				new Validation<>(this)
						.property("ip").value(m_ip).optional()
							.verify(InetAddresses::isInetAddress).withMessage("asset.ip.invalid")
						.property("mac").value(m_mac).optional()
							.verify(MACAddress::new).withMessage("asset.mac.invalid")
						.oneOf(m_ip, m_hostName).isDefined().withMessage("asset.address.missing")
						.property("hostType").value(m_hostType).optional()
								.isEnum(HostTypeResource.class, HostTypeResource::fromString).withMessage("asset.host.type.invalid")
						.property("cpe").when(m_operatingSystem == null && m_operatingSystemFingerprint == null).then(m_cpe).optional()
								.verify(s -> CPEPart.fromString((new CPEWellFormedName(s)).getPart()) == CPEPart.OPERATING_SYSTEM ).withMessage("asset.os.cpe.invalid")
						.property("os").when(m_operatingSystemFingerprint == null).then(m_operatingSystem).optional()
								.verify(m_operatingSystemMatcher::match).withMessage("asset.os.invalid")
						.property("date").value(m_date).optional()
								.verify(InstantParser::parse).withMessage("asset.date.invalid")

						// Validate children
						.allValid(m_hostName)
						.allValid(m_alternateAddresses)
						.allValid(m_alternateHostNames)
						.allValid(m_uniqueIDs)
						.allValid(m_software)
						.allValid(m_files)
						.allValid(m_users)
						.allValid(m_userGroups)
						.allValid(m_databases)
						.allValid(m_attributes)
						.allValid(m_endpoints)
			;
	}

	/**
	 * Copies each scalar onto the asset only when it is present, so absent input leaves the
	 * asset's own defaults. The OS is resolved by the first source that yields a non-null result.
	 * For example, with a null fingerprint, an os string the matcher cannot match, and a cpe
	 * string, the CPE match decides the OS.
	 */
	private <A extends Asset> A internalAssemble(A asset) {
		Optional.ofNullable(m_ip).map(IPAddress::new).ifPresent(asset::setIP);
		Optional.ofNullable(m_mac).map(MACAddress::new).ifPresent(asset::setMAC);
		Optional.ofNullable(m_hostName).map(HostNameResource::assemble).ifPresent(asset::addHostName);
		// The user-supplied host type is recorded as a fingerprint with full confidence, 1f.
		Optional.ofNullable(m_hostType).map(t -> new Fingerprint<>(1f, HostTypeResource.fromString(t).getHostType())).ifPresent(asset::setHostType);

		OperatingSystem os = null;

		// The fingerprint's own assembly wins. The description and CPE are only fallbacks when it
		// is absent or assembles to null.
		if (m_operatingSystemFingerprint != null)
			os = m_operatingSystemFingerprint.assemble();

		if (os == null && m_operatingSystem != null) {
			os = m_operatingSystemMatcher.match(m_operatingSystem);
		}
		if (os == null && m_cpe != null) {
			os = m_operatingSystemMatcher.match(new CPEWellFormedName(m_cpe));
		}

		// The resolved OS is both set as the chosen OS and added as a fingerprint with confidence
		// 1f and source asset-import. If no OS was resolved, neither step happens.
		Optional.ofNullable(os).ifPresent(asset::setChosenOS);

		Optional.ofNullable(os)
				.map(o -> new Fingerprint<>(1f, o, "asset-import"))
				.ifPresent(asset::addOperatingSystem);

		// Each child collection is turned into model objects through its resources' assemble via
		// IAssembler.extract and then added to the asset.
		asset.addAlternateAddresses(IAssembler.extract(m_alternateAddresses));
		asset.addHostNames(IAssembler.extract(m_alternateHostNames));
		asset.addUniqueIDs(IAssembler.extract(m_uniqueIDs));
		asset.addSoftware(IAssembler.extract(m_software));
		asset.addFiles(IAssembler.extract(m_files));
		asset.addUsers(IAssembler.extract(m_users));
		asset.addUserGroups(IAssembler.extract(m_userGroups));
		asset.addDatabases(IAssembler.extract(m_databases));
		asset.addAttributes(IAssembler.extract(m_attributes));
		asset.addEndpoints(IAssembler.extract(m_endpoints));

		return asset;

	}


}
