package com.belbeno.usermanage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Configures Kerberos as an authentication source: its realms (each with its key distribution
 * center, enabled or not), the default realm and how long to wait for a KDC. Users log in through
 * the Java runtime's Kerberos login module.
 */
public class KerberosConfig extends AuthConfig
{
   /** The type of authentication source of Kerberos users. */
   public static final String LOGIN_SOURCE = "Kerberos";

   private final Map<String, String> m_realms = new LinkedHashMap<>();
   private final Map<String, String> m_disabledRealms = new LinkedHashMap<>();
   private String m_defaultRealm;
   private int m_kdcTimeout = -1;

   public KerberosConfig(String name)
   {
      super(name, LOGIN_SOURCE);
   }

   public void addRealm(String realm, String kdc, boolean enabled)
   {
      (enabled ? m_realms : m_disabledRealms).put(realm, kdc);
   }

   /**
    * @return the enabled realms.
    */
   public Iterable<String> getRealms()
   {
      return m_realms.keySet();
   }

   public Iterable<String> getDisabledRealms()
   {
      return m_disabledRealms.keySet();
   }

   public String getDefaultRealm()
   {
      return m_defaultRealm;
   }

   public void setDefaultRealm(String realm)
   {
      m_defaultRealm = realm;
   }

   /**
    * @return the key distribution center of the realm, enabled or not, or null.
    */
   public String getKDC(String realm)
   {
      String kdc = m_realms.get(realm);
      return kdc != null ? kdc : m_disabledRealms.get(realm);
   }

   /**
    * @return how long to wait for a KDC, in seconds; -1 for the default.
    */
   public int getKDCTimeout()
   {
      return m_kdcTimeout;
   }

   /**
    * @param seconds how long to wait for a KDC; -1 for the default.
    */
   public void setKDCTimeout(int seconds)
   {
      m_kdcTimeout = seconds;
   }

   @Override
   public Map<String, String> getOptions(Map<String, String> storedOptions)
   {
      Map<String, String> options = new HashMap<>();
      options.put("useTicketCache", "false");
      options.put("doNotPrompt", "false");
      if (storedOptions != null)
         options.putAll(storedOptions);
      return options;
   }

   /**
    * Writes krb5.conf, with the realms and the default realm, in the directory, and points the Java
    * runtime at it.
    */
   @Override
   public void initializeSource(File dir, Map<String, String> options) throws SourceInitializationException
   {
      if (m_defaultRealm == null || !m_realms.containsKey(m_defaultRealm))
         throw new SourceInitializationException("Kerberos has no enabled default realm.");
      StringBuilder conf = new StringBuilder("[libdefaults]\n  default_realm = ").append(m_defaultRealm).append('\n');
      if (m_kdcTimeout > -1)
         conf.append("  kdc_timeout = ").append(m_kdcTimeout).append("s\n");
      conf.append("[realms]\n");
      for (Map.Entry<String, String> realm : m_realms.entrySet())
         conf.append("  ").append(realm.getKey()).append(" = {\n    kdc = ").append(realm.getValue()).append("\n  }\n");
      File file = new File(dir, "krb5.conf");
      try
      {
         Files.write(file.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
         throw new SourceInitializationException("Could not write " + file + ".", e);
      }
      System.setProperty("java.security.krb5.conf", file.getAbsolutePath());
   }

   @Override
   public AppConfigurationEntry getAppConfigEntry(File dir, Map<String, String> options) throws IOException
   {
      return new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
         getOptions(options));
   }
}
