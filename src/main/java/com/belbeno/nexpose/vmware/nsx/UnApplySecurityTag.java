/*
 * Removes one tag from one VM through the REST API client, as a request object that carries the
 * two ids and sends a DELETE when doRequest is called. Both ids are checked in the constructor, so
 * a built request always has non-empty values.
 */
package com.belbeno.nexpose.vmware.nsx;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;

@Immutable
public class UnApplySecurityTag extends NSXRestAPIRequest<Void>
{
    @NotNull
    private String m_tagID;
    @NotNull
    private String m_vmID;
    
    public UnApplySecurityTag(@NotNull final String tagID, @NotNull final String vmID)
    {
        setTagID(tagID);
        setVMID(vmID);
    }

    @Override
    public Void doRequest(NSXRestAPIClient client)
    {
        // The template variables are filled in order: the client's hostname, then the tag id, then
        // the VM id.
        client.getRestOperations().delete("https://{hostname}/api/2.0/services/securitytags/tag/{tagID}/vm/{vmID}", client.getHostname(), m_tagID, m_vmID);
        // The DELETE returns no body, so the request yields null for its Void result.
        return null;
    }
    
    private void setTagID(@NotNull final String tagID)
    {
        // Rejects null and empty ids, which would otherwise produce a malformed path segment.
        if(tagID == null || tagID.isEmpty())
        {
            throw new IllegalArgumentException("invalid tag ID: " + tagID);
        }
        
        m_tagID = tagID;
    }
    
    private void setVMID(@NotNull final String vmID)
    {
        if(vmID == null || vmID.isEmpty())
        {
            throw new IllegalArgumentException("invalid VM ID: " + vmID);
        }
        
        m_vmID = vmID;
    }
}
