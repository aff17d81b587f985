/*
 * Builds the web security setup: beans for authentication, sessions, CSRF tokens, saved requests
 * and error handling, and the HTTP filter chain that joins them. A login posts to
 * /data/user/login, goes through the authentication manager to the user-manager provider, and ends
 * in one handler for both success and failure. REST API paths get exception-resolving error
 * responses and a StatelessSessionFilter, while other paths are redirected to the virtual host's
 * login page. Bean methods call each other, and because the class is a @Configuration each call
 * returns the one shared bean. init hands the built chain's session strategy and context
 * repository to the MVC bean provider.
 */
package com.belbeno.nexpose.nsc.web.config;

import static com.belbeno.lang.Properties.isPropertyEnabled;
import static com.belbeno.spring.security.matcher.RequestConditionRequestMatcherAdapter.matcher;
import static com.belbeno.spring.security.matcher.RequestMatcherFactory.and;
import static com.belbeno.spring.security.matcher.RequestMatcherFactory.not;
import static com.belbeno.spring.security.matcher.RequestMatcherFactory.or;

import com.google.common.eventbus.EventBus;
import com.belbeno.nex.container.GrantedAuthorities;
import com.belbeno.nex.container.tomcat.session.TomcatSessionRegistry;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nexpose.admin.PasswordPolicyService;
import com.belbeno.nexpose.nsc.EnvironmentConfig;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.nsc.legacy.MVCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.nexpose.nsc.web.security.AnonymizingSessionRegistry;
import com.belbeno.nexpose.nsc.web.security.RedirectingSessionStateAuthenticationHandler;
import com.belbeno.nexpose.nsc.web.security.RequestAuthenticationDetailsSource;
import com.belbeno.nexpose.nsc.web.security.SessionAnonymizer;
import com.belbeno.nexpose.nsc.web.security.SessionListener;
import com.belbeno.nexpose.nsc.web.security.UserManagerAuthenticationProvider;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.spring.mvc.request.condition.RequestConditionFactory;
import com.belbeno.spring.rest.auth.ExceptionResolvingAuthenticationEntryPoint;
import com.belbeno.spring.rest.security.RESTLogoutSuccessHandler;
import com.belbeno.spring.security.csrf.CSRFMultipartFilter;
import com.belbeno.spring.security.filter.DoubleSubmitCookieCSRFilter;
import com.belbeno.spring.security.filter.StatelessSessionFilter;
import com.belbeno.spring.security.handler.ExceptionResolvingAccessDeniedHandler;
import com.belbeno.spring.security.handler.ExceptionResolvingAuthenticationFailureHandler;
import com.belbeno.spring.security.session.DoubleSubmitCookieCSRFTokenProvider;
import com.belbeno.spring.security.session.HttpSessionAwareSessionRegistry;
import com.belbeno.usermanage.IUserManager;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.session.SessionManagementFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.LocaleResolver;

@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(securedEnabled = true)
public class SecurityConfig extends WebSecurityConfigurerAdapter implements InitializingBean {

	/**
	 * Session name to be used by the CSRF Filter
	 */
	public static final String SESSION_ID_NAME = "nexposeCCSessionID";

	public static final String SILO_ID_PARAMETER_NAME = "nexposeccsiloid";

	public static final String TOKEN_PARAMETER_NAME = "nexposecctoken";

	public static final String SILO_ID_HEADER_NAME = "Silo";
	
	/** Name of the new password parameter **/
	public static final String NEW_PASSWORD_PARAMETER_NAME = "newpassword";

	/** Maximum file size allowed for upload **/
	public static final int MAX_UPLOAD_SIZE = Integer.MAX_VALUE; // ~ 2 GB

	public static final int MAX_UPLOAD_SAVE_SIZE = Integer.MAX_VALUE; // ~ 2 GB

	/** The name of the bean that we want to be the authentication manager */
	private static final String AUTHENTICATION_MANAGER_BEAN_NAME = "authenticationManager";

