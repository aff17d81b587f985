package com.belbeno.spring.hateoas.version.link.url;

import org.springframework.hateoas.core.LinkBuilderSupport;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Builds links to the versioned URLs of controller methods.
 */
public class URLVersionLinkBuilder extends LinkBuilderSupport<URLVersionLinkBuilder> {

    public URLVersionLinkBuilder(UriComponentsBuilder builder) {
        super(builder);
    }

    @Override
    protected URLVersionLinkBuilder getThis() {
        return this;
    }

    @Override
    protected URLVersionLinkBuilder createNewInstance(UriComponentsBuilder builder) {
        return new URLVersionLinkBuilder(builder);
    }
}
