package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.log.LoggerConstants;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;
import javax.xml.transform.Source;

import org.springframework.xml.xpath.Jaxp13XPathTemplate;
import org.springframework.xml.xpath.XPathOperations;

/**
 * Retrieves the VMWare ID (i.e. 'moid') used by NSX that is associated with the UUID of the VM as reported
 * by a scan of the VM.
 */
@Immutable
public class GetVMIDForUUID extends NSXRestAPIRequest<String> {

    /**
     * The hexadecimal string representation of the UUID used to identify the VM.
     */
    @NotNull
    private String m_uuid;

    /**
     * Constructs this request to retrieve a VMWare ID associated with the given UUID.
     * @param uuid The UUID as a hexadecimal string
     */
    public GetVMIDForUUID(@NotNull String uuid) {
        // Only null and empty are rejected. The format is not checked, so any other string is sent
        // to NSX exactly as given.
        setUUID(uuid);
    }

    @Override
    public String doRequest(NSXRestAPIClient client) {
        Source source = client.getRestOperations().
                getForObject("https://{hostname}/api/2.0/endpointsecurity/vm/uuid/{vmuuid}", Source.class, client.getHostname(), m_uuid);
        XPathOperations xpathTemplate = new Jaxp13XPathTemplate();

        // The first lookup uses the UUID exactly as the scan reported it.
        String moid = xpathTemplate.evaluateAsString("//moid/text()", source);
        // Retry with the transformed UUID when no moid was found
        if (moid == null || moid.isEmpty()) {
            // A second request is made only when the first finds no moid. A UUID shorter than 19
            // characters throws StringIndexOutOfBoundsException here, inside fixupUUID.
            source = client.getRestOperations().
                    getForObject("https://{hostname}/api/2.0/endpointsecurity/vm/uuid/{vmuuid}", Source.class, client.getHostname(), fixupUUID(m_uuid));
            moid = xpathTemplate.evaluateAsString("//moid/text()", source);
        }

        // Empty text is mapped to null, so callers only test for null when neither form of the
        // UUID matched.
        return moid == null ? null : moid.isEmpty() ? null : moid;
    }

    /**
     * Validates that a UUID of some sort was passed. Only basic sanity checks can
     * be done because we receive varying formats.
     * 
     * @param uuid The hexadecimal string representation of the UUID of the VM.
     */
    private void setUUID(@NotNull String uuid) {
        if(uuid == null || uuid.isEmpty()) {
            throw new IllegalArgumentException("invalid UUID: " + uuid);
        }
        m_uuid = uuid;
    }
    
    /**
     * Transforms the given UUID into the format for NSX Manager API to accept it by reversing the order of the
     * hexadecimal digit pairs in each of the first three groups:
     * <br><br>
     * {@code AABBCCDD-EEFF-GGHH-XXXX-XXXXXXXXXXXX} to {@code DDCCBBAA-FFEE-HHGG-XXXX-XXXXXXXXXXXX}
     * 
     * @param fgsUuid          The UUID to fix up, and not null
     * @return                 The fixed-up version of the given UUID
     */
    private static final String fixupUUID(@NotNull String fgsUuid) {
        // Lowercasing happens first, so the transformed UUID is always lowercase even when the
        // input was not.
        fgsUuid = fgsUuid.toLowerCase();
        LoggerConstants.DEFAULT_LOGGER.debug("[VMWARE EPSEC] Transforming UUID: " + fgsUuid);
        StringBuilder sb = new StringBuilder(fgsUuid.length());

        // For each of the first three groups (given as start index and exclusive end index, walking backwards):
        //  Append the digit pairs of the group in reverse order
        //  Append '-' char
        int [][] invertedGroups = new int[][] { {7,-1}, {12,8}, {17, 13} };
        // Each pair is {last index of the group, index just before its first}, and each step
        // copies the two characters ending at index. For "aabbccdd-eeff-gghh-1122-334455667788"
        // the first group copies [6,8), [4,6), [2,4) and [0,2). The result is
        // "ddccbbaa-ffee-hhgg-1122-334455667788".
        for(int [] invertedGroup : invertedGroups) {
            for (int index = invertedGroup[0]; index > invertedGroup[1]; index -= 2) {
                sb.append(fgsUuid.substring(index - 1, index + 1));
            }
            // This loop appends the dashes itself, so the final copy starts at 19, just past the
            // original dash at 18.
            sb.append('-');
        }
        //  Append everything from index 19 on unchanged
        sb.append(fgsUuid.substring(19));
        
        LoggerConstants.DEFAULT_LOGGER.debug("[VMWARE EPSEC] After Transforming UUID: " + sb.toString());
        return sb.toString();
    }
}
