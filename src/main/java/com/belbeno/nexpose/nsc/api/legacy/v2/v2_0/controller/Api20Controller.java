package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller;

import com.belbeno.nexpose.nsc.api.legacy.v2.BaseAPIController;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * Base of the 2.0 API controllers.
 */
public abstract class Api20Controller extends BaseAPIController
{
  /**
   * Builds the page request of a listing. The 2.0 API counts pages from 1, Spring from 0.
   *
   * @param page the requested page, from 1.
   * @param perPage the number of resources per page.
   * @return the page request.
   */
  protected Pageable constructPageRequest(int page, int perPage)
  {
    return new PageRequest(page - 1, perPage);
  }
}
