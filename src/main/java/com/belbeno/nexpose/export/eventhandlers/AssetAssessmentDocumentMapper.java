/*
 * Converts an asset assessment from the asset model into the document objects of the stream
 * service. One public method builds the asset description and another builds the vulnerability and
 * credential results. Both fan out to private helpers, one per kind of data, and the endpoint
 * helpers reuse the ones for users, groups, databases and attributes. Fingerprinted items share
 * mapFingerprintData for product, family, vendor, version, certainty and source. The console UUID
 * and silo ID given at construction are the only state, and they are read only when vulnerability
 * exception keys are derived. Most collection helpers turn a null input into an empty collection.
 */
package com.belbeno.nexpose.export.eventhandlers;

import com.belbeno.document.asset.AssessmentResult;
import com.belbeno.document.asset.Assessments;
import com.belbeno.document.asset.Asset;
import com.belbeno.document.asset.CredentialAssessment;
import com.belbeno.document.asset.EndpointDetails;
import com.belbeno.document.asset.FingerprintData;
import com.belbeno.document.asset.Group;
import com.belbeno.document.asset.Host;
import com.belbeno.document.asset.Hostname;
import com.belbeno.document.asset.OsFingerprints;
import com.belbeno.document.asset.UniqueId;
import com.belbeno.document.asset.WebApp;
import com.belbeno.model.asset.Database;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.File;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.Service;
import com.belbeno.model.asset.Software;
import com.belbeno.model.asset.User;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.model.asset.WebApplication;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.credential.CredentialAuthenticationAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.exception.VulnerabilityExceptionID;
import com.belbeno.model.asset.types.Address;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostType;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.nex.nsc.vulnerability.TemporalVulnerabilityCheckResult;
import com.belbeno.nexpose.export.EventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Class to help map {@link com.belbeno.model.asset.Asset} and {@link AssetAssessment} objects to the stream service {@link Asset}
 * and {@link com.belbeno.document.asset.Assessments} POJO objects.
 */
public class AssetAssessmentDocumentMapper {

    /**
     * Console UUID, combined with the silo ID and each exception ID to derive vulnerability
     * exception keys in getVulnerabilityExceptionKeys; no other method reads it.
     */
    private final String m_consoleUUID;
    /**
     * Silo ID, the second input to those exception keys; like the console UUID it is fixed for the
     * mapper's lifetime, so one mapper serves a single silo.
     */
    private final String m_siloID;

    /**
     * Stores both identifiers without checks; they only matter once assessment results that carry
     * result modifier IDs are mapped.
     */
    public AssetAssessmentDocumentMapper(String consoleUUID, String siloID) {
        m_consoleUUID = consoleUUID;
        m_siloID = siloID;
    }

    /**
     * Builds the asset document by delegating each property to its helper. A null assessment
     * yields null, but the asset inside it is read without a null check. Vulnerability data is
     * left to mapAssessments.
     */
    public Asset mapAsset(AssetAssessment assetAssessment) {
        if (assetAssessment == null) {
            return null;
        }
        final com.belbeno.model.asset.Asset asset = assetAssessment.getAsset();
        return new Asset()
                .withAlternateAddresses(mapAlternateAddresses(asset.getAlternateAddresses()))
                .withHostnames(mapHostnames(asset.getHostNames()))
                .withHost(mapHost(asset.getHostTypeFingeprint()))
                .withOsFingerprints(mapOsFingerprints(asset.getOperatingSystems()))
                .withUniqueIds(mapUniqueIds(asset.getUniqueIDs()))
                .withAttributes(mapAttributes(asset.getAttributes()))
                .withUsers(mapUsers(asset.getUsers()))
                .withGroups(mapGroups(asset.getUserGroups()))
                .withDatabases(mapDatabases(asset.getDatabases()))
                .withFiles(mapFiles(asset.getFiles()))
                .withSoftware(mapSoftware(asset.getSoftware()))
                .withEndpoints(mapEndpoints(asset.getEndpoints()));
    }