	/**
	 * Fields are injected after construction, so they are null in the constructor and may only be
	 * used from the bean, configure and init methods.
	 */
	@Autowired
	private NSCConfig m_nscConfig;
	@Autowired
	private MaintenanceManager m_maintenanceManager;
	@Autowired
	private IVirtualHost m_virtualHost;
	@Autowired
	private LocaleResolver m_localeResolver;
	@Autowired
	private RequestConditionFactory m_conditionFactory;
	@Autowired
	private HandlerExceptionResolver m_handlerExceptionResolver;
	@Autowired
	private IUserManager m_userManager;
	@Autowired
	private UserService m_userService;
	/**
	 * The qualifier picks the bean named adminUserRepository when more than one UserRepository
	 * bean exists.
	 */
	@Autowired @Qualifier("adminUserRepository")
	private UserRepository m_userRepository;
	@Autowired
	private UserPrivilegeRepository m_userPrivilegeRepository;
	@Autowired
	private SiloRepository m_siloRepository;
	@Autowired
	private RoleRepository m_roleRepository;

	@Autowired
	private PasswordPolicyService m_passwordPolicyService;
	@Autowired
	private EventBus m_eventBus;
	@Autowired 
	private MVCAvoidUsingMeBeanProvider m_mvcBeanProvider;
	@Autowired 
	private MultipartResolver m_multipartResolver;

	@Bean
	public SessionListener sessionListener() {
		// The cast requires the registry bean to be an HttpSessionAwareSessionRegistry, or bean
		// creation fails with ClassCastException; this same listener is registered with the user
		// service in afterPropertiesSet.
		return new SessionListener((HttpSessionAwareSessionRegistry) sessionRegistry(), m_eventBus);
	}

	@Bean
	public AuthenticationProvider authenticationProvider() {
		// The lambda passes each key straight to the static NSC.setAuthServiceResolution, so the
		// provider needs no reference to NSC.
		return new UserManagerAuthenticationProvider(m_nscConfig, m_maintenanceManager, m_userManager, (key) -> NSC.setAuthServiceResolution(key), m_userRepository, m_userPrivilegeRepository, m_siloRepository, m_roleRepository, m_passwordPolicyService);
	}

	@Bean
	public ExceptionResolvingAuthenticationFailureHandler authFailureHandler(){
		return new ExceptionResolvingAuthenticationFailureHandler(m_handlerExceptionResolver);
	}

	@Bean
	public RESTLogoutSuccessHandler logoutSuccessHandler(){
		return new RESTLogoutSuccessHandler();
	}

	@Bean
	public ExceptionResolvingAccessDeniedHandler accessDeniedHandler() {
		return new ExceptionResolvingAccessDeniedHandler(m_handlerExceptionResolver);
	}

	@Bean
	public AuthenticationEntryPoint authenticationEntryPoint() {
		// LinkedHashMap keeps insertion order, and the delegating entry point uses the first
		// matcher that matches, so REST paths are tested first. Example: an unauthenticated call
		// to a REST API path gets a resolved exception response, while an unauthenticated request
		// for an HTML page is redirected to the login page.
		LinkedHashMap<RequestMatcher, AuthenticationEntryPoint> entryPoints = new LinkedHashMap<>();
		entryPoints.put(matcher(m_conditionFactory.paths(MVCConfig.REST_API_ANT_PATHS)),
				new ExceptionResolvingAuthenticationEntryPoint(m_handlerExceptionResolver));
		entryPoints.put(not(matcher(m_conditionFactory.paths(MVCConfig.REST_API_ANT_PATHS))),
				loginEntryPoint());
		DelegatingAuthenticationEntryPoint delegatingAuthenticationEntryPoint = new DelegatingAuthenticationEntryPoint(entryPoints);
		// A path matcher and its negation are registered above, so one of them matches any request
		// and this default is only a fallback.
		delegatingAuthenticationEntryPoint.setDefaultEntryPoint(loginEntryPoint());
		return delegatingAuthenticationEntryPoint;
	}

	@Bean
	public LoginUrlAuthenticationEntryPoint loginEntryPoint(){
		// The constructor value is only the starting URL; overriding getLoginFormUrl reads the
		// virtual host on every redirect, so a later change of its default login page takes effect
		// without rebuilding this bean.
		return new LoginUrlAuthenticationEntryPoint(m_virtualHost.getDefaultLoginPage()) {
			@Override
			public String getLoginFormUrl() {
				return m_virtualHost.getDefaultLoginPage();
			}
		};
	}

