package com.belbeno.net.http;

import com.belbeno.log.ILogSink;
import com.belbeno.net.ParsedURL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a page and reads the HTML forms on it.
 */
public final class HTMLFormRetriever {

    private static final int TIMEOUT = 30000;
    private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>(.*?)</form\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern FIELD = Pattern.compile("<(input|select|textarea|button)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    private HTMLFormRetriever() {
    }

    /**
     * Adds the forms of the page at the URL to the set.
     *
     * @param proxy the proxy to connect through, null for a direct connection
     * @param logSink where the progress is logged
     * @throws HTMLFormHostNotFoundException if the URL's host is not found
     * @throws HTMLFormException if the page cannot be read
     */
    public static void retrieveFormsForURL(ParsedURL url, Set<HTMLForm> forms, Proxy proxy, ILogSink logSink) throws HTMLFormException {
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                    bytes.write(buffer, 0, read);
                }
                page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (UnknownHostException e) {
            throw new HTMLFormHostNotFoundException("Host not found: " + url.getHost(), e);
        } catch (IOException e) {
            throw new HTMLFormException("Could not read " + url + ": " + e.getMessage(), e);
        }
        int before = forms.size();
        Matcher form = FORM.matcher(page);
        while (form.find()) {
            Map<String, String> attributes = attributes(form.group(1));
            Set<HTMLField> fields = new LinkedHashSet<>();
            Matcher field = FIELD.matcher(form.group(2));
            while (field.find()) {
                Map<String, String> fieldAttributes = attributes(field.group(2));
                String type = field.group(1).equalsIgnoreCase("input") ? fieldAttributes.getOrDefault("type", "text") : field.group(1).toLowerCase(Locale.ROOT);
                if (fieldAttributes.containsKey("name")) {
                    fields.add(new HTMLField(fieldAttributes.get("name"), fieldAttributes.getOrDefault("value", ""), type, fieldAttributes.containsKey("checked"),
                        false));
                }
            }
            String action = attributes.remove("action");
            forms.add(new HTMLForm(url.toString(), attributes.remove("name"), action == null ? url.toString() : action,
                attributes.getOrDefault("method", "get").toUpperCase(Locale.ROOT), attributes.remove("enctype"), fields, attributes));
        }
        if (logSink != null) {
            logSink.log(ILogSink.DEBUG, "Found " + (forms.size() - before) + " forms at " + url.hostAndPath());
        }
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(text);
        while (attribute.find()) {
            String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            attributes.put(attribute.group(1).toLowerCase(Locale.ROOT), value == null ? "" : value);
        }
        return attributes;
    }
}
