/*
 * Converts an externally submitted asset description into an AssetAssessment that holds an Asset
 * and its VulnerabilityAssessment, recording every input problem in the shared Spring Errors
 * object instead of throwing. toAssetAssessment first sets the IP and the primary host names, and
 * returns null if neither exists. It then fills the remaining asset metadata, turns asset-level
 * and per-service vulnerability checks into results, and finally stamps the end time and a
 * COMPLETE status. Most invalid fields are rejected one by one and skipped, so a non-null result
 * can still arrive with errors the caller has to inspect.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.InetAddresses;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.File;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.Software;
import com.belbeno.model.asset.User;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostType;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.model.asset.types.ProtocolType;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEWellFormedName;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEWellFormedNameException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AttributeResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ExternalAssetResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.FileResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ServiceResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.UniqueIDResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.UserGroupResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.UserResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.VulnerabilityCheckResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.validation.Errors;

/**
 * Static assembler to convert ExternalAssetResource objects into AssetAssessment objects.
 */
public final class AssetAssessmentAssembler
{
    /**
     * Certainty given to every host type, operating system and software fingerprint built here,
     * since submitted values are taken as stated.
     */
    private static final float DEFAULT_CERTAINTY = 1;

    /**
     * Maps alternative vulnerability status names from the input to enums.
     */
    static final Map<String, AssessmentResultStatus> STATUS_MAP = ImmutableMap.<String, AssessmentResultStatus>builder()
            .put("vulnerable-exploited", AssessmentResultStatus.VULNERABLE_EXPL)
            .put("vulnerable-version", AssessmentResultStatus.VULNERABLE_VERS)
            .put("potential", AssessmentResultStatus.VULNERABLE_POTENTIAL)
            .build();

    /**
     * Returns null only when no usable IP or host name was supplied; every other invalid field is
     * recorded in errors and left out, so callers must check errors as well as the return value.
     */
    public static AssetAssessment toAssetAssessment(final ExternalAssetResource resource, final Errors errors)
    {
        final Asset asset = new Asset();

        // These three run before the check below because it depends on them; aliases are added
        // later in addMetadata and do not count toward the IP-or-host-name requirement, so an
        // asset identified only by an alias is rejected.
        addIP(asset, resource.getIp(), errors);
        addNetBIOS(asset, resource.getNetBIOS(), errors);
        addFQDN(asset, resource.getFQDN());
        // An IP that failed to parse leaves getIP null, so an invalid IP with no NetBIOS or DNS
        // name ends here with both the invalid_ip and the requires_ip_or_host_name errors.
        if (asset.getIP() == null && asset.getHostNames().isEmpty())
        {
            errors.reject("external_asset.errorcode.requires_ip_or_host_name");
            return null;
        }

        addMetadata(asset, resource, errors);

        // Asset-level check results go in without any endpoint; results for each service are
        // attached to its endpoint later in addServices.
        VulnerabilityAssessment vulnAssessment = new VulnerabilityAssessment();
        List<VulnerabilityCheckResult> vulnerabilityCheckResults = toVulnCheckResults(resource.getVulnChecks(), errors);
        vulnAssessment.addAssetResults(vulnerabilityCheckResults);

        addServices(asset, vulnAssessment, resource.getServices(), errors);

        final AssetAssessment assessment = new AssetAssessment(asset, vulnAssessment);
        // The end time is set after construction because it belongs to the assessment, not to the
        // asset.
        addScanDate(assessment, resource.getScanDate(), errors);
        assessment.setStatus(AssetAssessmentStatus.COMPLETE);
        return assessment;
    }

    /**
     * Each helper writes into the same asset and reports to the same errors object; none of them
     * aborts, so one bad field does not stop the others from being applied.
     */
    private static void addMetadata(final Asset asset, final ExternalAssetResource resource, final Errors errors)
    {
        addMAC(asset, resource.getMac(), errors);
        addAliases(asset, resource.getAliases());
        addHostType(asset, resource.getHostType(), errors);
        addOperatingSystem(asset, resource.getOs(), errors);
        addSoftware(asset, resource.getSoftware(), errors);
        addUsers(asset, resource.getUsers());
        addGroups(asset, resource.getGroups());
        addFiles(asset, resource.getFiles());
        addAttributes(asset, resource.getAttributes());
        addUniqueIDs(asset, resource.getUniqueIDs());
    }

