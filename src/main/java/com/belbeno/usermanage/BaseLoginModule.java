package com.belbeno.usermanage;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.FIPSMode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base of the login modules: it asks the callback handler for the user name, password and type of
 * authentication source, lets the subclass check them, and on success adds the principal to the
 * subject. A module only handles the users of its own type of source; for others it is ignored.
 */
public abstract class BaseLoginModule implements LoginModule
{
   private static final int HASH_ITERATIONS = 10000;

   private Subject m_subject;
   private CallbackHandler m_callbackHandler;
   private IPrincipal m_principal;
   private boolean m_succeeded;

   /**
    * @return the type of authentication source that this module handles.
    */
   public abstract String getLoginModuleType();

   /**
    * Checks the password of the identity.
    *
    * @return true if it is right, false if this module does not decide.
    * @throws LoginException if it is wrong.
    */
   protected abstract boolean login(IPrincipal identity, char[] password) throws LoginException;

   /**
    * @return the salted hash of the password (PBKDF2 with HMAC SHA-256 over the salt and the user
    * ID) in the crypto mode.
    */
   public static byte[] phash(long salt, String userID, char[] password, Mode mode) throws LoginException
   {
      byte[] userBytes = userID.getBytes(StandardCharsets.UTF_8);
      byte[] saltBytes = ByteBuffer.allocate(8 + userBytes.length).putLong(salt).put(userBytes).array();
      PBEKeySpec spec = new PBEKeySpec(password == null ? new char[0] : password, saltBytes, HASH_ITERATIONS, 256);
      try
      {
         return CryptoModes.getSecretKeyFactory("PBKDF2WithHmacSHA256", mode).generateSecret(spec).getEncoded();
      }
      catch (GeneralSecurityException e)
      {
         LoginException failure = new LoginException("Could not hash the password.");
         failure.initCause(e);
         throw failure;
      }
      finally
      {
         spec.clearPassword();
      }
   }

   public static byte[] phash(long salt, String userID, String password, Mode mode) throws LoginException
   {
      return phash(salt, userID, password == null ? null : password.toCharArray(), mode);
   }

   /**
    * @return the salted hash of the password in the current crypto mode.
    */
   public static byte[] phash(long salt, String userID, char[] password) throws LoginException
   {
      return phash(salt, userID, password, FIPSMode.getCryptoMode());
   }

   /**
    * @return the principal for the user name; subclasses add what they know of the user.
    */
   protected IPrincipal createPrincipal(String userName)
   {
      return new PrincipalUser(userName, getLoginModuleType(), null, false);
   }

   @Override
   public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
   {
      m_subject = subject;
      m_callbackHandler = callbackHandler;
   }

   @Override
   public boolean login() throws LoginException
   {
      NameCallback name = new NameCallback("user");
      PasswordCallback password = new PasswordCallback("password", false);
      TextInputCallback source = new TextInputCallback(BasicLoginCallbackHandler.AUTH_SOURCE_PROMPT);
      try
      {
         m_callbackHandler.handle(new Callback[] { name, password, source });
      }
      catch (Exception e)
      {
         LoginException failure = new LoginException("Could not get the credentials.");
         failure.initCause(e);
         throw failure;
      }
      char[] secret = password.getPassword();
      try
      {
         if (source.getText() != null && !getLoginModuleType().equalsIgnoreCase(source.getText()))
            return false;
         IPrincipal principal = createPrincipal(name.getName());
         if (!login(principal, secret))
            return false;
         m_principal = principal;
         m_succeeded = true;
         return true;
      }
      catch (LoginException e)
      {
         if (m_callbackHandler instanceof BasicLoginCallbackHandler)
            ((BasicLoginCallbackHandler) m_callbackHandler).handleError(name.getName(), e.getMessage(), e);
         throw e;
      }
      finally
      {
         if (secret != null)
            Arrays.fill(secret, '\0');
         password.clearPassword();
      }
   }

   @Override
   public boolean commit()
   {
      if (!m_succeeded)
         return false;
      m_subject.getPrincipals().add(m_principal);
      return true;
   }

   @Override
   public boolean abort()
   {
      m_succeeded = false;
      m_principal = null;
      return true;
   }

   @Override
   public boolean logout()
   {
      if (m_principal != null)
         m_subject.getPrincipals().remove(m_principal);
      m_principal = null;
      m_succeeded = false;
      return true;
   }
}