    /**
     * Builds the assessment part: per-endpoint vulnerability results, asset-level results and
     * per-endpoint credential status. A null assessment yields null, but the vulnerability
     * assessment inside it is dereferenced directly, so it must be present.
     */
    public Assessments mapAssessments(AssetAssessment assetAssessment) {

        if (assetAssessment == null) {
            return null;
        }

        final VulnerabilityAssessment vulnAssessment = assetAssessment.getVulnerabilityAssessment();

        // The endpoint map and the asset result list both come from the same vulnerability
        // assessment; credential results come from a separate assessment that the helper allows to
        // be null.
        return new Assessments()
                .withEndpointVulnerabilities(mapEndpointVulnerabilities(vulnAssessment.getResultsByEndpoints()))
                .withAssetVulnerabilities(mapAssessmentResults(vulnAssessment.getAssetResults()))
                .withCredentialAssessments(mapCredentialAssessment(assetAssessment.getCredentialAuthenticationAssessment()));
    }

    /**
     * Converts each alternate address into IP text and MAC plain notation, keeping null for a
     * missing part. Unlike the other set helpers this one collects with toSet, so no order is
     * promised, and there is no guard for a null input set.
     */
    private Set<com.belbeno.document.asset.Address> mapAlternateAddresses(final Set<Address> alternateAddresses) {
        return alternateAddresses.stream()
                .map(
                        alt -> new com.belbeno.document.asset.Address()
                                .withIp(alt.getIP() == null ? null : alt.getIP().toString())
                                .withMac(alt.getMAC() == null ? null : alt.getMAC().plainNotation()))
                .collect(Collectors.toSet());
    }

    /**
     * Copies each host name with its source in the input set's iteration order; there is no null
     * guard here, so the input set must exist.
     */
    private Set<Hostname> mapHostnames(final Set<HostName> hostNames) {
        return hostNames.stream()
                        .map(
                                hn -> new Hostname()
                                        .withName(hn.getName())
                                        .withSource(hn.getSource()))
                        .collect(Collectors.toCollection(LinkedHashSet::new));

    }

    /**
     * Returns null when the asset has no host type fingerprint. The type is carried across by enum
     * constant name, so the document enum must accept each model constant name. Certainty is
     * widened to double.
     */
    private Host mapHost(final Fingerprint<HostType> hostType) {
        if(hostType == null) {
            return null;
        }

        return new Host()
                .withType(hostType.getData() != null ? Host.Type.fromValue(hostType.getData().name()) : null)
                .withSource(hostType.getSource())
                .withCertainty((double) hostType.getCertainty());
    }

    /**
     * Picks the fingerprint with the highest certainty as the best one. Fingerprints without data
     * never compete and map to empty objects. The collect is the terminal operation that drives
     * the stream, and every mapped fingerprint, the best one included, becomes an alternative.
     */
    private OsFingerprints mapOsFingerprints(final Set<Fingerprint<OperatingSystem>> operatingSystems) {
        // The result object is created before the stream so the mapping lambda can read and update
        // its best fingerprint while the alternatives are being collected.
        final OsFingerprints osFingerprints = new OsFingerprints();
        osFingerprints.setAlternativeFingerprints(operatingSystems.stream()
                .map(
                        os -> {
                            if (os.getData() != null) {
                                // The OS-specific attributes, architecture, description and type
                                // are set first; mapFingerprintData then fills product, family,
                                // vendor, version, certainty and source on the same object.
                                final com.belbeno.document.asset.OperatingSystem newOs = (com.belbeno.document.asset.OperatingSystem) mapFingerprintData(os, new com.belbeno.document.asset.OperatingSystem()
                                        .withAttributes(mapAttributes(os.getData().getAttributes()))
                                        .withArchitecture(os.getData().getArchitecture())
                                        .withDescription(os.getData().getDescription())
                                        .withType(os.getData().getType()));
                                // The null check lets the first fingerprint with data become best.
                                // The strict greater-than keeps the first of equal certainties:
                                // for certainties 0.7, 0.9, 0.9 in iteration order, the first 0.9
                                // stays best.
                                com.belbeno.document.asset.OperatingSystem best = osFingerprints.getBestFingerprint();
                                if (best == null || Double.compare(newOs.getCertainty(), best.getCertainty()) > 0) {
                                    osFingerprints.setBestFingerprint(newOs);
                                }
                                return newOs;
                            } else {
                                // A fingerprint without data contributes an empty object with no
                                // certainty or source copied.
                                return new com.belbeno.document.asset.OperatingSystem();
                            }
                        })
                .collect(Collectors.toCollection(LinkedHashSet::new)));
        return osFingerprints;
    }