    /**
     * A null or empty IP is ignored without error; only a string that the IPAddress constructor
     * rejects with IllegalArgumentException is reported, against the "ip" field.
     */
    private static void addIP(final Asset asset, final String ip, final Errors errors)
    {
        if (!Strings.isNullOrEmpty(ip))
        {
            try
            {
                asset.setIP(new IPAddress(ip));
            }
            catch (IllegalArgumentException e)
            {
                errors.rejectValue("ip", "external_asset.errorcode.invalid_ip");
            }

        }
    }

    private static void addNetBIOS(final Asset asset, final String netBIOS, final Errors errors)
    {
        if (!Strings.isNullOrEmpty(netBIOS))
        {
            // A 16-character name is accepted and a 17-character one is rejected; an accepted name
            // is stored as a host name tagged NETBIOS.
            if (netBIOS.length() > 16)
            {
                errors.rejectValue("netBIOS", "external_asset.errorcode.invalid_net_bios");
            }
            else
            {
                asset.addHostName(new HostName("NETBIOS", netBIOS));
            }
        }
    }

    private static void addFQDN(final Asset asset, final String fqdn)
    {
        if (!Strings.isNullOrEmpty(fqdn))
        {
            // The DNS name is not validated; any non-empty string becomes a DNS-tagged host name.
            asset.addHostName(new HostName("DNS", fqdn));
        }
    }

    private static void addMAC(final Asset asset, final String mac, final Errors errors)
    {
        // Works like addIP: a blank value is ignored, and an unparseable MAC is reported against
        // "mac" and leaves the asset without one.
        if (!Strings.isNullOrEmpty(mac))
        {
            try
            {
                asset.setMAC(new MACAddress(mac));
            }
            catch (IllegalArgumentException e)
            {
                errors.rejectValue("mac", "external_asset.errorcode.invalid_mac");
            }
        }
    }

    private static void addAliases(final Asset asset, final List<String> aliases)
    {
        for (final String alias : aliases)
        {
            if (!Strings.isNullOrEmpty(alias))
            {
                if (InetAddresses.isInetAddress(alias))
                {
                    asset.addAlternateAddress(new IPAddress(alias), null);
                }
                else
                {
                    asset.addHostName(new HostName(null, alias));
                }
            }
        }
    }

    private static void addHostType(final Asset asset, final String hostTypeString, final Errors errors)
    {
        // The UNKNOWN comparison ignores case, but valueOf below matches only the exact constant
        // name, so a value must be spelled as the enum constant to be stored; UNKNOWN in any
        // letter case is dropped without error.
        if (!Strings.isNullOrEmpty(hostTypeString) && !hostTypeString.toUpperCase().equals(HostType.UNKNOWN.toString()))
        {
            try
            {
                final HostType hostType = HostType.valueOf(hostTypeString);
                asset.setHostType(new Fingerprint<HostType>(DEFAULT_CERTAINTY, hostType));
            }
            catch (IllegalArgumentException e)
            {
                errors.rejectValue("hostType", "external_asset.errorcode.invalid_host_type");
            }
        }
    }

    private static void addOperatingSystem(final Asset asset, final String osCPEString, final Errors errors)
    {
        if (!Strings.isNullOrEmpty(osCPEString))
        {
            // Only URI-form CPEs with the "o" part are accepted; anything else, including a valid
            // application CPE, is reported as invalid_os_cpe. Vendor, product and version come
            // from the parsed name, and the OS is both added as a fingerprint and set as the
            // chosen OS.
            if (osCPEString.startsWith("cpe:/o:"))
            {
                try
                {
                    CPEWellFormedName wfn = new CPEWellFormedName(osCPEString);
                    OperatingSystem os = new OperatingSystem(wfn.getVendor(), null, wfn.getProduct(), wfn.getVersion(), null, null);
                    asset.addOperatingSystem(new Fingerprint<OperatingSystem>(DEFAULT_CERTAINTY, os));
                    asset.setChosenOS(os);
                }
                catch (CPEWellFormedNameException e)
                {
                    errors.rejectValue("os", "external_asset.errorcode.invalid_os_cpe");
                }
            }
            else
            {
                errors.rejectValue("os", "external_asset.errorcode.invalid_os_cpe");
            }
        }
    }

