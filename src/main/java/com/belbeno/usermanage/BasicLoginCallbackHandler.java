package com.belbeno.usermanage;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the callbacks of login modules with a user name, a password and the type of the
 * authentication source that the user belongs to (for a text input callback whose prompt is
 * {@value #AUTH_SOURCE_PROMPT}). Login modules report errors to {@link #handleError}.
 */
public class BasicLoginCallbackHandler implements CallbackHandler
{
   /** The prompt of the callback that asks for the type of the authentication source. */
   public static final String AUTH_SOURCE_PROMPT = "authSource";

   private final String m_authSourceType;
   private final String m_userName;
   private char[] m_credential;

   public BasicLoginCallbackHandler(String authSourceType, String userName, char[] credential)
   {
      m_authSourceType = authSourceType;
      m_userName = userName;
      m_credential = credential == null ? null : credential.clone();
   }

   @Override
   public void handle(Callback[] callbacks) throws UnsupportedCallbackException
   {
      for (Callback callback : callbacks)
      {
         if (callback instanceof NameCallback)
            ((NameCallback) callback).setName(m_userName);
         else if (callback instanceof PasswordCallback)
            ((PasswordCallback) callback).setPassword(m_credential);
         else if (callback instanceof TextInputCallback && AUTH_SOURCE_PROMPT.equals(((TextInputCallback) callback).getPrompt()))
            ((TextInputCallback) callback).setText(m_authSourceType);
         else
            throw new UnsupportedCallbackException(callback);
      }
   }

   /**
    * Called by a login module when the login of an identity fails.
    *
    * @param idType the identity (user name) that failed.
    */
   public void handleError(String idType, String reason, Throwable error)
   {
   }

   /**
    * Wipes the password held.
    */
   public void clear()
   {
      if (m_credential != null)
         Arrays.fill(m_credential, '\0');
      m_credential = null;
   }
}
