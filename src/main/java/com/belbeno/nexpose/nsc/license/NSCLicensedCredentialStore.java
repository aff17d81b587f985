/*
 * Posts the license file to a remote verification endpoint at intervals until the response says it
 * is valid. On a valid response it publishes a SonarConfiguration built from the returned email
 * and API key, serves it to callers by type and notifies registered listeners. A single-thread
 * scheduler started in the constructor drives obtainKeyWithFile. Each run first refreshes the
 * proxy address, port and credential from the support configuration, so getHttpClient and the new
 * configuration use the same proxy. Listeners are held by weak references in a copy-on-write list,
 * and dead references are pruned whenever the list is walked. The credential map is static, so
 * every instance reads and writes the same entries.
 */
package com.belbeno.nexpose.nsc.license;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;
import com.google.gson.Gson;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.editions.LicensedOption;
import com.belbeno.labs.sonar.api.v2.common.StandardGsonBuilder;
import com.belbeno.net.IAddress;
import com.belbeno.nexpose.credentials.ServiceEncryptor;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.service.api.ICredential;
import com.belbeno.service.api.IEncryptor;
import com.belbeno.service.api.IStateListener;
import com.belbeno.service.common.api.IServiceCredentialStore;
import com.belbeno.service.sonar.common.SonarConfiguration;
import com.belbeno.support.SupportProxyConfig;
import com.belbeno.thread.DaemonThreadFactory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSCLicensedCredentialStore implements IServiceCredentialStore
{
    private static Logger ms_logger = LoggerFactory.getLogger(NSCLicensedCredentialStore.class);
    /**
     * Keyed by credential class; until a valid verification response has put an instance here,
     * getInstance returns null for that type.
     */
    private static final ClassToInstanceMap<Object> ms_credentials = MutableClassToInstanceMap.create();
    /**
     * Fixed, unmodifiable list of types this store answers for; providesCredentialFor checks only
     * this list, so it reports true for SonarConfiguration even before any key has been obtained.
     */
    private static final List<Class<?>> ms_providedCredentialTypes;
    static
    {
        List<Class<?>> l_types = new ArrayList<Class<?>>();
        l_types.add(SonarConfiguration.class);
        ms_providedCredentialTypes = Collections.unmodifiableList(l_types);
    }

    /**
     * Failure counter kept in the range 0 to 4 so that only every fifth failed request is logged;
     * see the catch block in obtainKeyWithFile.
     */
    private int m_attempt = 0;
    /**
     * Proxy settings copied from the support configuration at the start of each run; they stay
     * null and 0 while no proxy server is configured, and getHttpClient then connects directly.
     */
    private EncryptedCredentials<UserCredentials> m_proxyCredential = null;
    private IAddress<?> m_proxyAddress = null;
    private int m_proxyPort = 0;
    /**
     * A single thread, so scheduled runs of obtainKeyWithFile never run concurrently with each
     * other.
     */
    private final ScheduledExecutorService m_scheduler = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(KEY_THREAD));
    /**
     * Weak references let a listener be garbage collected without calling removeStateListener; the
     * copy-on-write list lets the loops below remove entries while iterating without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<WeakReference<IStateListener<Object>>> m_stateListeners = new CopyOnWriteArrayList<>();

    private static final int LOG_ATTEMPTS = 5;
    private static final String VERIFY = "verify";
    private static final String KEY_THREAD = "Sonar-Labs-Key-Retriever";

    public NSCLicensedCredentialStore()
    {
        // First attempt 10 seconds after construction, then 300 seconds after each run finishes;
        // an exception escaping a run suppresses later runs, as ScheduledExecutorService does for
        // periodic tasks.
        m_scheduler.scheduleWithFixedDelay(() -> obtainKeyWithFile(), 10L, 300L, TimeUnit.SECONDS);
    }

    @Override
    public boolean providesCredentialFor(Class p_credentialType)
    {
        return ms_providedCredentialTypes.contains(p_credentialType);
    }

    @Override
    public <T> T getCredential(Class<T> p_credentialType)
    {
        return ms_credentials.getInstance(p_credentialType);
    }

    @Override
    public void addStateListener(IStateListener p_listener)
    {
        // Scans the whole list so that a listener already present (by equals) is not added twice,
        // and drops references whose listener has been collected along the way.
        boolean l_listenerAdded = false;
        for(WeakReference<IStateListener<Object>> l_listener : m_stateListeners)
        {
            IStateListener<Object> l_l = l_listener.get();
            if(l_l == null)
            {
                m_stateListeners.remove(l_listener);
                continue;
            }

            if(l_l.equals(p_listener))
            {
                l_listenerAdded = true;
            }
        }

        if(!l_listenerAdded)
        {
            m_stateListeners.add(new WeakReference(p_listener));
        }
    }

    @Override
    public void removeStateListener(IStateListener p_listener)
    {
        // Removes every entry whose listener equals the argument and, in the same pass, every
        // reference that has been cleared.
        for(WeakReference<IStateListener<Object>> l_listener : m_stateListeners)
        {
            IStateListener<Object> l_l = l_listener.get();
            if(l_l != null && !l_l.equals(p_listener))
            {
                continue;
            }

            m_stateListeners.remove(l_listener);
        }
    }

    /**
     * Builds a new client on each call and sends an Accept header for JSON. With a proxy address
     * it routes through that proxy. With a proxy credential as well, it decrypts the credential
     * and registers NT credentials scoped to the proxy host and port: user, password, realm as
     * domain, and no workstation.
     */
    protected HttpClient getHttpClient()
    {
        Collection<Header> l_headers = new ArrayList<>();
        l_headers.add(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));

        HttpClientBuilder l_builder = HttpClientBuilder.create();
        l_builder.setDefaultHeaders(l_headers);

        if(m_proxyAddress != null)
        {
            HttpHost l_proxy = new HttpHost(m_proxyAddress.inetAddress(), m_proxyPort);
            l_builder.setProxy(l_proxy);

            // Add authentication to the client if applicable.
            if(m_proxyCredential != null)
            {
                UserCredentials l_lc = decryptCredential(m_proxyCredential);
                NTCredentials l_ntcredentials = new NTCredentials(l_lc.getUserId(), l_lc.getPassword(), l_lc.getAuthenticationRealm(), null);
                CredentialsProvider l_credProvider = new BasicCredentialsProvider();
                l_credProvider.setCredentials(new AuthScope(l_proxy), l_ntcredentials);

                l_builder.setDefaultCredentialsProvider(l_credProvider);
                l_builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            }
        }

        return l_builder.build();
    }

    /**
     * Returns null, after logging, when the chain of NSC calls hits a null; getProxyConfig treats
     * null as no proxy.
     */
    protected SupportProxyConfig getSupportConfig()
    {
        // Attempt to obtain reference to support configuration through brittle methodology exposed at the NSC.
        SupportProxyConfig l_supportConfig = null;
        try
        {
            l_supportConfig = NSC.getConfig().getSupportConfig();
        }
        catch(NullPointerException e)
        {
            ms_logger.error("Error obtaining Support Configuration", e);
        }
        return l_supportConfig;
    }

    /**
     * Returns null when decryption throws or the NSC tools are not reachable; the cast requires
     * NSC.decrypt to yield UserCredentials for this input.
     */
    protected UserCredentials decryptCredential(EncryptedCredentials<UserCredentials> credentials)
    {
        ICredentials l_lc = null;
        try
        {
            l_lc = NSC.decrypt(credentials);
        }
        catch(GeneralSecurityException e1)
        {
            ms_logger.error("Failed to access support proxy credential");
        }
        catch(NullPointerException e)
        {
            ms_logger.error("Error obtaining support proxy credential", e);
        }

        return (UserCredentials)l_lc;
    }

    /**
     * Wraps the NSC secret encryptor and decryptor; returns null, after logging, if they cannot be
     * reached.
     */
    protected IEncryptor getEncryptor()
    {
        ServiceEncryptor l_encryptor = null;

        // Attempt to obtain reference to credential tools through brittle methodology exposed at the NSC.
        try
        {
            l_encryptor = new ServiceEncryptor(NSC.getSecretEncryptor(), NSC.getSecretDecryptor());
        }
        catch(NullPointerException e)
        {
            ms_logger.error("Error obtaining credential tools", e);
        }

        return l_encryptor;
    }

    /**
     * Returns null, after logging, if the license manager is not reachable; obtainKeyWithFile then
     * skips the run and tries again at the next scheduled time.
     */
    protected NexposeLicenseManager getLicenseManager()
    {
        NexposeLicenseManager l_manager = null;
        // Attempt to obtain reference to license manager through brittle methodology exposed at the NSC.
        try
        {
            l_manager = NSC.getLicenseManager();
        }
        catch(NullPointerException e)
        {
            ms_logger.error("Error obtaining License Manager", e);
        }
        return l_manager;
    }

    /**
     * Returns null, after logging, if the feature set is not reachable; as with the license
     * manager, the run is skipped.
     */
    protected FeatureSet getFeatureSet()
    {
        FeatureSet l_set = null;
        // Attempt to obtain reference to feature set through brittle methodology exposed at the NSC.
        try
        {
            l_set = FeatureSet.getFeatureSet();
        }
        catch(NullPointerException e)
        {
            ms_logger.error("Error obtaining Feature Set", e);
        }
        return l_set;
    }

    /**
     * One attempt, which needs a license manager, a feature set and the SONAR licensed option and
     * otherwise does nothing until the next run. It uploads the license file as the multipart part
     * named license and parses the JSON body into VerifyResponse. On a valid response it stores
     * the configuration, notifies listeners and stops the scheduler. A missing license file also
     * stops the scheduler, so no further attempts follow.
     */
    protected void obtainKeyWithFile()
    {
        NexposeLicenseManager l_manager = getLicenseManager();
        FeatureSet l_set = getFeatureSet();
        // Refreshed before the request so that getHttpClient and the proxy values passed into
        // SonarConfiguration reflect the current support configuration.
        getProxyConfig();

        if(Objects.nonNull(l_manager) && Objects.nonNull(l_set) && l_set.isLicensedOption(LicensedOption.SONAR))
        {
            File l_licenseFile = l_manager.getLicenceAsFile();
            if(Objects.isNull(l_licenseFile))
            {
                ms_logger.error("No provider property found.");
                m_scheduler.shutdown();
                return;
            }
            try
            {
                URIBuilder uriBuilder = new URIBuilder("https://verify-service.example/api/v2/verify");
                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                entityBuilder.addBinaryBody("license", l_licenseFile);

                HttpPost l_post = new HttpPost(uriBuilder.build());
                l_post.setEntity(entityBuilder.build());

                HttpResponse response = getHttpClient().execute(l_post);
                String l_responseString = EntityUtils.toString(response.getEntity());

                Gson l_gson = StandardGsonBuilder.getGsonInstance();
                // Gson fills VerifyResponse's private fields by name; an empty body yields null,
                // which matches neither branch, so the run ends quietly and is repeated later.
                VerifyResponse l_vr = l_gson.fromJson(l_responseString, VerifyResponse.class);

                if(Objects.nonNull(l_vr) && l_vr.isValid())
                {
                    IEncryptor l_encryptor = getEncryptor();
                    // The proxy host is passed as a textual IP address. The proxy credential is
                    // re-encrypted field by field through EncryptedServiceCredential, using the
                    // same encryptor handed to the configuration.
                    SonarConfiguration l_config = new SonarConfiguration(l_vr.getEmail(),
                                                                         l_vr.getApiKey(),
                                                                         Objects.nonNull(m_proxyAddress) ? m_proxyAddress.inetAddress().getHostAddress(): null,
                                                                         m_proxyPort,
                                                                         (Objects.nonNull(m_proxyCredential))
                                                                                 ? new EncryptedServiceCredential(decryptCredential(m_proxyCredential), l_encryptor)
                                                                                 : null,
                                                                         l_encryptor
                    );

                    // Stored before fireStateChanged so that listeners calling getCredential
                    // inside their callback already see the new configuration.
                    ms_credentials.put(SonarConfiguration.class, l_config);
                    fireStateChanged();

                    // Success ends the periodic task, so this instance makes no further
                    // verification requests.
                    m_scheduler.shutdown();
                }
                else if(Objects.nonNull(l_vr))
                {
                    ms_logger.error("Error returned obtaining sonar API access key: {} {}", l_vr.getError(), l_vr.getErrors());
                }
            }
            catch(URISyntaxException | IOException e)
            {
                // Pre-increment, then modulo: from 0, failures give 1, 2, 3, 4, 0, 1, and so on,
                // so the messages are logged on the 1st, 6th, 11th failure and so on.
                m_attempt = ++m_attempt % LOG_ATTEMPTS;
                if(m_attempt == 1)
                {
                    ms_logger.info("Unable to obtain sonar API access key.");
                    ms_logger.debug("Error trying to obtain sonar API access key.", e);
                }
            }
        }
    }

    /**
     * Overwrites the proxy fields only when a proxy server is configured; otherwise the values
     * from earlier runs remain.
     */
    private void getProxyConfig()
    {
        // Attempt to obtain reference to appropriate values through brittle methodology exposed at the NSC.
        SupportProxyConfig l_supportConfig = getSupportConfig();
        if(Objects.nonNull(l_supportConfig) && Objects.nonNull(l_supportConfig.getProxyServer()))
        {
            m_proxyAddress = l_supportConfig.getProxyServer().getNetworkNode().getAddress();
            m_proxyPort = l_supportConfig.getProxyServer().getPort();
            m_proxyCredential = l_supportConfig.getCredentials();
        }
    }

    /**
     * Passes this store to each live listener, with each callback wrapped in its own try so that
     * one throwing listener does not stop the rest; cleared references are pruned on the way.
     */
    private void fireStateChanged()
    {
        for(WeakReference<IStateListener<Object>> l_listener : m_stateListeners)
        {
            IStateListener<Object> l_l = l_listener.get();
            if(l_l == null)
            {
                m_stateListeners.remove(l_listener);
                continue;
            }

            try
            {
                l_l.stateChanged(this);
            }
            catch(Exception e)
            {
                ms_logger.error("Caught error distributing asset change event.", e);
            }
        }
    }

    /**
     * Shape of the verification service's JSON reply; a missing valid field leaves it false, so an
     * incomplete reply never counts as success.
     */
    private class VerifyResponse
    {
        private boolean valid;
        private String email;
        private String apiKey;
        private String error;
        private String errors;

        public boolean isValid()
        {
            return valid;
        }

        public String getEmail()
        {
            return email;
        }

        public String getApiKey()
        {
            return apiKey;
        }

        public String getError()
        {
            return error;
        }

        public String getErrors()
        {
            return errors;
        }
    }

    /**
     * Encrypts realm, user id and password separately and turns each result back into a String by
     * UTF-8 decoding; the id is the fixed value proxyCred and the realm is exposed as the name.
     */
    private class EncryptedServiceCredential implements ICredential
    {
        private final String m_id;
        private final String m_name;
        private final String m_login;
        private final String m_password;

        public EncryptedServiceCredential(UserCredentials p_credential, IEncryptor p_encryptor)
        {
            this.m_id = "proxyCred";
            this.m_name = Strings.fromUTF8ByteArray(p_encryptor.encrypt(p_credential.getAuthenticationRealm()));
            this.m_login = Strings.fromUTF8ByteArray(p_encryptor.encrypt(p_credential.getUserId()));
            this.m_password = Strings.fromUTF8ByteArray(p_encryptor.encrypt(p_credential.getPassword()));
        }

        @Override
        public String getId()
        {
            return m_id;
        }

        @Override
        public String getName()
        {
            return m_name;
        }

        @Override
        public String getLogin()
        {
            return m_login;
        }

        @Override
        public String getPassword()
        {
            return m_password;
        }
    }
}