	@Bean
	public DoubleSubmitCookieCSRFTokenProvider csrfTokenProvider() {
		// The same name is passed as both arguments and is also the cookie deleted on logout.
		return new DoubleSubmitCookieCSRFTokenProvider(SESSION_ID_NAME, SESSION_ID_NAME);
	}

	@Bean
	public SessionAnonymizer sessionAnonymizer(){
		return new SessionAnonymizer();
	}

	@Bean
	public TomcatSessionRegistry sessionRegistry(){
		// sessionListener, configure and init all call this method and get this same instance,
		// which wraps the shared anonymizer bean.
		return new AnonymizingSessionRegistry(sessionAnonymizer());
	}

	@Bean
	public RedirectingSessionStateAuthenticationHandler authenticationHandler(){
		// Shares the requestCache bean with the filter chain, so the handler sees the requests the
		// chain saved before redirecting to login.
		return new RedirectingSessionStateAuthenticationHandler(m_virtualHost, requestCache(), m_localeResolver, m_userService);
	}

	@Bean
	public RequestAuthenticationDetailsSource authenticationDetailsSource(){
		return new RequestAuthenticationDetailsSource();
	}

	@Bean
	public HttpSessionRequestCache requestCache(){
		// A request is saved for replay after login only if both parts hold: it is a page or
		// report path, and it is not /starting.*. Example: /site/index.html is saved,
		// /starting.html is not, and /data/foo matches neither page pattern so it is not saved.
		HttpSessionRequestCache cache = new HttpSessionRequestCache();
		cache.setRequestMatcher(and(
				or(
						matcher(m_conditionFactory.paths("**/*.html", "**/*.jsp")),
						matcher(m_conditionFactory.paths("**/reports/**/*"))
				),
				not(matcher(m_conditionFactory.paths("/starting.*")))));
		return cache;
	}

	@Bean
	public BasicAuthenticationFilter basicFilter() throws Exception {
		// authenticationManager() is the manager built from
		// configure(AuthenticationManagerBuilder); the details source gives Basic logins the same
		// request details that form login gets.
		BasicAuthenticationFilter authFilter = new BasicAuthenticationFilter(authenticationManager());
		authFilter.setAuthenticationDetailsSource(authenticationDetailsSource());
		return authFilter;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs after field injection, so m_userService is already set when the listener bean is
		// handed to it.
		m_userService.setUserListener(sessionListener());
	}

	@Override
	@Bean(name = { AUTHENTICATION_MANAGER_BEAN_NAME })
	public AuthenticationManager authenticationManagerBean() throws Exception {
		return super.authenticationManagerBean();
	}

