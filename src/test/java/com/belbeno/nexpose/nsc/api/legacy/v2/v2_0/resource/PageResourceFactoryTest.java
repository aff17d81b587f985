package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.net.URI;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;

/**
 * The page links of a v2 listing, whose pages count from 1.
 */
class PageResourceFactoryTest
{
    @Test
    void anEmptyListingHasPageOneAsItsLastPage()
    {
        PageResource<Resource> empty = PageResourceFactory.createPageResource(URI.create("https://127.0.0.1:3780/api/2.0/sites"),
            new PageRequest(0, 10), 0, Collections.<Resource>emptyList());

        assertEquals(empty.getFirstUrl(), empty.getLastUrl());
        assertEquals("https://127.0.0.1:3780/api/2.0/sites?per_page=10&page=1", empty.getLastUrl());
    }
}
