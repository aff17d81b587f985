package com.belbeno.spring.rest.resource;

import com.belbeno.spring.hateoas.resource.Links;
import com.belbeno.spring.hateoas.version.IVersion;
import com.belbeno.spring.hateoas.version.SupportedVersionProcessor;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.core.AnnotationMappingDiscoverer;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Lists the links of the discoverable resources: the handler methods marked {@link Discoverable}
 * with a name, of the controllers marked {@link Discoverable}, that the version of the current
 * request supports.
 *
 * @param <V> the version type
 */
public class DiscoverableResourceProvider<V extends IVersion<V>> {

    private static final AnnotationMappingDiscoverer DISCOVERER = new AnnotationMappingDiscoverer(RequestMapping.class);

    private final URLVersionLinkBuilderFactory<V> m_linkBuilderFactory;
    private final SupportedVersionProcessor<V> m_versionProcessor;
    private final ApplicationContext m_applicationContext;

    public DiscoverableResourceProvider(URLVersionLinkBuilderFactory<V> linkBuilderFactory, SupportedVersionProcessor<V> versionProcessor,
                                        ApplicationContext applicationContext) {
        m_linkBuilderFactory = linkBuilderFactory;
        m_versionProcessor = versionProcessor;
        m_applicationContext = applicationContext;
    }

    /**
     * @return a link to each discoverable resource other than the root controller's, named by
     *         its {@link Discoverable} name, in the version of the current request
     */
    public Links listResources(Class<?> rootController) {
        V version = m_linkBuilderFactory.getVersion();
        Links links = new Links();
        Map<String, Object> controllers = m_applicationContext.getBeansWithAnnotation(Discoverable.class);
        for (Object controller : controllers.values()) {
            Class<?> type = ClassUtils.getUserClass(controller);
            if (type == rootController) {
                continue;
            }
            for (Method method : ReflectionUtils.getUniqueDeclaredMethods(type)) {
                Discoverable discoverable = AnnotatedElementUtils.findMergedAnnotation(method, Discoverable.class);
                if (discoverable == null || discoverable.value().isEmpty() || !m_versionProcessor.isSupported(method, version)) {
                    continue;
                }
                String mapping = DISCOVERER.getMapping(type, method);
                if (mapping == null) {
                    continue;
                }
                String path = mapping.replaceAll("\\{version(:[^}]*)?\\}", version == null ? "{version}" : version.toString());
                Link link = new Link(ServletUriComponentsBuilder.fromCurrentServletMapping().path(path).build().toUriString(), discoverable.value());
                if (!links.getLinks().contains(link)) {
                    links.add(link);
                }
            }
        }
        return links;
    }

    /**
     * @return a link to the root of each version from the given one on, under the root
     *         controller's mapping, named by the version
     */
    public Links listVersions(Class<?> rootController, V firstVersion) {
        Links links = new Links();
        String root = rootMapping(rootController);
        for (V version = firstVersion; version != null; version = version.next()) {
            links.add(new Link(ServletUriComponentsBuilder.fromCurrentServletMapping().path(root == null ? "" : root).path("/" + version).build().toUriString(),
                version.toString()));
        }
        return links;
    }

    /**
     * @return the mapping of the root controller: its own, else that of its discoverable method
     */
    private static String rootMapping(Class<?> rootController) {
        String mapping = DISCOVERER.getMapping(rootController);
        if (mapping != null) {
            return mapping;
        }
        for (Method method : ReflectionUtils.getUniqueDeclaredMethods(rootController)) {
            if (AnnotatedElementUtils.findMergedAnnotation(method, Discoverable.class) != null) {
                return DISCOVERER.getMapping(method);
            }
        }
        return "";
    }
}