	@Override
	protected void configure(AuthenticationManagerBuilder auth) throws Exception {
		// The user-manager provider is the single provider registered here, so form and Basic
		// logins both go through it.
		auth.authenticationProvider(authenticationProvider());
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {

		// Each header is added unless its system property is enabled; an enabled property turns
		// the header off.
		if (!isPropertyEnabled("com.belbeno.nexpose.nsc.web.xcontenttype.nosniff.disabled")) {
			http.headers().contentTypeOptions();
		}
		
		if (!isPropertyEnabled("com.belbeno.nexpose.nsc.web.xssprotection.disabled")) {
			http.headers().xssProtection();
		}

		if(!EnvironmentConfig.developmentMode()){
			http.authorizeRequests().antMatchers("/api/3/**").denyAll();
		}

		http
				.requestCache().requestCache(requestCache())
				.and()
				.csrf().disable()
				.addFilterBefore(new CSRFMultipartFilter(m_multipartResolver, csrfTokenProvider(), accessDeniedHandler(), m_handlerExceptionResolver), CsrfFilter.class)
				.addFilterAfter(new DoubleSubmitCookieCSRFilter(
						and(matcher(m_conditionFactory.methods(RequestMethod.PUT, RequestMethod.DELETE, RequestMethod.POST)),
								not(matcher(m_conditionFactory.paths("/data/user/login",
										"/data/login/authErrorMsg",
										"/data/login/siloSelect",
										"/data/startupMessage",
										"/data/vmware/2.0/agents/**",
										"/api/**")))), m_multipartResolver, csrfTokenProvider(), accessDeniedHandler()), CsrfFilter.class)
				.exceptionHandling()
					.authenticationEntryPoint(authenticationEntryPoint())
					.accessDeniedHandler(accessDeniedHandler())
				.and()
				.authorizeRequests()
					.antMatchers("/admin/global/**").hasAuthority(GrantedAuthorities.ADMIN_AUTHORITY.getAuthority())					// must come before the other rules so it takes priority
					.antMatchers("/**/scripts/nexpose-features.js").authenticated()							// requires authentication
					.antMatchers("/login.*").not().authenticated()
					.antMatchers("/**/scripts/**","/**/images/**","/**/locales/**","/**/style/**","/**/help/**","/**/yui/**","/**/vmware/**","/**/vendor/fonts/**", // static resources
							"/starting.*", "/logout.*", "/startup.*", "/maintenance-login.*", "/reset-password.*", "/index.*", "/robots.txt", 					// public pages
							"/data/user/login","/data/login/authErrorMsg","/data/login/siloSelect","/data/startupMessage",           							// login data
							"/data/*/calendar/ics/*" , 																										// report scheduler calendar data, singular '*' matches all silos
							"/nse/ovf/**",
							"/api/root", "/api/*/root", "/api/*/xml"																						// public REST API entry points
					).permitAll() 
					.antMatchers("/data/session/**").authenticated().antMatchers("/data/application-details/**").authenticated()	// only need authentication
					.anyRequest().hasAuthority(GrantedAuthorities.SECURITY_CONSOLE_AUTHORITY.getAuthority()) 						// everything else needs security console authority
				.and()
					.logout()
					.logoutRequestMatcher(matcher(m_conditionFactory.paths("/logout.html")))
					.logoutSuccessUrl(m_virtualHost.getDefaultLoginPage())
					.deleteCookies(SESSION_ID_NAME)
					.invalidateHttpSession(true)
				.and()
				.addFilterAfter(basicFilter(), SecurityContextPersistenceFilter.class)
				.addFilterBefore(new StatelessSessionFilter(matcher(m_conditionFactory.paths(MVCConfig.REST_API_ANT_PATHS))), SessionManagementFilter.class)
				.formLogin()
					.authenticationDetailsSource(authenticationDetailsSource())
					.loginProcessingUrl("/data/user/login")
					.usernameParameter("nexposeccusername")
					.passwordParameter("nexposeccpassword")
					.successHandler(authenticationHandler())
					.failureHandler(authenticationHandler())
					.permitAll()
				.and()
				.sessionManagement()
					.enableSessionUrlRewriting(false)
					.sessionFixation().changeSessionId()
					.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
					.maximumSessions(-1)
					.expiredUrl(m_virtualHost.getDefaultLoginPage())
					.sessionRegistry(sessionRegistry());
	}

	@Override
	public void init(WebSecurity web) throws Exception {
		// getHttp builds the HttpSecurity, running configure(HttpSecurity) once; the same object
		// is captured by the post-build action below.
		final HttpSecurity http = getHttp();
		// Ignored paths skip the security filter chain completely, so agent requests get no
		// authentication, authorization or CSRF check.
		web
			.ignoring().antMatchers("/data/vmware/2.0/agents/**")
			.and()
			.addSecurityFilterChainBuilder(http).postBuildAction(() -> {
				// Shared objects only exist once the chain is built, so they are read in the
				// post-build action; the interceptor lets WebSecurity evaluate URL privileges
				// against this chain's rules.
				web.securityInterceptor(http.getSharedObject(FilterSecurityInterceptor.class));
				SessionAuthenticationStrategy authenticationStrategy = http.getSharedObject(SessionAuthenticationStrategy.class);
				SecurityContextRepository securityContextRepository = http.getSharedObject(SecurityContextRepository.class);
				// Gives the MVC bean provider the same provider, session strategy, registry and
				// context repository that the filter chain uses.
				m_mvcBeanProvider
					.setAuthenticationProvider(authenticationProvider())
					.setSessionAuthenticationStrategy(authenticationStrategy)
					.setSessionRegistry(sessionRegistry())
					.setSecurityContextRepository(securityContextRepository);
			});
	}
}
