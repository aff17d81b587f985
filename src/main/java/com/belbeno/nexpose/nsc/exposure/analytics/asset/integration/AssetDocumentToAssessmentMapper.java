/*
 * Converts an asset document, with its synopsis, asset details, assessments and timestamp, into an
 * AssetAssessment that pairs a model Asset with a VulnerabilityAssessment. The public map method
 * drives two independent branches: mapAsset copies addresses, host type, fingerprints and nested
 * collections through small per-type helpers, and mapAssessment copies asset-level and
 * endpoint-level check results. Every collection helper returns an empty set or list for null or
 * empty input, so callers can pass results straight to the add methods. Document enums are turned
 * into model enums by name, and the assessment window is derived from the document timestamp.
 */
package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

import com.belbeno.document.asset.Address;
import com.belbeno.document.asset.AssessmentResult;
import com.belbeno.document.asset.Assessments;
import com.belbeno.document.asset.AssetDocument;
import com.belbeno.document.asset.Attribute;
import com.belbeno.document.asset.Database;
import com.belbeno.document.asset.Endpoint;
import com.belbeno.document.asset.EndpointDetails;
import com.belbeno.document.asset.File;
import com.belbeno.document.asset.Group;
import com.belbeno.document.asset.Host;
import com.belbeno.document.asset.Hostname;
import com.belbeno.document.asset.OperatingSystem;
import com.belbeno.document.asset.OsFingerprints;
import com.belbeno.document.asset.Service;
import com.belbeno.document.asset.Software;
import com.belbeno.document.asset.UniqueId;
import com.belbeno.document.asset.User;
import com.belbeno.document.asset.WebApp;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.model.asset.WebApplication;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostType;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.LinkType;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.model.asset.types.ProtocolType;
import com.belbeno.model.asset.types.UniqueID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AssetDocumentToAssessmentMapper {

	/**
	 * Fixed length assumed for every assessment, since the document only carries one timestamp,
	 * which is treated as the end time.
	 */
	private static final int DEFAULT_ASSESSMENT_DURATION_MILLIS = 60000;

	/**
	 * Builds the result in one pass and always marks it COMPLETE. Example: a timestamp of
	 * 1,000,000 gives a start of 940,000 and an end of 1,000,000. A missing timestamp falls back
	 * to the current clock, so the window ends at mapping time.
	 */
	public AssetAssessment map(AssetDocument doc) {
		// The synopsis may be absent; a null primary address lets setAddresses choose one from the
		// alternates.
		Address address = doc.getSynopsis() == null ? null : doc.getSynopsis().getPrimaryAddress();
		Asset asset = mapAsset(doc.getAsset(), address);
		VulnerabilityAssessment assessment = mapAssessment(doc.getAssessments());
		AssetAssessment assetAssessment = new AssetAssessment(asset, assessment);
		long originTimestamp = doc.getTimestamp() == null ? System.currentTimeMillis() : doc.getTimestamp().longValue();
		assetAssessment.setAssetAssessmentStartTime(originTimestamp - DEFAULT_ASSESSMENT_DURATION_MILLIS);
		assetAssessment.setAssetAssessmentEndTime(originTimestamp);
		assetAssessment.setStatus(AssetAssessmentStatus.COMPLETE);
		return assetAssessment;
	}

	/**
	 * A null document asset still yields an empty Asset rather than null, so the AssetAssessment
	 * constructor always receives an object.
	 */
	private Asset mapAsset(com.belbeno.document.asset.Asset docAsset, Address primary) {
		Asset xmdrAsset = new Asset();
		if (docAsset == null) {
			return xmdrAsset;
		}
		setAddresses(xmdrAsset, docAsset.getAlternateAddresses(), primary);
		setHostType(xmdrAsset, docAsset.getHost());
		xmdrAsset.addAttributes(mapAttributes(docAsset.getAttributes()));
		xmdrAsset.addDatabases(mapDatabases(docAsset.getDatabases()));
		xmdrAsset.addEndpoints(mapEndpoints(docAsset.getEndpoints()));
		xmdrAsset.addFiles(mapFiles(docAsset.getFiles()));
		xmdrAsset.addHostNames(mapHostNames(docAsset.getHostnames()));
		// The best fingerprint becomes the chosen OS and is also merged into the set of
		// alternatives, so the model lists it among all OS fingerprints. Equal entries collapse in
		// the HashSet.
		OsFingerprints osFingerprints = docAsset.getOsFingerprints();
		if (osFingerprints != null) {
			Set<OperatingSystem> allOSs = new HashSet<>(osFingerprints.getAlternativeFingerprints());
			if (osFingerprints.getBestFingerprint() != null) {
				setChosenOS(xmdrAsset, osFingerprints.getBestFingerprint());
				allOSs.add(osFingerprints.getBestFingerprint());
			}
			xmdrAsset.addOperatingSystems(mapOperatingSystems(allOSs));
		}
		xmdrAsset.addSoftware(mapSoftwares(docAsset.getSoftware()));
		xmdrAsset.addUsers(mapUsers(docAsset.getUsers()));
		xmdrAsset.addUniqueIDs(mapUniqueIDs(docAsset.getUniqueIds()));
		xmdrAsset.addUserGroups(mapUserGroups(docAsset.getGroups()));
		return xmdrAsset;
	}

	/**
	 * Like the other set mappers, collecting to a set merges entries the model type considers
	 * equal.
	 */
	private Set<UniqueID> mapUniqueIDs(Set<UniqueId> uniqueIds) {
		if (uniqueIds == null || uniqueIds.isEmpty()) {
			return Collections.emptySet();
		}
		return uniqueIds.stream().map(uid -> new UniqueID(uid.getSource(), uid.getId())).collect(Collectors.toSet());
	}

	private Set<UserGroup> mapUserGroups(Set<Group> groups) {
		if (groups == null || groups.isEmpty()) {
			return Collections.emptySet();
		}
		// The group id is narrowed with intValue, so the document id must be non-null.
		return groups.stream().map(g -> new UserGroup(g.getId().intValue(), g.getName(), mapAttributes(g.getAttributes())))
				.collect(Collectors.toSet());
	}

	private Set<com.belbeno.model.asset.User> mapUsers(Set<User> users) {
		if (users == null || users.isEmpty()) {
			return Collections.emptySet();
		}
		return users.stream().map(u -> new com.belbeno.model.asset.User(u.getId().intValue(), u.getName(), u.getFullName(), mapAttributes(u.getAttributes())))
				.collect(Collectors.toSet());
	}

	/**
	 * The host type is set only when host, type and certainty are all present; otherwise the asset
	 * keeps its default host type. The type is matched by enum constant name, and valueOf throws
	 * if the model enum has no constant of that name.
	 */
	private void setHostType(Asset xmdrAsset, Host host) {
		if (host == null) {
			return;
		}
		if (host.getType() == null) {
			return;
		}
		if (host.getCertainty() == null) {
			return;
		}
		xmdrAsset.setHostType(new Fingerprint<>(host.getCertainty().floatValue(), HostType.valueOf(host.getType().name()), host.getSource()));
	}

	/**
	 * Builds a plain OperatingSystem without certainty or source, unlike mapOperatingSystems,
	 * which wraps each one in a Fingerprint.
	 */
	private void setChosenOS(Asset xmdrAsset, OperatingSystem operatingSystem) {
		if (operatingSystem == null) {
			return;
		}
		xmdrAsset.setChosenOS(new com.belbeno.model.asset.OperatingSystem(operatingSystem.getVendor(), operatingSystem.getFamily(),
				operatingSystem.getProduct(), operatingSystem.getVersion(), operatingSystem.getArchitecture(), operatingSystem.getType()));
	}

	private void setAddresses(Asset xmdrAsset, Set<Address> addresses, Address primary) {
		// Without a primary address, pick the loopback address or else the lowest IP as primary
		if (primary == null && addresses != null && !addresses.isEmpty()) {
			List<Address> addressesCopy = new ArrayList<>(addresses);
			Collections.sort(addressesCopy, (o1, o2) -> {
				String ip1 = o1.getIp();
				String ip2 = o2.getIp();
				if ("127.0.0.1".equals(ip1))
					return -1;
				if ("127.0.0.1".equals(ip2))
					return 1;
				return ip1.compareTo(ip2);
			});
			primary = addressesCopy.get(0);
		}
		// IP and MAC come from the same primary address. Removing it from the incoming set keeps
		// it from being added again as an alternate below; this changes the document's own set.
		if (primary != null) {
			xmdrAsset.setIP(new IPAddress(primary.getIp()));
			xmdrAsset.setMAC(new MACAddress(primary.getMac()));
			if (addresses != null) {
				addresses.remove(primary);
			}
		}
		// Alternates are added only after the primary has been taken out; an empty remainder adds
		// nothing.
		if (addresses == null || addresses.isEmpty()) {
			return;
		}
		addresses.stream()
				.forEach(addr -> xmdrAsset.addAlternateAddress(new com.belbeno.model.asset.types.Address(new IPAddress(addr.getIp()), new MACAddress(addr.getMac()))));
	}
	
	/**
	 * Each software entry becomes a Fingerprint holding its certainty and source, so certainty
	 * must be non-null on every entry.
	 */
	private Set<Fingerprint<com.belbeno.model.asset.Software>> mapSoftwares(Set<Software> softwares) {
		if(softwares == null || softwares.isEmpty()) {
			return Collections.emptySet();
		}
		return softwares.stream().map(sw -> new Fingerprint<>(sw.getCertainty().floatValue(), new com.belbeno.model.asset.Software(sw.getVendor(), sw.getFamily(), 
				sw.getProduct(), sw.getVersion(), sw.getType()), sw.getSource())).collect(Collectors.toSet());
	}
	
	private Set<Fingerprint<com.belbeno.model.asset.OperatingSystem>> mapOperatingSystems(Set<OperatingSystem> operatingSystems) {
		if(operatingSystems == null || operatingSystems.isEmpty()) {
			return Collections.emptySet();
		}
		// Each entry carries its own certainty, including the best fingerprint merged in by
		// mapAsset.
		return operatingSystems.stream().map(os -> new Fingerprint<>(os.getCertainty().floatValue(), new com.belbeno.model.asset.OperatingSystem(os.getVendor(), os.getFamily(),
				os.getProduct(), os.getVersion(), os.getArchitecture(), os.getType()), os.getSource())).collect(Collectors.toSet());
	}

	private Set<HostName> mapHostNames(Set<Hostname> hostnames) {
		if (hostnames == null || hostnames.isEmpty()) {
			return Collections.emptySet();
		}
		return hostnames.stream().map(hn -> new HostName(hn.getSource(), hn.getName())).collect(Collectors.toSet());
	}

	private Set<com.belbeno.model.asset.File> mapFiles(Set<File> files) {
		if (files == null || files.isEmpty()) {
			return Collections.emptySet();
		}
		return files.stream().map(f -> new com.belbeno.model.asset.File(f.getName(), f.getSize().longValue())).collect(Collectors.toSet());
	}

	/**
	 * Each map entry becomes one model endpoint: the key gives port and protocol, and the details
	 * supply the service name and nested collections. These are mapped through the same helpers
	 * used at asset level.
	 */
	private Set<com.belbeno.model.asset.Endpoint> mapEndpoints(Map<Endpoint, EndpointDetails> endpoints) {
		if (endpoints == null || endpoints.isEmpty()) {
			return Collections.emptySet();
		}
		return endpoints.entrySet().stream().map(endpointSet -> {
			Endpoint key = endpointSet.getKey();
			EndpointDetails value = endpointSet.getValue();
			// A missing protocol is passed on as null instead of failing, so an endpoint can exist
			// without one.
			ProtocolType protocol = key.getProtocol() == null ? null : ProtocolType.valueOf(key.getProtocol().name());
			com.belbeno.model.asset.Endpoint xmdrEndpoint = new com.belbeno.model.asset.Endpoint(key.getPort().intValue(), protocol);
			xmdrEndpoint.setServiceName(value.getServiceName());
			xmdrEndpoint.addServices(mapServices(value.getServices()));
			xmdrEndpoint.addDatabases(mapDatabases(value.getDatabases()));
			xmdrEndpoint.addConfigurations(mapAttributes(value.getConfigurations()));
			xmdrEndpoint.addUsers(mapUsers(value.getUsers()));
			xmdrEndpoint.addUserGroups(mapUserGroups(value.getGroups()));
			xmdrEndpoint.addWebApplications(mapWebApplications(value.getWebApps()));
			return xmdrEndpoint;
		}).collect(Collectors.toSet());
	}

	private Set<WebApplication> mapWebApplications(Set<WebApp> webApps) {
		if (webApps == null || webApps.isEmpty()) {
			return Collections.emptySet();
		}
		// Every web app is expected to have a web-page set. Each page's response code is narrowed
		// to a short and its link type is matched by name.
		return webApps.stream().map(wa -> {
			Set<com.belbeno.model.asset.WebPage> webpages = wa.getWebPages().stream()
					.map(wp -> new com.belbeno.model.asset.WebPage(wp.getResponseCode().shortValue(), wp.getPath(), LinkType.valueOf(wp.getLinkType().name())))
					.collect(Collectors.toSet());
			return new WebApplication(wa.getVirtualHost(), wa.getWebRoot(), webpages);
		}).collect(Collectors.toSet());
	}

	private Set<Fingerprint<com.belbeno.model.asset.Service>> mapServices(Set<Service> services) {
		if (services == null || services.isEmpty()) {
			return Collections.emptySet();
		}

		return services.stream()
				.map(s -> new Fingerprint<>(s.getCertainty().floatValue(), new com.belbeno.model.asset.Service(s.getVendor(), s.getFamily(), s.getProduct(), s.getVersion(), s.getName()),
						s.getSource()))
				.collect(Collectors.toSet());
	}

	/**
	 * The database id is narrowed to int, so it must be non-null.
	 */
	private Set<com.belbeno.model.asset.Database> mapDatabases(Set<Database> databases) {
		if (databases == null || databases.isEmpty()) {
			return Collections.emptySet();
		}
		return databases.stream().map(db -> new com.belbeno.model.asset.Database(db.getId().intValue(), db.getName(), db.getDescription())).collect(Collectors.toSet());
	}

	private Set<com.belbeno.model.asset.types.Attribute> mapAttributes(Set<Attribute> attributes) {
		if (attributes == null || attributes.isEmpty()) {
			return Collections.emptySet();
		}
		return attributes.stream().map(at -> new com.belbeno.model.asset.types.Attribute(at.getName(), at.getValue())).collect(Collectors.toSet());
	}

	/**
	 * Returns an empty assessment for a null input. Asset-level and endpoint-level results are
	 * added separately, and each endpoint's results are keyed by its port and protocol.
	 */
	private VulnerabilityAssessment mapAssessment(Assessments docAssessment) {
		VulnerabilityAssessment xmdrAssessment = new VulnerabilityAssessment();
		if (docAssessment == null) {
			return xmdrAssessment;
		}
		if (docAssessment.getAssetVulnerabilities() != null) {
			xmdrAssessment.addAssetResults(mapAssessmentResult(docAssessment.getAssetVulnerabilities()));
		}
		if (docAssessment.getEndpointVulnerabilities() != null) {
			docAssessment.getEndpointVulnerabilities().entrySet().stream().forEach(entry -> {
				Endpoint endpoint = entry.getKey();
				// Unlike mapEndpoints, this path calls name() on the protocol directly, so every
				// endpoint key in the vulnerability map needs a protocol.
				xmdrAssessment.addEndpointResults(new EndpointNaturalID(endpoint.getPort().intValue(), ProtocolType.valueOf(endpoint.getProtocol().name())),
						mapAssessmentResult(entry.getValue()));
			});
		}
		return xmdrAssessment;
	}

	/**
	 * Keeps the document's order by collecting to a list, and keeps duplicate results. The status
	 * is matched to the model enum by constant name.
	 */
	private List<VulnerabilityCheckResult> mapAssessmentResult(List<AssessmentResult> assessmentResults) {
		if (assessmentResults == null || assessmentResults.isEmpty()) {
			return Collections.emptyList();
		}
		return assessmentResults.stream().map(r -> new VulnerabilityCheckResult(new VulnerabilityCheckID(r.getCheckId()), new VulnerabilityNaturalID(r.getAssessmentId()),
				AssessmentResultStatus.valueOf(r.getStatus().name()), r.getKey(), r.getProof())).collect(Collectors.toList());
	}
}
