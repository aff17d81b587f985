/*
 * Builds a site summary resource by copying matching bean properties first from the site and then
 * from the summary. It then adds a self link to the site summary endpoint, resolved by LinkBuilder
 * against the incoming request.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller.SiteResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiteSummaryResource;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteSummary;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;

public class SummaryResourceAssembler {

  public SiteSummaryResource toResource(Site site, SiteSummary summary, HttpServletRequest request) {

    Objects.requireNonNull(site, "The site value object parameter cannot be null");
    Objects.requireNonNull(summary, "The summary value object parameter cannot be null");
    SiteSummaryResource resource = instantiateResource(site);
    // Because the summary is copied after the site, any property present on both takes the
    // summary's value.
    BeanUtils.copyProperties(summary, resource);

    Map<String, String> variables = new HashMap<>();
    // The site_id variable comes from the ID object's toString, whereas SiteResourceAssembler
    // renders the ID's raw value.
    variables.put("site_id", site.getID().toString());
    resource.setUrl(LinkBuilder.buildURL(SiteResourceController.class, "siteSummary", variables, request));

    return resource;
  }

  protected SiteSummaryResource instantiateResource(Site site) {
    SiteSummaryResource resource = new SiteSummaryResource();
    BeanUtils.copyProperties(site, resource);
    return resource;
  }
}