    /**
     * Used for asset, OS, user, group, file, software and endpoint configuration attributes; a
     * null input gives an empty set, so callers need no guard.
     */
    private Set<com.belbeno.document.asset.Attribute> mapAttributes(final Set<Attribute> attributes) {
        if (attributes == null) {
            return new LinkedHashSet<>();
        }
        return attributes.stream()
                .map(a -> new com.belbeno.document.asset.Attribute()
                        .withName(a.getName())
                        .withValue(a.getValue()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Maps each unique ID's value and source in input order; a null input gives an empty set.
     */
    private Set<UniqueId> mapUniqueIds(final Set<UniqueID> uniqueIDs) {
        if (uniqueIDs == null) {
            return new LinkedHashSet<>();
        }
        return uniqueIDs.stream()
                .map(u -> new UniqueId()
                            .withId(u.getValue())
                            .withSource(u.getSource()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The user ID is widened to long for the document, and user attributes go through
     * mapAttributes. Also called once per endpoint by mapEndpoints.
     */
    private Set<com.belbeno.document.asset.User> mapUsers(final Set<User> users) {
        if (users == null) {
            return new LinkedHashSet<>();
        }
        return users.stream()
                .map(
                        user -> new com.belbeno.document.asset.User()
                                    .withId((long) user.getUserID())
                                    .withName(user.getName())
                                    .withFullName(user.getFullName())
                                    .withAttributes(mapAttributes(user.getAttributes())))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Same shape as mapUsers but for user groups, with the group ID widened to long.
     */
    private Set<Group> mapGroups(final Set<UserGroup> userGroups) {
        if (userGroups == null) {
            return new LinkedHashSet<>();
        }

        return userGroups.stream()
                    .map(
                            userGroup -> new Group()
                                            .withId((long) userGroup.getUserGroupID())
                                            .withName(userGroup.getName())
                                            .withAttributes(mapAttributes(userGroup.getAttributes())))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Copies database ID (widened to long), name and description; no attributes are carried for
     * databases.
     */
    private Set<com.belbeno.document.asset.Database> mapDatabases(final Set<Database> databases) {
        if (databases == null) {
            return new LinkedHashSet<>();
        }
        return databases.stream()
                        .map(
                                database -> new com.belbeno.document.asset.Database()
                                        .withId((long) database.getID())
                                        .withName(database.getName())
                                        .withDescription(database.getDescription()))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Copies each file's name, directory flag, size and attributes; a null input gives an empty
     * set.
     */
    private Set<com.belbeno.document.asset.File> mapFiles(final Set<File> files) {
        if (files == null) {
            return new LinkedHashSet<>();
        }
        return files.stream()
                        .map(
                                file -> new com.belbeno.document.asset.File()
                                        .withName(file.getName())
                                        .withDirectory(file.isDirectory())
                                        .withSize(file.getSize())
                                        .withAttributes(mapAttributes(file.getAttributes())))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Shared fingerprint fields are copied first through mapFingerprintData, which always sets
     * certainty and source. The software-specific attributes, description and type are added only
     * when the fingerprint has data.
     */
    private Set<com.belbeno.document.asset.Software> mapSoftware(final Set<Fingerprint<Software>> software) {
        if (software == null)
        {
            return new LinkedHashSet<>();
        }
        return software.stream()
                        .map(
                                fingerprint -> {
                                    final com.belbeno.document.asset.Software swSwfData = (com.belbeno.document.asset.Software) mapFingerprintData(fingerprint, new com.belbeno.document.asset.Software());
                                    if (fingerprint.getData() != null) {
                                        swSwfData
                                                .withAttributes(mapAttributes(fingerprint.getData().getAttributes()))
                                                .withDescription(fingerprint.getData().getDescription())
                                                .withType(fingerprint.getData().getType());
                                    }
                                    return swSwfData;
                                })
                        .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Builds one map entry per endpoint. The key is the port and protocol document; the value
     * carries service name, configurations, users, groups, databases, services and web apps.
     * Collectors.toMap gives no ordering guarantee and throws IllegalStateException if two
     * endpoints map to equal keys.
     */
    private Map<com.belbeno.document.asset.Endpoint, EndpointDetails> mapEndpoints(final Set<Endpoint> endpoints) {

        if (endpoints == null) {
            return new LinkedHashMap<>();
        }
        return endpoints.stream()
                .map(
                        endpoint -> ImmutablePair.of(
                                // map the endpoint first..
                                mapEndpoint(endpoint.getID()),
                                // ..and then fill up the remaining properties of endpoint
                                new EndpointDetails()
                                        .withServiceName(endpoint.getServiceName())
                                        .withConfigurations(mapAttributes(endpoint.getConfigurations()))
                                        .withUsers(mapUsers(endpoint.getUsers()))
                                        .withGroups(mapGroups(endpoint.getUserGroups()))
                                        .withDatabases(mapDatabases(endpoint.getDatabases()))
                                        .withServices(mapServices(endpoint.getServices()))
                                        .withWebApps(mapWebApps(endpoint.getWebApplications()))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Port is widened to long; the protocol is carried by enum constant name and stays null when
     * absent. Endpoints, endpoint vulnerabilities and credential assessments all build their
     * endpoint documents through this method.
     */
    private com.belbeno.document.asset.Endpoint mapEndpoint(final EndpointNaturalID endpointNaturalID) {
        return new com.belbeno.document.asset.Endpoint()
                        .withPort((long) endpointNaturalID.getPort())
                        .withProtocol(
                                endpointNaturalID.getProtocol() != null
                                        ? com.belbeno.document.asset.Endpoint.Protocol.fromValue(endpointNaturalID
                                        .getProtocol().name())
                                        : null);
    }

    /**
     * Iterates the sorted set in its sort order, which the LinkedHashSet keeps. Beyond the shared
     * fingerprint fields, only the service name is added, and only when data exists.
     */
    private Set<com.belbeno.document.asset.Service> mapServices(final SortedSet<Fingerprint<Service>> services) {
        if (services == null) {
            return new LinkedHashSet<>();
        }
        return services.stream()
                        .map(
                                service -> {
                                    final com.belbeno.document.asset.Service mappedService = (com.belbeno.document.asset.Service) mapFingerprintData(service, new com.belbeno.document.asset.Service());
                                    if (service.getData() != null) {
                                        mappedService.setName(service.getData().getName());
                                    }
                                    return mappedService;
                                })
                        .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Maps web root and virtual host, then adds pages only when the page collection is not null;
     * otherwise the pages property keeps whatever a new WebApp holds.
     */
    private Set<WebApp> mapWebApps(final Set<WebApplication> webApplications) {
        if (webApplications == null) {
            return new LinkedHashSet<>();
        }
        return webApplications.stream()
                        .map(
                                webApplication -> {
                                    final WebApp webApp = new WebApp()
                                            .withWebRoot(webApplication.getWebRoot())
                                            .withVirtualHost(webApplication.getVirtualHost());
                                    // Each page's link type is converted with Enum.valueOf on the
                                    // model constant name, which throws IllegalArgumentException
                                    // when the document enum lacks that name. The response code is
                                    // widened to long.
                                    if (webApplication.getWebPages() != null) {
                                        webApp.withWebPages(webApplication.getWebPages().stream()
                                                                    .map(
                                                                            page ->
                                                                                    new com.belbeno.document.asset.WebPage()
                                                                                            .withResponseCode((long) page.getResponseCode())
                                                                                            .withPath(page.getPath())
                                                                                            .withLinkType(
                                                                                                    com.belbeno.document.asset.WebPage.LinkType.valueOf(page.getLinkType().name())))
                                                                    .collect(Collectors.toCollection(LinkedHashSet::new)));
                                    }
                                    return webApp;
                                })
                        .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Copies the fields every fingerprint shares into the given target and returns that same
     * target for chaining. Product, family, vendor and version come from data only when it exists.
     * Certainty (widened to double) and source are always set, so a fingerprint without data still
     * records them.
     */
    private <F extends Fingerprint<D>, D extends com.belbeno.model.asset.types.FingerprintData, R extends FingerprintData>
    R mapFingerprintData(final F source, final R target) {
        if (source.getData() != null) {
            target.setProduct(source.getData().getProduct());
            target.setFamily(source.getData().getFamily());
            target.setVendor(source.getData().getVendor());
            target.setVersion(source.getData().getVersion());
        }
        target.setCertainty((double) source.getCertainty());
        target.setSource(source.getSource());
        return target;
    }

    /**
     * Turns the per-endpoint result map into document endpoint keys with mapped result lists.
     * Entries keyed by EndpointNaturalID.NO_ENDPOINT are dropped before mapping, so that sentinel
     * never becomes a document endpoint. As with mapEndpoints, toMap gives an unordered map and
     * rejects equal keys.
     */
    private Map<com.belbeno.document.asset.Endpoint, List<AssessmentResult>> mapEndpointVulnerabilities(final Map<EndpointNaturalID, Collection<VulnerabilityCheckResult>> endpointVulnerabilities) {

        if (endpointVulnerabilities == null) {
            return new LinkedHashMap<>();
        }
        return endpointVulnerabilities.entrySet().stream()
                                .filter(
                                        e -> !e.getKey().equals(EndpointNaturalID.NO_ENDPOINT))
                                .map(
                                        entry -> ImmutablePair.of(
                                                mapEndpoint(entry.getKey()), // map the endpoint first..
                                                mapAssessmentResults((entry.getValue())))) // ..then add the values for that endpoint
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Maps each check result into a list, keeping duplicates and input order. The first-found
     * timestamp is in epoch seconds: a temporal result uses its recorded first-found time, while
     * any other result uses the current clock. For example, 1234567 ms becomes 1234 s after
     * integer division, so non-temporal results report the mapping time.
     */
    private List<AssessmentResult> mapAssessmentResults(final Collection<VulnerabilityCheckResult> vulnerabilities) {
        if (vulnerabilities == null) {
            return new ArrayList<>();
        }

        return vulnerabilities.stream()
                        .map(
                                vuln -> new AssessmentResult()
                                        .withAssessmentId(vuln.getAssessmentID() != null ? vuln.getAssessmentID().getID() : null)
                                        .withCheckId(vuln.getCheckID() != null ? vuln.getCheckID().getID() : null)
                                        .withKey(vuln.getKey())
                                        .withProof(vuln.getProof())
                                        .withStatus(vuln.getStatus() != null ? AssessmentResult.Status.fromValue(vuln.getStatus().name()) : null)
                                        .withFirstFoundTimestamp((vuln instanceof TemporalVulnerabilityCheckResult)?
                                                ((TemporalVulnerabilityCheckResult)vuln).getFirstFoundTime().getEpochSecond() :
                                                System.currentTimeMillis() / 1000)
                                        .withVulnerabilityExceptionKeys(getVulnerabilityExceptionKeys(vuln)))
                        .collect(Collectors.toCollection(ArrayList::new));


    }

    /**
     * Compute the exception keys corresponding to a vulnerability's associated exceptions.
     * A null list of modifiers returns an empty set.
     */
    private Set<String> getVulnerabilityExceptionKeys(final VulnerabilityCheckResult vuln) {
        // A HashSet drops repeated keys and gives the keys no order.
        final Set<String> vulnerabilityExceptionKeys = new HashSet<>();

        if (vuln.getResultModifierIDs() != null) {
            for (VulnerabilityExceptionID vulnExceptionId : vuln.getResultModifierIDs()) {
                // Each exception ID becomes a key generated for the vulnerability exception event
                // type from the console UUID, the silo ID and that exception ID.
                final String uuid = EventType.VULNERABILITY_EXCEPTION.generateUUID(m_consoleUUID, m_siloID, vulnExceptionId.getID());
                vulnerabilityExceptionKeys.add(uuid);
            }
        }
        return vulnerabilityExceptionKeys;
    }

    /**
     * Builds one credential assessment per endpoint in the assessment, with the status carried by
     * enum constant name. A null assessment gives an empty set, but the endpoint set it returns is
     * iterated without a null guard.
     */
    private Set<CredentialAssessment> mapCredentialAssessment(final CredentialAuthenticationAssessment credentialAuthenticationAssessment) {
        if (credentialAuthenticationAssessment == null) {
            return new LinkedHashSet<>();
        }

        final Set<com.belbeno.model.asset.types.EndpointNaturalID> endpoints = credentialAuthenticationAssessment.getEndpointNaturalIDs();
        final Set<CredentialAssessment> credentialAssessments = new LinkedHashSet<>();
        for (com.belbeno.model.asset.types.EndpointNaturalID endpointNaturalID : endpoints) {
            credentialAssessments.add(
                    new CredentialAssessment()
                            .withEndpoint(mapEndpoint(endpointNaturalID))
                            .withStatus(CredentialAssessment.Status
                                                .fromValue(credentialAuthenticationAssessment
                                                                   .getCredentialAuthenticationStatus(endpointNaturalID)
                                                                   .name())));
        }
        return credentialAssessments;
    }

}
