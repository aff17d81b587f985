/*
 * Flattens one asset assessment into a scan-node DTO for display. First it builds a DTO for each
 * vulnerable finding and fills in titles and severity with one batched lookup through the
 * vulnerability service. Then it copies the asset's addresses, host names, OS data, fingerprints,
 * software, accounts and files. Last, it builds one endpoint DTO per endpoint, each with its own
 * counts of vulnerable results. The vulnerability service must be injected before any assessment
 * that has vulnerable findings is converted, because only that path uses it.
 */
package com.belbeno.nexpose.nsc.controller.converter;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Database;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.File;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.Service;
import com.belbeno.model.asset.Software;
import com.belbeno.model.asset.User;
import com.belbeno.model.asset.UserGroup;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityFinding;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.nex.nsc.vulnerability.IdentifiableVulnerabilityDefinition;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityService;
import com.belbeno.nexpose.nsc.controller.dto.EndpointDTO;
import com.belbeno.nexpose.nsc.controller.dto.OperatingSystemFingerprintDTO;
import com.belbeno.nexpose.nsc.controller.dto.ScanNodeDTO;
import com.belbeno.nexpose.nsc.controller.dto.VulnerabilityDTO;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.core.convert.converter.Converter;

public class ScanNodeConverter implements Converter<AssetAssessment, ScanNodeDTO> {
    /**
     * Only read when at least one vulnerable finding exists, so an unset service fails only for
     * assessments that have vulnerabilities.
     */
    private VulnerabilityService m_vulnerabilityService;

    public void setVulnerabilityService(VulnerabilityService vulnService) {
        m_vulnerabilityService = vulnService;
    }