    private static void addSoftware(final Asset asset, final List<String> softwareCPEStrings, final Errors errors)
    {
        for (final String softwareCPEString : softwareCPEStrings)
        {
            // Same rule as for the OS but with the "cpe:/a:" prefix; each bad entry adds its own
            // error under "software", and the rest of the list is still processed.
            if (softwareCPEString.startsWith("cpe:/a:"))
            {
                try
                {
                    CPEWellFormedName wfn = new CPEWellFormedName(softwareCPEString);
                    Software software = new Software(wfn.getVendor(), null, wfn.getProduct(), wfn.getVersion(), null);
                    asset.addSoftware(new Fingerprint<Software>(DEFAULT_CERTAINTY, software));
                }
                catch (CPEWellFormedNameException e)
                {
                    errors.rejectValue("software", "external_asset.errorcode.invalid_software_cpe");
                }
            }
            else
            {
                errors.rejectValue("software", "external_asset.errorcode.invalid_software_cpe");
            }
        }
    }

    private static void addServices(final Asset asset, final VulnerabilityAssessment vulnAssessment,
            final List<ServiceResource> serviceResources, final Errors errors)
    {
        for (ServiceResource serviceResource : serviceResources)
        {
            // Valid ports run from 1 to 65535; a service outside that range is skipped together
            // with all its vulnerability checks, which are never converted.
            int port = serviceResource.getPort();
            if (port < 1 || port > 65535)
            {
                errors.rejectValue("services", "external_asset.errorcode.invalid_service_port");
                continue;
            }
            // A blank protocol defaults to RAW; otherwise the value is upper-cased before the
            // lookup, so "tcp" is looked up as "TCP", and an unknown name skips the whole service.
            ProtocolType protocol = ProtocolType.RAW;
            if (!Strings.isNullOrEmpty(serviceResource.getProtocol()))
            {
                try
                {
                    protocol = ProtocolType.valueOf(serviceResource.getProtocol().toUpperCase());
                }
                catch (IllegalArgumentException e)
                {
                    errors.rejectValue("services", "external_asset.errorcode.invalid_service_protocol");
                    continue;
                }
            }
            // Endpoint results are keyed by the endpoint's ID cast to EndpointNaturalID, which
            // ties each service's checks to the endpoint just added to the asset.
            final Endpoint endpoint = new Endpoint(port, protocol, serviceResource.getName());
            asset.addEndpoint(endpoint);
            final List<VulnerabilityCheckResult> endpointResults = toVulnCheckResults(serviceResource.getVulnChecks(), errors);
            vulnAssessment.addEndpointResults((EndpointNaturalID) endpoint.getID(), endpointResults);
        }
    }

    private static void addUsers(final Asset asset, final List<UserResource> userResources)
    {
        for (final UserResource userResource : userResources)
        {
            // Users, groups and files are copied without validation; their attribute lists go
            // through CommonAssembler.asAttributes, which turns a null list into an empty set.
            asset.addUser(new User(userResource.getId(), userResource.getName(), userResource.getFullName(),
                    CommonAssembler.asAttributes(userResource.getAttributes())));
        }
    }

    private static void addGroups(final Asset asset, final List<UserGroupResource> groupResources)
    {
        for (final UserGroupResource groupResource : groupResources)
        {
            asset.addUserGroup(new UserGroup(groupResource.getId(), groupResource.getName(),
                    CommonAssembler.asAttributes(groupResource.getAttributes())));
        }
    }

    private static void addFiles(final Asset asset, final List<FileResource> fileResources)
    {
        for (final FileResource fileResource : fileResources)
        {
            asset.addFile(new File(fileResource.getName(), fileResource.getSize(), fileResource.isDirectory(),
                    CommonAssembler.asAttributes(fileResource.getAttributes())));
        }
    }

