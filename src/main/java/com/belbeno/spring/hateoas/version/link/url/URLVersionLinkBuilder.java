package com.belbeno.spring.hateoas.version.link.url;

public class URLVersionLinkBuilder {
}
