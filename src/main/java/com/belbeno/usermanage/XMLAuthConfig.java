package com.belbeno.usermanage;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Configures the built-in user store, kept in conf/userdb.xml under the console's directory.
 */
public class XMLAuthConfig extends AuthConfig
{
   public XMLAuthConfig(String name)
   {
      super(name, XMLLoginModule.LOGIN_SOURCE);
   }

   @Override
   public Map<String, String> getOptions(Map<String, String> storedOptions)
   {
      return storedOptions;
   }

   @Override
   public void initializeSource(File dir, Map<String, String> options) throws SourceInitializationException
   {
      File userDB = new File(new File(dir, "conf"), "userdb.xml");
      if (!userDB.isFile())
         throw new SourceInitializationException("The user store " + userDB + " does not exist.");
      XMLLoginModule.setUserDBFile(userDB);
   }

   @Override
   public AppConfigurationEntry getAppConfigEntry(File dir, Map<String, String> options) throws IOException
   {
      return new AppConfigurationEntry(XMLLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, options);
   }
}
