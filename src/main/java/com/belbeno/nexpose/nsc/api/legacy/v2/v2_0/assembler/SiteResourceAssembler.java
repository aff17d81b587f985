/*
 * Builds the API view of a site. Bean properties are copied from the domain Site and the two
 * last-scan fields are converted by hand. Links are then added to the site, its configuration,
 * summary, vulnerability instances and vulnerabilities. LinkBuilder resolves every link from a
 * controller class, a mapping name, the same site_id variable and the incoming request.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller.SiteResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller.VulnerabilityInstanceResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller.VulnerabilityResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiteResource;
import com.belbeno.nexpose.site.Site;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;

public class SiteResourceAssembler {

  public SiteResource toResource(Site site, HttpServletRequest request) {
    Objects.requireNonNull(site, "The site value object parameter cannot be null");
    SiteResource resource = instantiateResource(site);

    Map<String, String> variables = new HashMap<>();
    // The ID object's raw value is rendered with String.valueOf, so an ID holding 42 gives the
    // variable "42".
    variables.put("site_id", String.valueOf((Object) site.getID().getID()));
    resource.setUrl(LinkBuilder.buildURL(SiteResourceController.class, "site", variables, request));
    resource.setConfiguration(new Resource(LinkBuilder.buildURL(SiteResourceController.class,
      "siteConfiguration", variables, request)));
    resource.setSummary(new Resource(LinkBuilder.buildURL(SiteResourceController.class,
      "siteSummary", variables, request)));
    resource.setVulnerabilityInstances(new Resource(LinkBuilder.buildURL(VulnerabilityInstanceResourceController.class,
      "vulnerabilityInstances", variables, request)));
    resource.setVulnerabilities(new Resource(LinkBuilder.buildURL(VulnerabilityResourceController.class,
      "vulnerabilities", variables, request)));

    return resource;
  }

  protected SiteResource instantiateResource(Site site) {
    SiteResource resource = new SiteResource();
    // The two last-scan properties are excluded from the bulk copy because the site holds them as
    // an ID object and a number, while the resource takes a Long and a Date; both are set below.
    BeanUtils.copyProperties(site, resource, "lastScanID", "lastScanDate");
    // A site that has never been scanned keeps no last scan date.
    if (site.getLastScanDate() > 0) {
      resource.setLastScanDate(new Date(site.getLastScanDate()));
    }
    // lastScanID may be null.
    resource.setLastScanID((site.getLastScanID() != null) ? (Long) site.getLastScanID().getID() : null);
    // The raw site ID is cast to Integer, so a site whose ID holds another type fails with
    // ClassCastException.
    resource.setSiteID((Integer) site.getID().getID());
    return resource;
  }
}
