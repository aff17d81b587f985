package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.net.URI;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public class PageResourceFactory
{
  private PageResourceFactory()
  {
  }

  public static <T extends Resource> PageResource<T> createPageResource(URI queryUri, Pageable pageable, long totalCount, List<T> resources)
  {
    PageResource<T> pageResource = new PageResource<T>();
    pageResource.setUrl(queryUri.toString());

    /* 1 is added here because the 2.X API expects the page index to start from 1,
     * and Spring's Pageable doesn't know that. */
    int page = pageable.getPageNumber() + 1;
    int perPage = pageable.getPageSize();

    pageResource.setPage(page);
    pageResource.setPerPage(perPage);
    pageResource.setSort(pageable.getSort());
    // A negative total is reported as 0. The URL arithmetic below still uses the raw totalCount.
    pageResource.setTotalAvailable(totalCount >= 0 ? totalCount : 0);
    pageResource.setResources(resources);

    // One builder is reused for every URL. per_page is set once and carries into all of them, and
    // each call only overwrites "page".
    UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUri(queryUri);

    /*
     * Set first page URL.
     */
    uriBuilder.replaceQueryParam("per_page", perPage);
    String first = uriBuilder.replaceQueryParam("page", 1).build().toUri().toString();
    pageResource.setFirstUrl(first);

    /*
     * Set next page URL.
     */
    if ((page * perPage) < totalCount)
    {
      // Only added while this page ends before the total. Page 2 with 10 per page and 25 total: 20
      // < 25, so next is page 3.
      String next = uriBuilder.replaceQueryParam("page", page + 1).build().toUri().toString();
      pageResource.setNextUrl(next);
    }

    /*
     * Set previous page URL.
     */
    if (page > 1)
    {
      // Pages are 1-based here, so page 1 never gets a previous URL.
      String previous = uriBuilder.replaceQueryParam("page", page - 1).build().toUri().toString();
      pageResource.setPreviousUrl(previous);
    }

    /*
     * Set last page URL.
     */
    long lastPage = Math.max(1, (totalCount / perPage) + ((totalCount % perPage) == 0 ? 0 : 1));
    // Rounds up: 25 total at 10 per page gives 2 + 1 = 3, and 20 total gives 2. Divides by
    // perPage, so perPage must be non-zero. A total of 0 yields page 1, matching the first URL.
    String last = uriBuilder.replaceQueryParam("page", lastPage).build().toUri().toString();
    pageResource.setLastUrl(last);

    return pageResource;
  }
}
