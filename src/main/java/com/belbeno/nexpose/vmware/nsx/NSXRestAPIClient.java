/*
 * Builds an HTTPS client for an NSX REST endpoint and hands it to request objects. The constructor
 * validates the hostname, user and password through the setters, then builds a RestTemplate. That
 * template's request factory creates a fresh basic-auth context for every request from the current
 * field values. Request objects take this client and call the server through getRestOperations,
 * with getURIPrefix giving the base address. main shows this with a version query and a
 * service-manager query.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.credential.cert.X509TrustAllManager;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.NetUtils;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

public class NSXRestAPIClient {

	private String m_hostname;
	private String m_user;
	private String m_password;

	private HttpHost m_httpHost;
	private RestOperations m_restTemplate;

	/**
	 * The setters must run before createRestTemplate, because it throws IllegalStateException
	 * while user or password is still null. setHostname also fills m_httpHost, which the auth
	 * context reads.
	 */
	public NSXRestAPIClient(String hostname, String user, String password) {
		this.setHostname(hostname);
		this.setUser(user);
		this.setPassword(password);

		this.m_restTemplate = this.createRestTemplate();
	}

	public String getURIPrefix() {
		return "https://" + m_hostname;
	}

	/**
	 * Accepts either a host name or an IP address and fixes the target at port 443. Calling it
	 * after construction changes both the URI prefix and the host the credentials are scoped to,
	 * because the request factory reads m_httpHost on each request.
	 */
	public void setHostname(String hostname) {
		if (NetUtils.isValidHostName(hostname) || NetUtils.isValidIPAddress(hostname)) {
			this.m_hostname = hostname;
		} else {
			throw new IllegalArgumentException("invalid hostname: " + hostname);
		}

		// using https port by default (443)
		this.m_httpHost = new HttpHost(this.m_hostname, 443, "https");
	}

	public void setUser(String user) {
		// Null, empty and whitespace-only names are rejected, but a valid name is stored with any
		// surrounding spaces left in place.
		if (user == null || user.trim().isEmpty()) {
			throw new IllegalArgumentException("invalid user: " + user);
		}

		this.m_user = user;
	}

	public void setPassword(String password) {
		// Only null is rejected, so an empty password is accepted.
		if (password == null) {
			throw new IllegalArgumentException("invalid password: " + password);
		}

		this.m_password = password;
	}

	public String getHostname() {
		return this.m_hostname;
	}

	/**
	 * This accessor is package-private, for request classes. The constructor always assigns the
	 * template, so the exception only fires if the field is null.
	 */
	RestOperations getRestOperations() {
		if (this.m_restTemplate == null)
			throw new IllegalStateException("rest template not yet initialized");

		return this.m_restTemplate;
	}

	// Ignore everything about SSL and get down to business....
	private RestTemplate createRestTemplate() {

		if (this.m_user == null || this.m_password == null)
			throw new IllegalStateException("user and password need to be set prior to creating REST template");

		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new X509TrustManager[] { new X509TrustAllManager() }, null);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Could not create TrustAllSSLSocketFactory: " + e.toString());
		}

		@SuppressWarnings("deprecation")
		CloseableHttpClient httpClient = HttpClientBuilder.create().setHostnameVerifier(new AllowAllHostnameVerifier())
				.setSslcontext(sslContext).build();

		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(
				httpClient) {

			// This runs for every request, so the credentials and auth cache are rebuilt each time
			// from the current m_user, m_password and m_httpHost. Putting a BasicScheme in the
			// cache for the host makes HttpClient send the Basic header on the first attempt
			// instead of waiting for a 401 challenge.
			@Override
			protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(
						new AuthScope(m_httpHost.getHostName(), m_httpHost.getPort()),
						new UsernamePasswordCredentials(m_user, m_password));

				AuthCache authCache = new BasicAuthCache();
				BasicScheme basicAuth = new BasicScheme();
				authCache.put(m_httpHost, basicAuth);

				HttpClientContext context = HttpClientContext.create();
				context.setCredentialsProvider(credentialsProvider);
				context.setAuthCache(authCache);
				return context;
			 }
		};
		RestTemplate template = new RestTemplate(requestFactory);

		// the custom converter takes precedence over the default ones
		List<HttpMessageConverter<?>> converters = new ArrayList<>();
		// RestTemplate consults converters in list order when reading or writing bodies, so this
		// converter is tried for every type before any default.
		converters.add(new NexposeServiceManagerMessageConverter());
		converters.addAll(template.getMessageConverters());

		template.setMessageConverters(converters);

		return template;
	}

	/**
	 * Expects hostname, user and password in that order and ignores any extra arguments. Each
	 * request's results are written to the default logger.
	 */
	public static void main(String[] args) {
		if (args.length < 3)
			throw new IllegalArgumentException("main() method takes hostname, username, and password");

		String hostname = args[0];
		String user = args[1];
		String password = args[2];

		NSXRestAPIClient client = new NSXRestAPIClient(hostname, user, password);

		List<APIModuleVersion> versions = new GetVersions().doRequest(client);
		for (APIModuleVersion foundVersion : versions) {
			LoggerConstants.DEFAULT_LOGGER.info("Supported module {} with version {}", foundVersion.getName(),
					foundVersion.getVersion());
		}

		List<NexposeServiceManager> managers = new GetServiceManagers().doRequest(client);
		for (NexposeServiceManager manager : managers) {
			LoggerConstants.DEFAULT_LOGGER.info("Found registered service manager {} with hostname {}\n",
							manager.getID(), manager.getHostname());
		}
	}
}
