package com.belbeno.spring.mvc.locale;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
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
                    int locale = name.indexOf('_', slash);
                    names.add(locale > 0 ? name.substring(0, locale) : name);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the message bundles of " + basename, e);
        }
        return names;
    }
}
