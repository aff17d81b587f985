package com.belbeno.usermanage;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * The configuration of an authentication source: its name, the type of its login module, and
 * whether it is enabled. It gives the login configuration entry of its module.
 */
public abstract class AuthConfig
{
   private final String m_authName;
   private final String m_loginSource;
   private boolean m_enabled = true;

   protected AuthConfig(String authName, String loginSource)
   {
      m_authName = authName;
      m_loginSource = loginSource;
   }

   public String getAuthName()
   {
      return m_authName;
   }

   /**
    * @return the type of the source, that of its login module.
    */
   public String getAuthType()
   {
      return m_loginSource;
   }

   public boolean isEnabled()
   {
      return m_enabled;
   }

   public void setEnabled(boolean enabled)
   {
      m_enabled = enabled;
   }

   /**
    * @return the options of the login module: the stored ones, with defaults for those missing.
    */
   public abstract Map<String, String> getOptions(Map<String, String> storedOptions);

   /**
    * Prepares what the source needs in the directory, before its login module is used.
    */
   public abstract void initializeSource(File dir, Map<String, String> options) throws SourceInitializationException;

   /**
    * @return the login configuration entry of the source's login module.
    */
   public abstract AppConfigurationEntry getAppConfigEntry(File dir, Map<String, String> options) throws IOException;

   /**
    * Checks that the configurations this one depends on are among those given; by default it
    * depends on none.
    *
    * @throws ConfigDependencyException if one is missing.
    */
   public void resolveDependencies(Iterable<? extends AuthConfig> configs) throws ConfigDependencyException
   {
   }
}
