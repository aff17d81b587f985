package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.ScanTemplateResource;
import com.belbeno.scan.config.BaseScanTemplate;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds a ScanTemplateResource carrying the template's ID and name.
 */
public class ScanTemplateResourceAssembler {

  public ScanTemplateResource toResource(BaseScanTemplate template, HttpServletRequest request) {
    Objects.requireNonNull(template, "The scan template parameter cannot be null");
    ScanTemplateResource resource = new ScanTemplateResource();
    resource.setScanTemplateID(template.getID());
    resource.setName(template.getName());
    return resource;
  }
}
