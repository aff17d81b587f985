/*
 * Builds the Spring MVC setup for the console as a set of beans: message converters, locale and
 * view resolution, API versioning, exception resolution and static file serving. Bean methods call
 * one another directly, and because the class is a @Configuration those calls return the
 * container's single instance. The web cache, request condition factory, sort and pageable
 * resolvers and version processors are therefore shared by every bean that uses them. Controllers
 * are matched first through the versioned request mapping at order 0, and static files are served
 * by the mapping built in getResourceHandlerMapping near the end of the order. JSON bodies are
 * split by path: the REST API patterns use the API object mappers and other paths use the primary
 * mapper.
 */
package com.belbeno.nexpose.nsc.web.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.google.common.cache.CacheBuilder;
import com.belbeno.lang.Collections;
import com.belbeno.nex.nsc.locale.LocalizationService;
import com.belbeno.nexpose.nsc.EnvironmentConfig;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.PublicAPIExceptionHandler;
import com.belbeno.nexpose.nsc.api.SupportedAnnotationVersionDeclarationProcessor;
import com.belbeno.nexpose.nsc.api.legacy.v2.PeriodIgnoringPathMatcher;
import com.belbeno.nexpose.nsc.controller.ErrorCodeExceptionHandler;
import com.belbeno.nexpose.nsc.controller.MultitenantUserErrorHandler;
import com.belbeno.nexpose.nsc.controller.PrivateAPIExceptionHandler;
import com.belbeno.nexpose.nsc.controller.ScanEngineErrorHandler;
import com.belbeno.nexpose.nsc.controller.SiloErrorHandler;
import com.belbeno.nexpose.nsc.controller.SiloProfileErrorHandler;
import com.belbeno.nexpose.nsc.controller.TagErrorHandler;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.nsc.i18n.LocalizedResourceLoader;
import com.belbeno.nexpose.nsc.json.mappers.APIObjectMapperFactory;
import com.belbeno.nexpose.nsc.json.mappers.ObjectMapperFactory;
import com.belbeno.nexpose.nsc.legacy.MVCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxHttpMessageConverter;
import com.belbeno.nexpose.nsc.web.cache.WebCache;
import com.belbeno.nexpose.nsc.web.converters.AssetModelConverterRegistrar;
import com.belbeno.nexpose.nsc.web.exception.DefaultExceptionHandler;
import com.belbeno.nexpose.nsc.web.exception.WebExceptionHandler;
import com.belbeno.nexpose.nsc.web.interceptor.LoggingInterceptor;
import com.belbeno.nexpose.nsc.web.locale.SupportedLocaleAcceptHeaderRequestLocaleResolver;
import com.belbeno.nexpose.nsc.web.resource.StyleResourceResolver;
import com.belbeno.spring.hateoas.rel.StaticRelProvider;
import com.belbeno.spring.hateoas.version.IVersionDeclarationProcessor;
import com.belbeno.spring.hateoas.version.IVersionFactory;
import com.belbeno.spring.hateoas.version.IVersionRequestProcessor;
import com.belbeno.spring.hateoas.version.SupportedVersionProcessor;
import com.belbeno.spring.hateoas.version.VersionedRequestHandlerMapping;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.hateoas.version.link.url.URLVersionRequestProcessor;
import com.belbeno.spring.mvc.MoreMediaTypes;
import com.belbeno.spring.mvc.converter.IConversionRegistrar;
import com.belbeno.spring.mvc.converter.TypeSafeIDConverterRegistrar;
import com.belbeno.spring.mvc.csv.MappingJackson2CSVHttpMessageConverter;
import com.belbeno.spring.mvc.error.FilteredExceptionHandlerExceptionResolver;
import com.belbeno.spring.mvc.handler.StaticResourceHandler;
import com.belbeno.spring.mvc.json.BeanFactoryInjectableValues;
import com.belbeno.spring.mvc.json.PathRestrictedMappingJackson2HttpMessageConverter;
import com.belbeno.spring.mvc.locale.LocalizedHTTPMessageConverter;
import com.belbeno.spring.mvc.locale.SessionAndHeaderLocaleResolver;
import com.belbeno.spring.mvc.request.IServerHttpRequestProvider;
import com.belbeno.spring.mvc.request.RequestContextServerHttpRequestProvider;
import com.belbeno.spring.mvc.request.condition.RequestConditionFactory;
import com.belbeno.spring.rest.error.response.ErrorResponseBuilderFactory;
import com.belbeno.spring.rest.error.response.naming.INameResolver;
import com.belbeno.spring.rest.error.response.naming.JacksonNameResolver;
import com.belbeno.spring.rest.json.JacksonRESTIntrospector;
import com.belbeno.spring.rest.json.RESTObjectMapperFactory;
import com.belbeno.spring.rest.json.view.JacksonRequestViewResponseBodyAdvice;
import com.belbeno.spring.rest.media.RESTMediaTypes;
import com.belbeno.spring.rest.resource.DiscoverableResourceProvider;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;
import com.belbeno.spring.rest.resource.assembler.RESTResourcesAssembler;
import com.belbeno.spring.rest.web.RESTPageableHandlerMethodArgumentResolver;
import com.belbeno.spring.rest.web.RESTSortHandlerMethodArgumentResolver;
import com.belbeno.spring.security.matcher.RequestConditionRequestMatcherAdapter;
import com.belbeno.spring.security.matcher.RequestMatcherFactory;
import com.belbeno.spring.security.matcher.RequestMatcherRequestConditionAdapter;
import com.belbeno.spring.validation.ValidationErrorMessageBuilder;
import com.belbeno.vmware.epsec.rest.EngineAgent;
import com.belbeno.vmware.epsec.rest.EngineFabricAgent;
import com.belbeno.vmware.epsec.rest.UpdatedAgent;
import com.belbeno.vmware.epsec.rest.UpdatedAgents;

