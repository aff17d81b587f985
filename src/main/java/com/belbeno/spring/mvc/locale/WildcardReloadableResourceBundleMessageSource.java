package com.belbeno.spring.mvc.locale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * A reloadable message source whose base names may be patterns such as
 * "classpath*:com/example/&#42;&#42;/&#42;.properties": each is expanded to the bundles it finds.
 */
public class WildcardReloadableResourceBundleMessageSource extends ReloadableResourceBundleMessageSource {

    private static final String PROPERTIES_SUFFIX = ".properties";

    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));

    private final ResourcePatternResolver m_resolver = new PathMatchingResourcePatternResolver();

    @Override
    public void setBasenames(String... basenames) {
        Set<String> expanded = new LinkedHashSet<>();
        for (String basename : basenames) {
            expanded.addAll(expand(basename));
        }
        super.setBasenames(expanded.toArray(new String[0]));
    }

    /**
     * @return the base names of the bundles that the pattern finds: each file name without its
     *         locale part and suffix
     */
    private List<String> expand(String basename) {
        List<String> names = new ArrayList<>();
        if (!basename.contains("*")) {
            names.add(basename);
            return names;
        }
        try {
            for (Resource resource : m_resolver.getResources(basename)) {
                String uri = resource.getURI().toString();
                if (uri.endsWith(PROPERTIES_SUFFIX)) {
                    String name = uri.substring(0, uri.length() - PROPERTIES_SUFFIX.length());
                    int slash = name.lastIndexOf('/');
                    int locale = localeStart(name, slash);
                    names.add(locale > 0 ? name.substring(0, locale) : name);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the message bundles of " + basename, e);
        }
        return names;
    }

    /**
     * @return the index of the underscore that starts the locale part of the file name, the first
     *         one followed by an ISO language code, or -1 if there is none
     */
    private static int localeStart(String name, int slash) {
        for (int i = name.indexOf('_', slash); i > 0; i = name.indexOf('_', i + 1)) {
            int end = name.indexOf('_', i + 1);
            if (LANGUAGES.contains(name.substring(i + 1, end < 0 ? name.length() : end))) {
                return i;
            }
        }
        return -1;
    }
}
