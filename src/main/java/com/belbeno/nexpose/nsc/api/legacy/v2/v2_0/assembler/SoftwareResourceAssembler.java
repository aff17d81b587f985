/*
 * Maps detected software records to API resources by copying family, product, vendor, version and
 * type. The collection method applies the single-item mapping to each entry in iteration order.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.nex.nsc.asset.software.IdentifiableSoftware;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SoftwareResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SoftwareResourceAssembler {

  public SoftwareResource toResource(IdentifiableSoftware software) {
    SoftwareResource softwareResource = new SoftwareResource();
    softwareResource.setFamily(software.getFamily());
    softwareResource.setProduct(software.getProduct());
    softwareResource.setVendor(software.getVendor());
    softwareResource.setVersion(software.getVersion());
    softwareResource.setType(software.getType());
    return softwareResource;
  }

  public Collection<SoftwareResource> toResources(Collection<IdentifiableSoftware> software) {
    // A null collection yields an empty list rather than null. A null element inside a collection
    // is not skipped; it reaches toResource, which dereferences it.
    if (software == null) {
      return Collections.emptyList();
    }

    Collection<SoftwareResource> softwareResources = new ArrayList<>();

    for (IdentifiableSoftware softwareItem : software) {
      SoftwareResource softwareResource = toResource(softwareItem);
      softwareResources.add(softwareResource);
    }

    return softwareResources;
  }
}