    private static void addAttributes(final Asset asset, final List<AttributeResource> attributeResources)
    {
        for (final AttributeResource attributeResource : attributeResources)
        {
            // Attributes with a null or empty key are dropped silently, unlike the nested
            // attributes on users, groups and files, which are not filtered.
            if (!Strings.isNullOrEmpty(attributeResource.getKey()))
            {
                asset.addAttribute(new Attribute(attributeResource.getKey(), attributeResource.getValue()));
            }
        }
    }

    private static void addUniqueIDs(final Asset asset, final List<UniqueIDResource> uniqueIDResources)
    {
        for (final UniqueIDResource uniqueIDResource : uniqueIDResources)
        {
            // Unique IDs are copied as given, with no check on their source or ID.
            asset.addUniqueID(new UniqueID(uniqueIDResource.getSource(), uniqueIDResource.getId()));
        }
    }

    private static void addScanDate(final AssetAssessment aa, final String scanDate, final Errors errors)
    {
        if (Strings.isNullOrEmpty(scanDate))
        {
            // With no scan date, the assessment end time is the current clock time.
            aa.setAssetAssessmentEndTime(System.currentTimeMillis());
        }
        else
        {
            // Joda's basic ISO format expects the compact form yyyyMMdd'T'HHmmss.SSSZ, with
            // milliseconds and an offset such as Z or +0100; the extended form with dashes and
            // colons fails to parse.
            final DateTimeFormatter dtFormatter = ISODateTimeFormat.basicDateTime();
            try
            {
                final DateTime inputScanTime = dtFormatter.parseDateTime(scanDate);
                aa.setAssetAssessmentEndTime(inputScanTime.getMillis());
            }
            catch (UnsupportedOperationException | IllegalArgumentException ex)
            {
                // A bad date is both reported and replaced with the current time, so the returned
                // assessment still has an end time.
                errors.rejectValue("scanDate", "external_asset.errorcode.invalid_scan_date");
                aa.setAssetAssessmentEndTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Builds results in input order; each entry that lacks an ID or a recognizable status adds one
     * error under "vulnChecks" and is skipped, without failing the whole list.
     */
    private static List<VulnerabilityCheckResult> toVulnCheckResults(final List<VulnerabilityCheckResource> vulnCheckResources,
            final Errors errors)
    {
        List<VulnerabilityCheckResult> vulnerabilityCheckResults = new ArrayList<>();
        for (VulnerabilityCheckResource vulnCheckResource : vulnCheckResources)
        {
            final String vulnID = vulnCheckResource.getVulnID();
            if (Strings.isNullOrEmpty(vulnID))
            {
                errors.rejectValue("vulnChecks", "external_asset.errorcode.invalid_vuln_id");
                continue;
            }

            final String statusString = vulnCheckResource.getStatus();
            if (Strings.isNullOrEmpty(statusString))
            {
                errors.rejectValue("vulnChecks", "external_asset.errorcode.invalid_vuln_status");
                continue;
            }

            // The lookup first tries the aliases in STATUS_MAP, ignoring case, so
            // "Vulnerable-Exploited" lowercases to a key and yields VULNERABLE_EXPL. Failing that,
            // valueOf needs the exact constant name, so "VULNERABLE_EXPL" is accepted but
            // "vulnerable_expl" is rejected.
            AssessmentResultStatus status = STATUS_MAP.get(statusString.toLowerCase());
            if (status == null)
            {
                try
                {
                    status = AssessmentResultStatus.valueOf(statusString);
                }
                catch (IllegalArgumentException e)
                {
                    errors.rejectValue("vulnChecks", "external_asset.errorcode.invalid_vuln_status");
                    continue;
                }
            }

            // The same vulnerability ID string serves as both the check ID and the natural ID; the
            // key and proof are passed through as given.
            VulnerabilityCheckResult result = new VulnerabilityCheckResult(new VulnerabilityCheckID(vulnID),
                    new VulnerabilityNaturalID(vulnID), status, vulnCheckResource.getKey(), vulnCheckResource.getProof());
            vulnerabilityCheckResults.add(result);
        }

        return vulnerabilityCheckResults;
    }
}
