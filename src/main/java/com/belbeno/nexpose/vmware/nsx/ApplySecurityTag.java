/*
 * Attaches an existing security tag to a VM with a single PUT whose path carries both IDs. The
 * constructor rejects null or empty IDs, and doRequest returns null because there is no result to
 * pass back.
 */
package com.belbeno.nexpose.vmware.nsx;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;
import javax.xml.transform.Source;

/**
 * This request is used to apply a security tag to a VM.
 */
@Immutable
public class ApplySecurityTag extends NSXRestAPIRequest<Void> {
  // The tag ID of the security tag
  private String m_tagID;
  // The VM ID of the VM to apply the tag to
  private String m_vmID;


  /**
   * Constructor
   *
   * @param tagID The tag ID of the security tag
   * @param vmID The VM ID of the VM to apply the tag to
   */
  public ApplySecurityTag(@NotNull String tagID, @NotNull String vmID) {
    setTagID(tagID);
    setVMID(vmID);
  }

  @Override
  public Void doRequest(@NotNull NSXRestAPIClient client) {
    String url = "{uriPrefix}/api/2.0/services/securitytags/tag/{tagID}/vm/{vmID}";

    // The URI prefix, tag ID and VM ID fill {uriPrefix}, {tagID} and {vmID} in that order.
    client.getRestOperations().put(
        url, Source.class, client.getURIPrefix(), m_tagID, m_vmID);
    return null;
  }


  private void setTagID(@NotNull String tagID) {
    if (tagID == null || tagID.isEmpty()) {
      throw new IllegalArgumentException("invalid tag ID: " + tagID);
    }
    m_tagID = tagID;
  }


  private void setVMID(@NotNull String vmID) {
    if (vmID == null || vmID.isEmpty()) {
      throw new IllegalArgumentException("invalid VM ID: " + vmID);
    }
    m_vmID = vmID;
  }
}
