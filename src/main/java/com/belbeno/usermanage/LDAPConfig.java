package com.belbeno.usermanage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Configures an LDAP directory as an authentication source: the server, the credentials to
 * search it with, the search base, and the mappings of user properties (such as loginID) to
 * directory attributes. These become the options of its {@link LDAPLoginModule}.
 */
public class LDAPConfig extends AuthConfig
{
   static final String SERVER = "server";
   static final String PORT = "port";
   static final String SSL = "ssl";
   static final String BINDING_USERNAME = "bindingUsername";
   static final String BINDING_PASSWORD = "bindingPassword";
   static final String AUTH_METHODS = "authMethods";
   static final String SEARCH_BASE = "searchBase";
   static final String FOLLOW_REFERRALS = "followReferrals";
   static final String MAPPING_PREFIX = "mapping.";

   private final Map<String, String> m_settings = new LinkedHashMap<>();

   @SuppressWarnings("rawtypes")
   public LDAPConfig(String name, String server, int port, String bindingUsername, String bindingPassword, boolean ssl, Set authMethods,
      String searchBase, boolean followReferrals)
   {
      super(name, LDAPLoginModule.LOGIN_SOURCE);
      m_settings.put(SERVER, server);
      m_settings.put(PORT, Integer.toString(port));
      m_settings.put(SSL, Boolean.toString(ssl));
      setCredentials(bindingUsername, bindingPassword);
      if (authMethods != null && !authMethods.isEmpty())
         m_settings.put(AUTH_METHODS, String.join(",", (Iterable<String>) authMethods));
      if (searchBase != null)
         m_settings.put(SEARCH_BASE, searchBase);
      m_settings.put(FOLLOW_REFERRALS, Boolean.toString(followReferrals));
   }

   /**
    * Maps a user property, such as loginID, email or fullname, to a directory attribute.
    */
   public void addMapping(String property, String attribute)
   {
      m_settings.put(MAPPING_PREFIX + property, attribute);
   }

   /**
    * Sets the credentials to search the directory with; none for an anonymous search.
    */
   public void setCredentials(String bindingUsername, String bindingPassword)
   {
      if (bindingUsername == null)
      {
         m_settings.remove(BINDING_USERNAME);
         m_settings.remove(BINDING_PASSWORD);
         return;
      }
      m_settings.put(BINDING_USERNAME, bindingUsername);
      m_settings.put(BINDING_PASSWORD, bindingPassword == null ? "" : bindingPassword);
   }

   @Override
   public Map<String, String> getOptions(Map<String, String> storedOptions)
   {
      Map<String, String> options = new HashMap<>(m_settings);
      if (storedOptions != null)
         options.putAll(storedOptions);
      return options;
   }

   @Override
   public void initializeSource(File dir, Map<String, String> options) throws SourceInitializationException
   {
      if (m_settings.get(SERVER) == null || m_settings.get(SERVER).isEmpty())
         throw new SourceInitializationException("The LDAP source " + getAuthName() + " names no server.");
   }

   @Override
   public AppConfigurationEntry getAppConfigEntry(File dir, Map<String, String> options) throws IOException
   {
      return new AppConfigurationEntry(LDAPLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, getOptions(options));
   }
}
