package com.belbeno.model.asset.types;

/**
 * How a web page was reached.
 */
public enum LinkType {
    /** Through a link of an HTML page. */
    HTML_REF,
    /** Through a redirect. */
    REDIRECT,
    /** Given as a start page. */
    ROOT
}
