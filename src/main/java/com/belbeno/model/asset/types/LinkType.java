package com.belbeno.model.asset.types;

/**
 * How the crawler of a web application reached a web page.
 */
public enum LinkType {
    /** Given as a start page. */
    SEED,
    /** Through a link of an HTML page. */
    HTML_REF,
    /** Named by robots.txt. */
    ROBOTS,
    /** Named in a script string. */
    JS_STRING,
    /** Named by a query parameter. */
    QUERY_PARAM,
    /** Linked from a PDF document. */
    PDF,
    /** Linked from a style sheet. */
    CSS,
    /** A directory implied by the path of another page. */
    IMPLIED_DIR,
    /** Named by an RSS feed. */
    RSS,
    /** Through a redirect. */
    REDIRECTION,
    /** Named by a site map. */
    SITEMAP,
    /** A guessed backup copy of another page. */
    BACKUP,
    /** Through a rewrite of a vulnerability check. */
    VCK_REWRITE,
    /** A guessed page that nothing links to. */
    NON_REF_GUESS,
    /** A page that answers a missing path as found. */
    SOFT_404
}
