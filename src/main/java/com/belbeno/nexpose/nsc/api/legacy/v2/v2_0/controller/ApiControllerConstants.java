package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller;

/**
 * Constants of the 2.0 API controllers.
 */
public final class ApiControllerConstants
{
  private ApiControllerConstants()
  {
  }

  /**
   * The values of the "expand" parameter of the site listing.
   */
  public enum SiteExpandTypes
  {
    SUMMARY
  }
}