import java.io.File;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.data.rest.webmvc.support.DelegatingHandlerMapping;
import org.springframework.data.web.PagedResourcesAssemblerArgumentResolver;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.hal.Jackson2HalModule;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.validation.DefaultMessageCodesResolver;
import org.springframework.validation.MessageCodesResolver;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.handler.AbstractHandlerMapping;
import org.springframework.web.servlet.handler.HandlerExceptionResolverComposite;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.servlet.mvc.WebContentInterceptor;
import org.springframework.web.servlet.mvc.annotation.ResponseStatusExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.HttpEntityMethodProcessor;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.resource.CachingResourceResolver;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;
import org.springframework.web.servlet.resource.ResourceResolver;
import org.springframework.web.servlet.resource.ResourceUrlProviderExposingInterceptor;
import org.springframework.web.servlet.resource.VersionResourceResolver;
import org.springframework.web.servlet.view.AbstractUrlBasedView;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.JstlView;

/**
 * Creates the Spring MVC Configuration.
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import({FilterConfig.class, SecurityConfig.class, ControllersConfig.class})
public class MVCConfig extends WebMvcConfigurationSupport
{   
    /**
     * The URI for the Session Info HTTP endpoint.
     */
    public static final String SESSION_INFO_URI = "/data/session/info";
    // Cache-Control header text that forbids caching and storing a response and forces
    // revalidation, exposed as a public constant for use outside this class.
    public static final String CACHE_CONTROL_NO_CACHE = "no-cache, no-store, must-revalidate";
    // Bean names are fixed as constants so other configuration can pick a specific converter or
    // mapper by name with @Qualifier, because several beans here share the same type, for example
    // three ObjectMapper beans.
    public static final String HAL_REST_MESSAGE_CONVERTER_BEAN_NAME = "halRESTMessageConverter";
    public static final String JSON_REST_MESSAGE_CONVERTER_BEAN_NAME = "jsonRESTMessageConverter";
    public static final String JSON_OBJECT_MAPPER_BEAN_NAME = "jsonObjectMapper";
    public static final String API_OBJECT_MAPPER_BEAN_NAME = "jsonRESTObjectMapper";

    // Ant patterns marking the REST API. The JSON and HAL converters use them to decide which
    // object mapper serialises a body. For example /api/3/assets matches the first pattern, while
    // /data/session/info matches neither and is handled by the non-API JSON converter.
    public static final String API_VERSION_3_ANT_PATH = "/api/3/**";
    public static final String API_VERSION_EXPERIMENTAL_ANT_PATH = "/api/experimental/**";
    public static final String[] REST_API_ANT_PATHS = { API_VERSION_3_ANT_PATH, API_VERSION_EXPERIMENTAL_ANT_PATH };

    private static final String DEFAULT_ENCODING = "UTF-8";
    // Static files that may be cached are sent with a max-age of 365 days, which is 31536000
    // seconds. All other static files get no-store together with must-revalidate.
    private static final CacheControl CACHING_CACHE_CONTROL = CacheControl.maxAge(365, TimeUnit.DAYS);
    private static final CacheControl NON_CACHING_CACHE_CONTROL = CacheControl.noStore().mustRevalidate();

    // Handed to the discoverability provider for run-time bean lookups.
    @Autowired
    private ApplicationContext m_applicationContext;

    // Install root of the console; htroot, htroot/locales and backups are all resolved under it.
    @Autowired
    @Qualifier("nscRootDirectory")
    private File m_nscRootDirectory;

    // Base message source. It backs the localized converter, the private API handler and the
    // error-handler beans, and it is the parent of errorResponseMessageSource.
    @Autowired
    private MessageSource m_messageSource;

    // Used by the non-API object mapper factory and by both the web and the public API exception
    // handlers.
    @Autowired
    private IVirtualHost m_virtualHost;

    @Autowired
    @Qualifier("serverCertificate")
    private Certificate m_serverCertificate;
    
    // Passed to the header-based locale resolver built in localeResolver.
    @Autowired
    private LocalizationService m_localizationService;

    @Bean
    public IServerHttpRequestProvider requestProvider()
    {
        // One provider for the current request, shared by the version processor, the object mapper
        // factories and the link builder factory.
        return new RequestContextServerHttpRequestProvider();
    }

    @Bean(name = "localeResolver")
    public SessionLocaleResolver localeResolver()
    {
        return new SessionAndHeaderLocaleResolver(
                Locale.US, new SupportedLocaleAcceptHeaderRequestLocaleResolver(
                        requestConditionFactory().paths("/api/**"),
                        m_localizationService));
    }

    @Bean
    public PeriodIgnoringPathMatcher periodIgnoringPathMatcher()
    {
        return new PeriodIgnoringPathMatcher();
    }

    @Bean
    public String staticWebResourcePrefix()
    {
        // Path prefix for static files. versionResourceResolver drops its first character to form
        // the fixed version string.
        return NSC.getStaticFileLocationPath();
    }

    @Bean
    public String webResourceRoot()
    {
        // The trailing slash matters: Spring resolves a relative resource against a URL resource
        // by replacing its last segment. Without the slash, htroot itself would be dropped when
        // files under it are looked up.
        return "file:" + new File(m_nscRootDirectory, "htroot").getAbsolutePath() + "/";
    }

    @Bean
    public WebCache webCache()
    {
        // Guava cache. When web caching is disabled in the environment config, the maximum size is
        // 0, which evicts every entry right after it is loaded, so every lookup misses. When
        // caching is enabled, it holds up to 300 entries and drops any entry not read for an hour.
        // recordStats keeps hit and miss counts readable.
        return new WebCache(CacheBuilder.newBuilder()
                .initialCapacity(100)
                .maximumSize(EnvironmentConfig.webCachingEnabled() ? 300 : 0)
                .expireAfterAccess(1, TimeUnit.HOURS)
                .recordStats()
                .build());
    }

    @Bean
    public CachingResourceResolver cachingResourceResolver()
    {
        // Wraps the same WebCache instance used by localizedResourceLoader and mvcBeanProvider, so
        // resolved static files and locale files share the 300 entry limit.
        return new CachingResourceResolver(webCache());
    }

    @Bean
    public StyleResourceResolver styleResourceResolver()
    {
        return new StyleResourceResolver(m_nscRootDirectory.toPath().resolve("htroot"));
    }

    @Bean
    public VersionResourceResolver versionResourceResolver()
    {
        // A fixed version strategy accepts request paths that begin with the version and removes
        // the version before resolving. With a prefix of /abc the version is abc, so
        // /abc/js/app.js is looked up as js/app.js for the listed file types. The prefix must hold
        // at least one character, or substring(1) throws during startup.
        return new VersionResourceResolver().addFixedVersionStrategy(staticWebResourcePrefix().substring(1),
                "/**/*.js", 
                "/**/*.css",
                "/**/*.js.map",
                "/**/*.css.map",
                "/**/*.woff2", 
                "/**/*.woff", 
                "/**/*.ttf", 
                "/**/*.eot", 
                "/**/*.svg");
    }

    @Bean
    public LocalizedResourceLoader localizedResourceLoader()
    {
        // Locale files are read from htroot/locales and cached in the shared WebCache.
        return new LocalizedResourceLoader(new File(m_nscRootDirectory, "htroot/locales"), webCache());
    }

    /**
     * Creates the Interceptor that supports mapping content settings to mapping patterns. This is used to disable
     * caching for all request paths.
     *
     * @return The Interceptor for applying cache settings.
     */

    @Bean
    public WebContentInterceptor webContentInterceptor()
    {
        WebContentInterceptor interceptor = new WebContentInterceptor();

        // The three patterns cover the root itself, any top-level path and any nested path. Every
        // request that passes through this interceptor is therefore told no-store and
        // must-revalidate.
        interceptor.addCacheMapping(CacheControl.noStore().mustRevalidate(), new String[] { "/", "/*", "/**/*" });
        // Matching against the full decoded path keeps the patterns independent of the servlet
        // mapping and of percent-encoded characters in the URL.
        interceptor.setAlwaysUseFullPath(true);
        interceptor.setUrlDecode(true);

        return interceptor;
    }

    @Bean
    public LoggingInterceptor loggingInterceptor()
    {
        // Registered after webContentInterceptor in addInterceptors, so it runs second.
        return new LoggingInterceptor();
    }

    /**
     * Creates the Spring MVC View Resolver. This View Resolver is used to determine how Spring MVC controllers find the
     * Views they use to render content.
     * 
     * @return The Spring ViewResolver.
     */
    @Bean(name = "viewResolver")
    public ViewResolver viewResolver()
    {
        final InternalResourceViewResolver resolver = new InternalResourceViewResolver()
        {
            @Override
            protected AbstractUrlBasedView buildView(String viewName) throws Exception
            {
                // Some controllers name their views with a leading "/": without it the path holds no
                // "//", which the security firewall refuses on the forward.
                return super.buildView(StringUtils.trimLeadingCharacter(viewName, '/'));
            }
        };

        // A view name such as home resolves to /WEB-INF/jsp/home.jsp and renders as a JSTL view.
        // Because of the override above, /home resolves to the same file.
        resolver.setViewClass(JstlView.class);
        resolver.setPrefix("/WEB-INF/jsp/");
        resolver.setSuffix(".jsp");

        return resolver;
    }

    /**
     * Creates the Spring MVC Multipart Resolver. This is used to work with file uploads.
     * 
     * @return The Multipart Resolver.
     */
    @Bean(name = "multipartResolver")
    public MultipartResolver multipartResolver()
    {
        // Relies on the Servlet container's own multipart parsing, so upload size limits come from
        // the servlet's multipart configuration rather than from this bean.
        return new StandardServletMultipartResolver();
    }

    /**
     * Creates the list of {@link org.springframework.http.converter.HttpMessageConverter}s that indicate the different
     * types of content the server understands.
     * 
     * @return The list of converters supported.
     */
    @Bean
    public List<HttpMessageConverter<?>> messageConverters()
    {
        // Order decides which converter wins: Spring walks the list and takes the first one that
        // can read or write the type and media type. stringConverter sits ahead of
        // localizedConverter, which supports the same four media types. The JSON converters come
        // before HAL and CSV. This same list feeds configureMessageConverters, httpEntityProcessor
        // and filteredHandlerExceptionResolver.
        return Collections.listOf(stringConverter(),
                localizedConverter(),
                resourceConverter(),
                marshallingConverter(),
                ajaxMessageConverter(),
                jsonMessageConverter(),
                jsonRESTMessageConverter(),
                halRESTMessageConverter(),
                csvJacksonHttpMessageConverter());
    }

    /**
     * Create the String Converter. This supports responses of various types such as plain text, HTML, XML, or JSON.
     * 
     * @return The String Converter.
     */
    @Bean
    public StringHttpMessageConverter stringConverter()
    {
        final StringHttpMessageConverter converter = new StringHttpMessageConverter(Charset.forName(DEFAULT_ENCODING));

        converter.setSupportedMediaTypes(Collections.listOf(MoreMediaTypes.TEXT_PLAIN_UTF8,
                                                            MoreMediaTypes.TEXT_XML_UTF8,
                                                            MediaType.TEXT_HTML,
                                                            MoreMediaTypes.APPLICATION_JSON_UTF8));
        // Stops the converter from adding an Accept-Charset header to each text response, which
        // would otherwise list every charset the JVM supports.
        converter.setWriteAcceptCharset(false);

        return converter;
    }

    @Bean
    public LocalizedHTTPMessageConverter localizedConverter()
    {
        // Built with the base message source and the same four UTF-8 text, XML, HTML and JSON
        // media types as stringConverter.
        final LocalizedHTTPMessageConverter converter = new LocalizedHTTPMessageConverter(
                Charset.forName(DEFAULT_ENCODING), m_messageSource);
        converter.setSupportedMediaTypes(Collections.listOf(MoreMediaTypes.TEXT_PLAIN_UTF8,
                MoreMediaTypes.TEXT_XML_UTF8,
                MediaType.TEXT_HTML,
                MoreMediaTypes.APPLICATION_JSON_UTF8));

        return converter;
    }

    @Bean
    public ResourceHttpMessageConverter resourceConverter()
    {
        return new ResourceHttpMessageConverter();
    }

    @Bean
    public AjaxHttpMessageConverter ajaxMessageConverter()
    {
        return new AjaxHttpMessageConverter();
    }

    @Primary
    @Bean(name = JSON_OBJECT_MAPPER_BEAN_NAME)
    public ObjectMapper jsonObjectMapper()
    {
        // Primary, so any injection point that asks for an ObjectMapper without a qualifier
        // receives this non-API mapper.
        return objectMapperFactory().newInstance();
    }

    @Bean
    public MappingJackson2HttpMessageConverter jsonMessageConverter()
    {
        // JSON converter for every path outside of the REST API paths.
        return new PathRestrictedMappingJackson2HttpMessageConverter(RequestMatcherRequestConditionAdapter.condition(
                RequestMatcherFactory.not(RequestConditionRequestMatcherAdapter
                        .matcher(requestConditionFactory()
                                .paths(REST_API_ANT_PATHS)))), jsonObjectMapper());
    }

    @Bean(name = API_OBJECT_MAPPER_BEAN_NAME)
    public ObjectMapper jsonRESTObjectMapper()
    {
        return apiObjectMapperFactory().newInstance();
    }

    @Bean(name = JSON_REST_MESSAGE_CONVERTER_BEAN_NAME)
    public MappingJackson2HttpMessageConverter jsonRESTMessageConverter()
    {
        // Uses the REST path condition that jsonMessageConverter negates, so the two JSON
        // converters apply to separate sets of paths and each uses its own mapper.
        return new PathRestrictedMappingJackson2HttpMessageConverter(requestConditionFactory().paths(REST_API_ANT_PATHS),
                                                                     jsonRESTObjectMapper());
    }

    @Bean
    public ObjectMapper halRESTObjectMapper()
    {
        // Gets its own instance from the API factory rather than reusing the jsonRESTObjectMapper
        // bean, so the HAL module and handler instantiator are added only here.
        ObjectMapper mapper = apiObjectMapperFactory().newInstance();

        mapper.registerModule(new Jackson2HalModule());
        // The HAL instantiator is given a StaticRelProvider with resource and resources, and no
        // curie provider.
        mapper.setHandlerInstantiator(new Jackson2HalModule.HalHandlerInstantiator(
                new StaticRelProvider("resource", "resources"), null));
        return mapper;
    }

    @Bean(name = HAL_REST_MESSAGE_CONVERTER_BEAN_NAME)
    public MappingJackson2HttpMessageConverter halRESTMessageConverter()
    {
        final PathRestrictedMappingJackson2HttpMessageConverter converter =
                new PathRestrictedMappingJackson2HttpMessageConverter(requestConditionFactory()
                        .paths(REST_API_ANT_PATHS), halRESTObjectMapper());

        // Restricted to HAL JSON in UTF-8, and through the path condition to the REST API patterns
        // only.
        converter.setSupportedMediaTypes(
                Collections.listOf(RESTMediaTypes.APPLICATION_HAL_JSON_UTF8));

        return converter;
    }

    @Bean
    public CsvMapper csvObjectMapper()
    {
        CsvMapper mapper = csvObjectMapperFactory().newInstance();
        
        // IGNORE_UNKNOWN lets the CSV generator skip properties that have no column in the schema
        // instead of failing. NON_ABSENT leaves out null values and empty Optional-style
        // references.
        mapper.configure(JsonGenerator.Feature.IGNORE_UNKNOWN, true);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_ABSENT);
        
        return mapper;
    }
    
    @Bean
    public MappingJackson2CSVHttpMessageConverter csvJacksonHttpMessageConverter()
    {
        // Writes text/csv with the dedicated CSV mapper built from csvObjectMapperFactory.
        MappingJackson2CSVHttpMessageConverter converter = new MappingJackson2CSVHttpMessageConverter(
                csvObjectMapper(), Link.class);
        
        converter.setSupportedMediaTypes(Collections.listOf(RESTMediaTypes.TEXT_CSV));
        
        return converter;
    }

    /**
     * Creates the Marshalling Converter for JAXB.
     * 
     * @return The Marshalling Converter for JAXB.
     */
    @Bean
    public MarshallingHttpMessageConverter marshallingConverter()
    {
        final Jaxb2Marshaller marshaller = new Jaxb2Marshaller();

        // The JAXB context is built for just these four classes. The converter reads and writes
        // UTF-8 text/xml and application/xml.
        marshaller.setClassesToBeBound(EngineAgent.class, EngineFabricAgent.class, UpdatedAgent.class,
                                       UpdatedAgents.class);

        final MarshallingHttpMessageConverter converter = new MarshallingHttpMessageConverter(marshaller);

        converter.setSupportedMediaTypes(
                Collections.listOf(MoreMediaTypes.TEXT_XML_UTF8, MoreMediaTypes.APPLICATION_XML_UTF8));

        return converter;
    }

    @Bean
    public HttpEntityMethodProcessor httpEntityProcessor()
    {
        // Shares the converter list, so ResponseEntity and HttpEntity return values go through the
        // same converter selection order as other bodies.
        return new HttpEntityMethodProcessor(messageConverters());
    }

    /**
     * Creates the {@link DefaultExceptionHandler} that can handle any exception not already resolved by another
     * exception handler.
     *
     * @return The {@link DefaultExceptionHandler}.
     */
    @Bean
    public DefaultExceptionHandler defaultExceptionHandler()
    {
        // Uses the session-and-header locale resolver and the error message source to produce its
        // messages.
        return new DefaultExceptionHandler(localeResolver(), errorResponseMessageSource());
    }

    @Bean
    public WebExceptionHandler webExceptionHandler()
    {
        return new WebExceptionHandler(m_virtualHost, errorResponseMessageSource());
    }

    @Bean
    public PrivateAPIExceptionHandler privateAPIExceptionHandler()
    {
        return new PrivateAPIExceptionHandler(m_messageSource);
    }

    @Bean
    public PublicAPIExceptionHandler publicAPIExceptionHandler()
    {
        return new PublicAPIExceptionHandler(errorResponseBuilderFactory(),
                jsonPropertyNameResolver(),
                m_virtualHost);
    }

    @Bean
    public HandlerExceptionResolver filteredHandlerExceptionResolver()
    {
        return new FilteredExceptionHandlerExceptionResolver(argumentResolvers(),
                null,
                messageConverters(),
                new String[] { "/data/**" });
    }

    @Bean
    public JacksonRESTIntrospector jacksonIntrospector()
    {
        return new JacksonRESTIntrospector();
    }

    @Bean
    public INameResolver jsonPropertyNameResolver()
    {
        // Built on the primary non-API mapper together with the version processor and
        // introspector. The same instance is shared by errorResponseBuilderFactory and
        // publicAPIExceptionHandler.
        return new JacksonNameResolver(jsonObjectMapper(),
                                       supportedVersionProcessor(),
                                       jacksonIntrospector());
    }

    @Bean
    public ErrorResponseBuilderFactory errorResponseBuilderFactory()
    {
        return new ErrorResponseBuilderFactory(errorResponseMessageSource(), jsonPropertyNameResolver());
    }

    @Bean
    public ValidationErrorMessageBuilder validationErrorMessageBuilder()
    {
        return new ValidationErrorMessageBuilder(errorResponseMessageSource());
    }

    @Bean
    public MessageSource errorResponseMessageSource()
    {
        // Codes are looked up first in the errors bundles on the classpath. Any code missing there
        // is resolved through the base message source set as parent. No cache time is set, so the
        // bundles are loaded once and kept.
        ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
        source.setBasenames("classpath:com/belbeno/nexpose/nsc/api/errors");
        source.setParentMessageSource(m_messageSource);
        // UTF-8 lets the bundle files hold non-Latin text directly.
        source.setDefaultEncoding("UTF-8");
        return source;
    }

    @Bean
    public IVersionFactory<APIVersion> versionFactory()
    {
        // Turns the version text captured from the URL by versionRequestProcessor into an
        // APIVersion.
        return APIVersion::fromInteger;
    }

    @Bean
    public IVersionRequestProcessor<APIVersion> versionRequestProcessor()
    {
        // The single group captures the word after /api/. /api/3/assets gives 3,
        // /nsc/api/experimental gives experimental, and a bare /api/3 also matches through the $
        // branch. /apiary/3 does not match, because the group must directly follow /api/.
        return new URLVersionRequestProcessor<>(versionFactory(), Pattern.compile("(?:.*)/api/(\\w+)(?:/.*|$)"));
    }

    @Bean
    public IVersionDeclarationProcessor<APIVersion> versionDeclarationProcessor()
    {
        return new SupportedAnnotationVersionDeclarationProcessor();
    }

    @Bean
    public SupportedVersionProcessor<APIVersion> supportedVersionProcessor()
    {
        // Combines the current request, the URL version parser and the annotation declarations.
        // The name resolver, the object mapper factories and the discoverability provider all
        // share this one instance.
        return new SupportedVersionProcessor<>(requestProvider(), versionRequestProcessor(),
                versionDeclarationProcessor());
    }

    @Bean
    public List<HandlerMethodArgumentResolver> argumentResolvers()
    {
        // These three resolvers are appended in this order in addArgumentResolvers and passed to
        // filteredHandlerExceptionResolver.
        return Collections.listOf(pageableResolver(), sortResolver(), pagedResourcesAssemblerArgumentResolver());
    }

    @Bean
    public BeanFactoryInjectableValues<ApplicationContext> beanFactoryInjectableValues()
    {
        return new BeanFactoryInjectableValues<>(getApplicationContext());
    }

    @Bean
    public ObjectMapperFactory objectMapperFactory()
    {
        return new ObjectMapperFactory(m_virtualHost, m_serverCertificate);
    }

    @Bean
    public APIObjectMapperFactory apiObjectMapperFactory()
    {
        return new APIObjectMapperFactory(m_messageSource, requestProvider(), supportedVersionProcessor(),
                                          jacksonIntrospector(), beanFactoryInjectableValues());
    }

    @Bean
    public RESTObjectMapperFactory<APIVersion, CsvMapper> csvObjectMapperFactory()
    {
        // CsvMapper::new fixes the mapper type. The other inputs match apiObjectMapperFactory,
        // except that there are no injectable values.
        return new RESTObjectMapperFactory<>(CsvMapper::new, m_messageSource, requestProvider(),
                supportedVersionProcessor(), jacksonIntrospector());
    }

    @Bean
    public List<IConversionRegistrar> conversionRegistrars()
    {
        // Applied in this order to the conversion service in mvcConversionService.
        return Collections.listOf(new TypeSafeIDConverterRegistrar(), new AssetModelConverterRegistrar());
    }
    
    @Bean
    public URLVersionLinkBuilderFactory<APIVersion> versionedLinkBuilderFactory()
    {
        // Uses the same conversion service, pageable and sort resolvers, request provider and URL
        // version processor as request handling.
        return new URLVersionLinkBuilderFactory<APIVersion>(
                mvcConversionService(),
                pageableResolver(),
                sortResolver(),
                requestProvider(),
                versionRequestProcessor());
    }
    
    @Bean
    public DiscoverableResourceProvider<APIVersion> discoverabilityProvider()
    {
        return new DiscoverableResourceProvider<>(
                versionedLinkBuilderFactory(),
                supportedVersionProcessor(),
                m_applicationContext);
    }

    @Bean
    public APIViews propertyViewProvider()
    {
        return new APIViews();
    }

    @Bean
    public JacksonRequestViewResponseBodyAdvice propertyProfileResponseBodyAdvice()
    {
        JacksonRequestViewResponseBodyAdvice advice = new JacksonRequestViewResponseBodyAdvice(propertyViewProvider());
        return advice;
    }

    @Bean
    public RESTSortHandlerMethodArgumentResolver sortResolver()
    {
        return new RESTSortHandlerMethodArgumentResolver();
    }
    
    @Bean
    public RESTPageableHandlerMethodArgumentResolver pageableResolver()
    {
        // Takes the sortResolver bean, so paging and sorting read request parameters through one
        // shared sort resolver.
        return new RESTPageableHandlerMethodArgumentResolver(sortResolver());
    }
    
    @Primary
    @Bean
    public RESTResourcesAssembler<?> resourcesAssembler()
    {
        return new RESTResourcesAssembler<>();
    }

    @Bean
    public RESTPagedResourcesAssembler<?> pagedResourcesAssembler()
    {
        return new RESTPagedResourcesAssembler<>(pageableResolver(), null);
    }
    
    @Bean
    public PagedResourcesAssemblerArgumentResolver pagedResourcesAssemblerArgumentResolver()
    {
        return new PagedResourcesAssemblerArgumentResolver(pageableResolver(), versionedLinkBuilderFactory());
    }
    
    @Bean
    public PathMatcher pathMatcher()
    {
        return new AntPathMatcher();
    }
    
    @Bean
    public RequestConditionFactory requestConditionFactory()
    {
        // Paths are matched with the MVC URL path helper and a plain AntPathMatcher, not with the
        // period-ignoring matcher used by requestMappingHandlerMapping.
        return new RequestConditionFactory(mvcUrlPathHelper(), pathMatcher());
    }

    @Bean
    public MVCAvoidUsingMeBeanProvider mvcBeanProvider()
    {
        // Each setter's return value is kept and used for the next call, so the provider returned
        // at the end is the one that received all three settings.
        MVCAvoidUsingMeBeanProvider provider = new MVCAvoidUsingMeBeanProvider();
        provider = provider.setRequestMappingHandlerMapping(requestMappingHandlerMapping());
        provider = provider.setWebCache(webCache());
        provider = provider.setLocalizedResourceLoader(localizedResourceLoader());
        return provider;
    }
    
    @Bean
    public MultitenantUserErrorHandler multitenantUserErrorHandler()
    {
        // This handler and the five that follow are all built the same way, each given the base
        // message source through its setter.
        final MultitenantUserErrorHandler handler = new MultitenantUserErrorHandler();
        handler.setMessageSource(m_messageSource);
        return handler;
    }

    @Bean
    public TagErrorHandler tagErrorHandler()
    {
        final TagErrorHandler handler = new TagErrorHandler();
        handler.setMessageSource(m_messageSource);
        return handler;
    }
    
    @Bean
    public ScanEngineErrorHandler scanEngineErrorHandler()
    {
        final ScanEngineErrorHandler handler = new ScanEngineErrorHandler();
        handler.setMessageSource(m_messageSource);
        return handler;
    }
    
    @Bean
    public SiloErrorHandler siloErrorHandler()
    {
        final SiloErrorHandler handler = new SiloErrorHandler();
        handler.setMessageSource(m_messageSource);
        return handler;
    }
    
    @Bean
    public SiloProfileErrorHandler siloProfileErrorHandler()
    {
        final SiloProfileErrorHandler handler = new SiloProfileErrorHandler();
        handler.setMessageSource(m_messageSource);
        return handler;
    }
    
    @Bean
    public ErrorCodeExceptionHandler errorCodeExceptionHandler()
    {
        final ErrorCodeExceptionHandler handler = new ErrorCodeExceptionHandler();
        handler.setMessageSource(m_messageSource);
        return handler;
    }
    
    @Bean(name = "handlerMapping")
    public DelegatingHandlerMapping handlerMappings()
    {
        // Request mappings come before static resources in the delegate list, which matches their
        // order values of 0 and Integer.MAX_VALUE - 1.
        return new DelegatingHandlerMapping(
                Collections.listOf(requestMappingHandlerMapping(), resourceHandlerMapping()));
    }
    
    /*
     * Implementations for WebMvcConfigurationSupport
     */
    
    @Override
    @Bean
    @Primary
    public DefaultFormattingConversionService mvcConversionService()
    {
        // Starts from Spring's default converters and formatters, then each registrar adds its
        // converters on top in list order. For the same source and target pair, a later
        // registration takes precedence.
        final DefaultFormattingConversionService conversionService = new DefaultFormattingConversionService();
        conversionRegistrars().forEach(registrar -> registrar.registerConverters(conversionService));
        return conversionService;
    }
    
    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers)
    {
        // Spring places custom resolvers after its built-in ones, so a built-in resolver wins for
        // any parameter type that both support.
        argumentResolvers.addAll(argumentResolvers());
    }
    
    @Override
    @Bean
    public HandlerMapping resourceHandlerMapping()
    {
        // Replaces Spring's registry-based resource mapping with the hand-built one, then applies
        // the usual MVC path matcher, URL path helper and CORS settings.
        final AbstractHandlerMapping resourceHandlerMapping = getResourceHandlerMapping();
        resourceHandlerMapping.setPathMatcher(mvcPathMatcher());
        resourceHandlerMapping.setUrlPathHelper(mvcUrlPathHelper());
        // Only the resource URL exposing interceptor is set here, so webContentInterceptor and
        // loggingInterceptor do not run for static files. Their Cache-Control header comes from
        // each handler instead.
        resourceHandlerMapping.setInterceptors(new HandlerInterceptor[] { new ResourceUrlProviderExposingInterceptor(mvcResourceUrlProvider()) });
        resourceHandlerMapping.setCorsConfigurations(getCorsConfigurations());
        return resourceHandlerMapping;        
    }
    
    @Override
    protected void addInterceptors(InterceptorRegistry registry)
    {
        // The two interceptors are added in this order, so the no-store headers are set in
        // preHandle before the logging interceptor runs.
        super.addInterceptors(registry);

        registry.addInterceptor(webContentInterceptor());
        registry.addInterceptor(loggingInterceptor());
    }
    
    @Override
    protected void configureMessageConverters(List<HttpMessageConverter<?>> converters)
    {
        // Adding to the list suppresses Spring's default converters, which are only registered
        // when this list is left empty.
        converters.addAll(messageConverters());
    }
    
    @Override
    public RequestMappingHandlerMapping requestMappingHandlerMapping()
    {
        // Controllers are matched through the versioned mapping, which uses the URL version parser
        // and the declared supported versions.
        VersionedRequestHandlerMapping requestMappingHandlerMapping = new VersionedRequestHandlerMapping(
                versionRequestProcessor(), versionDeclarationProcessor());
        
        // Order 0 puts this mapping ahead of the static resource mapping. getInterceptors returns
        // the interceptors registered in addInterceptors plus Spring's own.
        requestMappingHandlerMapping.setOrder(0);
        requestMappingHandlerMapping.setInterceptors(getInterceptors());
        requestMappingHandlerMapping.setPathMatcher(periodIgnoringPathMatcher());
        requestMappingHandlerMapping.setUrlPathHelper(mvcUrlPathHelper());
        requestMappingHandlerMapping.setContentNegotiationManager(mvcContentNegotiationManager());
        
        return requestMappingHandlerMapping;
    }

    @Primary
    @Bean(name = "handlerExceptionResolver")
    @Override
    public HandlerExceptionResolver handlerExceptionResolver()
    {
        // The filtered resolver is tried first, then the response status resolver, and
        // defaultExceptionHandler comes last to take anything left over. Order 0 places the
        // composite ahead of other resolvers.
        List<HandlerExceptionResolver> exceptionResolvers = new ArrayList<>();
        exceptionResolvers.add(filteredHandlerExceptionResolver());

        ResponseStatusExceptionResolver responseStatusExceptionResolver = new ResponseStatusExceptionResolver();
        // Reason text on @ResponseStatus exceptions is looked up as a message code in the error
        // message source. If no message is found, the text itself is used.
        responseStatusExceptionResolver.setMessageSource(errorResponseMessageSource());
        exceptionResolvers.add(responseStatusExceptionResolver);
        exceptionResolvers.add(defaultExceptionHandler());

        HandlerExceptionResolverComposite composite = new HandlerExceptionResolverComposite();

        composite.setOrder(0);
        composite.setExceptionResolvers(exceptionResolvers);

        return composite;
    }
    
    @Override
    protected MessageCodesResolver getMessageCodesResolver()
    {
        // The default format builds codes from most to least specific. A NotNull error on a String
        // field name of object user yields NotNull.user.name, NotNull.name,
        // NotNull.java.lang.String and NotNull.
        return new DefaultMessageCodesResolver();
    }
    
    protected AbstractHandlerMapping getResourceHandlerMapping()
    {
        // A LinkedHashMap keeps registration order. A path registered twice keeps only the later
        // handler.
        final Map<String, HttpRequestHandler> urlMap = new LinkedHashMap<String, HttpRequestHandler>();

        // Backup downloads are served from the backups directory without the caching resolver and
        // with no-store headers.
        registerResourceHttpRequestHandlers(urlMap,
                                            "file:" + new File(m_nscRootDirectory, "backups").getAbsolutePath() + "/",
                                            false,
                                            "/admin/global/download-backup/**");
        registerResourceHttpRequestHandlers(
                urlMap,
                webResourceRoot(),
                true,
                anyPathsFor("css",
                            "png",
                            "js",
                            "gif",
                            "jpg",
                            "jpeg",
                            "svg",
                            "ico",
                            "ttf",
                            "otf",
                            "xml",
                            "txt",
                            "woff",
                            "woff2",
                            "eot",
                            "map",
                            "partial",
                            "json"));

        final SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping();

        // Integer.MAX_VALUE - 1 places this mapping after the request mapping at order 0, so a
        // controller mapping for the same path is found first.
        mapping.setOrder(Integer.MAX_VALUE - 1);
        mapping.setUrlMap(urlMap);

        return mapping;
    }
    
    private void registerResourceHttpRequestHandlers(final Map<String, HttpRequestHandler> urlMap,
            final String location,
            final boolean cacheable,
            final String... paths)
    {
        // The location is resolved once and shared by every path's handler, although each path
        // still gets its own handler instance.
        final Resource resource = getApplicationContext().getResource(location);

        for (final String path : paths)
        {
            urlMap.put(path, newResourceHttpRequestHandler(resource, cacheable));
        }
    }
    
    private ResourceHttpRequestHandler newResourceHttpRequestHandler(final Resource resource,
    		final boolean cacheable)
	{
	    final StaticResourceHandler requestHandler = new StaticResourceHandler();
	
	    requestHandler.setResourceResolvers(getResolvers(cacheable));
	    requestHandler.setResourceTransformers(java.util.Collections.emptyList());
	    requestHandler.setLocations(Collections.listOf(resource));
	    // Cacheable handlers send max-age=31536000; the others send no-store, must-revalidate.
	    requestHandler.setCacheControl(cacheable ? CACHING_CACHE_CONTROL : NON_CACHING_CACHE_CONTROL);
	    requestHandler.setServletContext(getServletContext());
	    requestHandler.setApplicationContext(getApplicationContext());
	    
	    try
	    {
	        // afterPropertiesSet must be called here because these handlers are not container
	        // beans. Its checked exception is wrapped so that a failure stops context startup.
	        requestHandler.afterPropertiesSet();
	    }
	    catch (final Exception e)
	    {
	        throw new BeanInitializationException("Failed to init ResourceHttpRequestHandler", e);
	    }
	    
	    return requestHandler;
	}

	private List<ResourceResolver> getResolvers(boolean cacheable)
    {
        // Resolvers form a chain tried in list order. The caching resolver goes first so that a
        // hit skips the rest. Versioned paths are then stripped of their version before the style
        // resolver searches htroot. Non-cacheable handlers, such as the one for backups, skip the
        // cache entirely.
        final List<ResourceResolver> resolvers = new ArrayList<>();

        if (cacheable)
        {
            resolvers.add(cachingResourceResolver());
        }
        
        resolvers.add(versionResourceResolver());
        resolvers.add(styleResourceResolver());
        
        return resolvers;
    }

    private String[] anyPathsFor(String... extensions)
    {
        final String[] pathPatterns = new String[extensions.length];

        for (int i = 0, extensionsLength = extensions.length; i < extensionsLength; i++)
        {
            final String extension = extensions[i];

            pathPatterns[i] = "/**/*." + extension;
        }

        return pathPatterns;
    }
}
