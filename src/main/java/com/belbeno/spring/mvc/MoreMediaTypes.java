package com.belbeno.spring.mvc;

import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;

/**
 * Media types with a UTF-8 character set that {@link MediaType} does not declare.
 */
public final class MoreMediaTypes {

    public static final MediaType TEXT_XML_UTF8 = new MediaType(MediaType.TEXT_XML, StandardCharsets.UTF_8);
    public static final MediaType TEXT_PLAIN_UTF8 = new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8);
    public static final MediaType APPLICATION_JSON_UTF8 = new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8);
    public static final MediaType APPLICATION_XML_UTF8 = new MediaType(MediaType.APPLICATION_XML, StandardCharsets.UTF_8);

    private MoreMediaTypes() {
    }
}
