package com.belbeno.nexpose.nsc.tomcat;

/**
 * The media types of the files that the console's web server serves, by file extension. The root
 * context is built by hand and gets no default mappings, so each served type is listed here.
 */
public enum MimeTypeMapping
{
    HTML("text/html", "html", "htm"),
    CSS("text/css", "css"),
    JAVASCRIPT("application/javascript", "js"),
    JSON("application/json", "json", "map"),
    XML("application/xml", "xml", "xsl"),
    TEXT("text/plain", "txt"),
    CSV("text/csv", "csv"),
    CALENDAR("text/calendar", "ics"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    JPEG("image/jpeg", "jpg", "jpeg"),
    SVG("image/svg+xml", "svg"),
    ICON("image/x-icon", "ico"),
    WOFF("font/woff", "woff"),
    WOFF2("font/woff2", "woff2"),
    TTF("font/ttf", "ttf"),
    EOT("application/vnd.ms-fontobject", "eot"),
    PDF("application/pdf", "pdf"),
    ZIP("application/zip", "zip"),
    GZIP("application/gzip", "gz");

    private final String m_mediaType;
    private final String[] m_extensions;

    MimeTypeMapping(String mediaType, String... extensions)
    {
        m_mediaType = mediaType;
        m_extensions = extensions;
    }

    public String getMediaType()
    {
        return m_mediaType;
    }

    public String[] getExtensions()
    {
        return m_extensions.clone();
    }
}
