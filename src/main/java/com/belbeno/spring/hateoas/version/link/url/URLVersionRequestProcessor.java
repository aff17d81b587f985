package com.belbeno.spring.hateoas.version.link.url;

import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.IVersionFactory;
import com.belbeno.spring.hateoas.version.IVersionRequestProcessor;
import com.belbeno.spring.hateoas.version.VersionFormatException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpRequest;

/**
 * Reads the version of a request from its path: the first group of the pattern.
 *
 * @param <V> the version type
 */
public class URLVersionRequestProcessor<V extends IVersion<V>> implements IVersionRequestProcessor<V> {

    private final IVersionFactory<V> m_versionFactory;
    private final Pattern m_pattern;

    public URLVersionRequestProcessor(IVersionFactory<V> versionFactory, Pattern pattern) {
        m_versionFactory = versionFactory;
        m_pattern = pattern;
    }

    @Override
    public V getVersion(HttpRequest request) {
        return getVersion(request.getURI().getPath());
    }

    /**
     * @return the version that the path names, or null if it names none
     */
    public V getVersion(String path) {
        Matcher matcher = path == null ? null : m_pattern.matcher(path);
        if (matcher == null || !matcher.matches()) {
            return null;
        }
        try {
            return m_versionFactory.fromString(matcher.group(1));
        } catch (VersionFormatException e) {
            return null;
        }
    }
}