    @Override
    public ScanNodeDTO convert(AssetAssessment assetAssessment) {
        final Asset asset = assetAssessment.getAsset();
        final ScanNodeDTO dto = new ScanNodeDTO();

        final VulnerabilityAssessment vulnerabilityAssessment = assetAssessment.getVulnerabilityAssessment();
        // Keyed by natural ID so the later definition lookup can update the same DTO objects that
        // were already added to the node.
        final Map<VulnerabilityNaturalID, VulnerabilityDTO> vulnDtoMap = new HashMap<>();
        // The raw (Set) cast turns the untyped collection into a typed set without a compile
        // error, and the same cast pattern is used for every collection below.
        for (final VulnerabilityFinding finding : (Set<VulnerabilityFinding>) (Set) vulnerabilityAssessment.getFindings()) {
            // Findings with any other status produce no DTO, so they add neither a count nor a
            // definition lookup.
            if (finding.getStatus() == AssessmentStatus.VULNERABLE) {
                final VulnerabilityDTO vulnerability = new VulnerabilityDTO();
                vulnDtoMap.put((VulnerabilityNaturalID) (Object) finding.getID(), vulnerability);
                vulnerability.setNexVulnID((VulnerabilityNaturalID) (Object) finding.getID());
                // A finding with three vulnerable results is shown with an instance count of 3.
                vulnerability.setVulnInstanceCount(finding.getVulnerableResults().size());
                dto.addVulnerability(vulnerability);
            }
        }
        // add titles and severity to any vuln definitions we can find
        if (!vulnDtoMap.isEmpty()) {
            // One call fetches the definitions for every collected ID. A definition whose ID has
            // no DTO in the map is skipped by the null check, which leaves that DTO without a
            // title or severity.
            for (final IdentifiableVulnerabilityDefinition vulnDefinition :
                    (Set<IdentifiableVulnerabilityDefinition>) (Set) m_vulnerabilityService.getVulnerabilities(vulnDtoMap.keySet())) {
                final VulnerabilityDTO vulnDTO = vulnDtoMap.get(vulnDefinition.getNexposeID());
                if (vulnDTO != null) {
                    vulnDTO.setTitle(vulnDefinition.getTitle());
                    vulnDTO.setSeverity(vulnDefinition.getSeverityScore());
                }
            }
        }

        // Add some of the non-endpoint specific asset data, including IP/MAC in the node
        if (asset.getIP() != null) {
            // IP, MAC and host type are optional, so each is copied only when present.
            dto.setIP(asset.getIP().toString());
        }
        if (asset.getMAC() != null) {
            dto.setMac(asset.getMAC().toString());
        }
        for (final HostName hostName : (Set<HostName>) (Set) asset.getHostNames()) {
            dto.addAlias(hostName.getName());
        }
        if (asset.getHostType() != null) {
            dto.setHostType(asset.getHostType().toString());
        }

        // Put in OS data
        final OperatingSystem os = asset.getOperatingSystem();
        if (os != null) {
            dto.setOsType(os.getDescription());
            if (os.getFamily() != null) {
                // The family becomes an image name by lower-casing it and replacing spaces and
                // slashes, so "Mac OS/X" becomes "mac_os_x".
                dto.setOsImageName(os.getFamily().toLowerCase().replace(" ", "_").replace("/", "_"));
            }
        }

        // Put in the fingerprint data
        for (final Fingerprint f : (Set<Fingerprint>) (Set) asset.getOperatingSystems()) {
            final OperatingSystemFingerprintDTO osData = new OperatingSystemFingerprintDTO();
            // Assumes every OS fingerprint carries OperatingSystem data; any other payload throws
            // ClassCastException.
            final OperatingSystem assetOS = (OperatingSystem) f.getData();
            osData.setVendor(assetOS.getVendor());
            osData.setFamily(assetOS.getFamily());
            osData.setDeviceClass(assetOS.getType());
            osData.setArchitecture(assetOS.getArchitecture());
            osData.setProduct(assetOS.getProduct());
            osData.setVersion(assetOS.getVersion());
            osData.setSource(f.getSource());
            osData.setCertainty(f.getCertainty());
            dto.addOsFP(osData);
        }

        // Add other asset-related data
        for (final Database database : (Set<Database>) (Set) asset.getDatabases()) {
            dto.addDatabase(database.getName());
        }
        for (final Fingerprint software : (Set<Fingerprint>) (Set) asset.getSoftware()) {
            dto.addSoftware(((Software) software.getData()).getDescription());
        }
        for (final User user : (Set<User>) (Set) asset.getUsers()) {
            dto.addUser(user.getName());
        }
        for (final UserGroup group : (Set<UserGroup>) (Set) asset.getUserGroups()) {
            dto.addGroup(group.getName());
        }

        // Add the files and directories to the DTO
        for (final File file : (Set<File>) (Set) asset.getFiles()) {
            if (file.isDirectory()) {
                // As regexes, the pattern matches one backslash and the replacement writes two, so
                // "C:\Temp" is sent as "C:\\Temp".
                dto.addDirectory(file.getName().replaceAll("\\\\", "\\\\\\\\"), file.getSize());
            } else {
                dto.addFile(file.getName().replaceAll("\\\\", "\\\\\\\\"), file.getSize());
            }
        }

        // Add the endpoints to the DTO
        for (final Endpoint e : (Set<Endpoint>) (Set) asset.getEndpoints()) {
            final EndpointDTO endpoint = new EndpointDTO();
            // With a primary service, the name and product come from that service. Without one,
            // only the endpoint's own service name is set.
            if (e.getPrimaryService() != null) {
                final Service service = (Service) e.getPrimaryService().getData();
                endpoint.setName(service.getName());
                endpoint.setProduct(service.getProduct());
            } else {
                endpoint.setName(e.getServiceName());
            }
            endpoint.setPort(e.getPort());
            // The protocol must be non-null, since toString is called on it directly.
            endpoint.setProtocol(e.getProtocol().toString());

            // Add the endpoint's user count
            endpoint.setUserCount(e.getUsers().size());
            // Add the endpoints' group count
            endpoint.setGroupCount(e.getUserGroups().size());
            // Compute the vulnerability count; does not need to be definition vulns, just active ones.
            int vulnCount = 0;
            // Counts only results whose status is vulnerable, for example 2 for an endpoint with
            // five results of which two are vulnerable. This count is independent of the
            // node-level findings above.
            for (final VulnerabilityCheckResult endpointResult :
                    (Collection<VulnerabilityCheckResult>) (Collection) assetAssessment.getVulnerabilityAssessment()
                            .getEndpointResults((EndpointNaturalID) e.getID())) {
                if (endpointResult.getStatus().isVulnerable()) {
                    vulnCount++;
                }
            }
            endpoint.setVulnCount(vulnCount);

            // Add the endpoint's users, groups and databases to the node
            for (final User user : (Set<User>) (Set) e.getUsers()) {
                dto.addUser(user.getName());
            }
            for (final UserGroup group : (Set<UserGroup>) (Set) e.getUserGroups()) {
                dto.addGroup(group.getName());
            }
            for (final Database database : (Set<Database>) (Set) e.getDatabases()) {
                dto.addDatabase(database.getName());
            }

            dto.addEndpointDTO(endpoint);
        }

        return dto;
    }
}
