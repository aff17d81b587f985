package com.belbeno.spring.rest.media;

import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;

/**
 * The media types of the REST resources.
 */
public final class RESTMediaTypes {

    public static final MediaType APPLICATION_HAL_JSON_UTF8 = new MediaType("application", "hal+json", StandardCharsets.UTF_8);
    public static final MediaType TEXT_CSV = new MediaType("text", "csv");

    private RESTMediaTypes() {
    }
}
