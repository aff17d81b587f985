package com.belbeno.usermanage;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Logs in users of an LDAP directory: it finds the user's entry with the binding credentials (by
 * the attribute that the loginID mapping names, uid by default, under the search base), then binds
 * as that entry with the user's password.
 */
public class LDAPLoginModule extends BaseLoginModule
{
   /** The type of authentication source of directory users. */
   public static final String LOGIN_SOURCE = "LDAP";

   private Map<String, ?> m_options;

   /**
    * @return the authentication methods (such as SIMPLE or DIGEST-MD5) in the comma separated list.
    */
   public static Set<String> parseAuthMethods(String methods)
   {
      Set<String> result = new LinkedHashSet<>();
      if (methods != null)
         for (String method : methods.split(","))
            if (!method.trim().isEmpty())
               result.add(method.trim().toUpperCase());
      return result;
   }

   @Override
   public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
   {
      super.initialize(subject, callbackHandler, sharedState, options);
      m_options = options;
   }

   @Override
   public String getLoginModuleType()
   {
      return LOGIN_SOURCE;
   }

   @Override
   protected boolean login(IPrincipal identity, char[] password) throws LoginException
   {
      if (password == null || password.length == 0)
         throw new FailedLoginException("A password is required.");
      String userDN = findUser(identity.getName());
      if (userDN == null)
         return false;
      try
      {
         new InitialDirContext(environment(userDN, new String(password))).close();
         return true;
      }
      catch (NamingException e)
      {
         throw new FailedLoginException("Login failed.");
      }
   }

   private String findUser(String userName) throws LoginException
   {
      String attribute = option(LDAPConfig.MAPPING_PREFIX + "loginID", "uid");
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      try
      {
         DirContext context = new InitialDirContext(environment(option(LDAPConfig.BINDING_USERNAME, null), option(LDAPConfig.BINDING_PASSWORD, null)));
         try
         {
            NamingEnumeration<SearchResult> results = context.search(option(LDAPConfig.SEARCH_BASE, ""), "(" + attribute + "={0})", new Object[] { userName },
               controls);
            return results.hasMore() ? results.next().getNameInNamespace() : null;
         }
         finally
         {
            context.close();
         }
      }
      catch (NamingException e)
      {
         LoginException failure = new LoginException("The directory could not be searched.");
         failure.initCause(e);
         throw failure;
      }
   }

   private Hashtable<String, String> environment(String principal, String credentials)
   {
      Hashtable<String, String> environment = new Hashtable<>();
      environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      boolean ssl = "true".equals(option(LDAPConfig.SSL, "false"));
      environment.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + option(LDAPConfig.SERVER, "localhost") + ":" + option(LDAPConfig.PORT, ssl ? "636" : "389"));
      environment.put(Context.REFERRAL, "true".equals(option(LDAPConfig.FOLLOW_REFERRALS, "false")) ? "follow" : "ignore");
      String methods = option(LDAPConfig.AUTH_METHODS, "");
      environment.put(Context.SECURITY_AUTHENTICATION, methods.isEmpty() ? "simple" : methods.replace(',', ' '));
      if (principal != null)
      {
         environment.put(Context.SECURITY_PRINCIPAL, principal);
         environment.put(Context.SECURITY_CREDENTIALS, credentials == null ? "" : credentials);
      }
      return environment;
   }

   private String option(String name, String defaultValue)
   {
      Object value = m_options == null ? null : m_options.get(name);
      return value == null ? defaultValue : value.toString();
   }
}
