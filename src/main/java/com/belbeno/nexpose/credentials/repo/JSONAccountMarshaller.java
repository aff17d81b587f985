package com.belbeno.nexpose.credentials.repo;

import com.belbeno.auth.Credential;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.account.AccountField;
import com.belbeno.nexpose.credentials.account.DecryptionMode;
import com.belbeno.nexpose.credentials.account.FieldProperty;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.account.IAccountResolver;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * The account marshaller is responsible for converting an IAccount object to
 * and from JSON text format.
 * 
 * This marshaller accepts an encryptor and decryptor. All account fields 
 * that are secret (passwords, pem keys, etc) are encrypted using the given 
 * encryptor when marshalling and decrypted using the given decryptor when 
 * unmarshalling.
 */
public class JSONAccountMarshaller
{
	/**
	 * These are the keys of each object in the marshalled JSON array.
	 */
	public static final String NAME = "name";
	public static final String VALUE = "value";
	
	private SecretEncryptor m_secretEncryptor;
	private SecretDecryptor m_secretDecryptor;
	
	public JSONAccountMarshaller(final SecretEncryptor encryptor, final SecretDecryptor decryptor)
	{
		if (encryptor == null) throw new IllegalArgumentException("The encryptor must not be null");
		if (decryptor == null) throw new IllegalArgumentException("The decryptor must not be null");
		
		m_secretEncryptor = encryptor;
		m_secretDecryptor = decryptor;
	}
	
	/**
	 * Gets the plaintext secret encryptor used when marshalling an account
	 */
	public SecretEncryptor getSecretEncryptor()
	{
		return m_secretEncryptor;
	}
	
	/**
	 * Gets the plaintext secret decryptor used when unmarshalling an account
	 */
	public SecretDecryptor getSecretDecryptor()
	{
		return m_secretDecryptor;
	}
	
	/**
	 * Marshals the given account into JSON formatted text and returns it
	 * as a string. Each field of the account that is considered secret (e.g.,
	 * password, PEM key) is encrypted using the marshaller's encryptor.
	 * 
	 * @param resolver A valid, non-null account resolver for the given account
	 * @param account A valid, non-null account to marshall
	 * @return A string containing encoded JSON account data 
	 * @throws MarshallingException
	 */
	public String marshall(final IAccountResolver resolver, final IAccount account) throws MarshallingException
	{
		if (resolver == null) throw new IllegalArgumentException("The resolver must not be null");
		if (account == null) throw new IllegalArgumentException("The account must not be null");
		
		// Encode the account in a JSON array of name-value pairs
		final JSONArray jsonArray = new JSONArray();
		
		// Output has the form
		// [{"name":"USERNAME","value":"root"},{"name":"PASSWORD","value":...}], where each secret
		// value is the encryptor's output.
		for (final String fieldName : account.getFieldNames())
		{
			// Every field name in the account must resolve to a non-null AccountField, because the
			// result is dereferenced.
			final AccountField field = resolver.getAccountField(fieldName);
			// Do not do any processing for decryption mode on marshalling
			String fieldValue = account.getFieldValue(fieldName);
			
			// Encrypt the field if it should be encrypted
			if (field.hasProperty(FieldProperty.SECRET) && fieldValue != null)
			{ 
				try
				{
					fieldValue = m_secretEncryptor.protect(fieldValue.getBytes("UTF-8"));
				}
				catch (UnsupportedEncodingException | GeneralSecurityException e)
				{
					throw new MarshallingException("Could not marshall account", e);
				}
			}
			
			final JSONObject jsonObject = new JSONObject();
			jsonObject.put(NAME, fieldName);
			jsonObject.put(VALUE, fieldValue);
			jsonArray.add(jsonObject);
		}
		
		return jsonArray.toString();
	}
	
	/**
	 * Unmarshalls the given string of JSON encoded account data into an account.
	 * The field data that is considered secret is decrypted.
	 * 
	 * @param resolver A valid, non-null account resolver to use during unmarshalling
	 * @param accountStringData A valid, non-null encoded JSON representation of the account
	 * @return Unmarshalled account instance with secret fields decrypted
	 * @throws MarshallingException
	 */
	public IAccount unmarshall(final IAccountResolver resolver, final String accountStringData) throws MarshallingException
	{
		return getAccount(resolver, accountStringData, DecryptionMode.DECRYPTION_ENABLED);
	}
	
	/**
	 * Unmarshalls the given string of JSON encoded account data into an account.
	 * The field data that is considered secret is not decrypted unless a decryption
	 * is necessary for a given account. Cases in which decryption is necessary include:
	 * 	1. PEM key
	 * 	2. Password of an account that has a PEM key
	 * 
	 * @param resolver A valid, non-null account resolver to use during unmarshalling
	 * @param accountStringData A valid, non-null encoded JSON representation of the account
	 * @return Unmarshalled account instance with only the required secret fields decrypted
	 * @throws MarshallingException
	 */
	public IAccount unmarshallWithoutDecryption(final IAccountResolver resolver, final String accountStringData) throws MarshallingException
	{
		return getAccount(resolver, accountStringData, DecryptionMode.DECRYPTION_DISABLED);
	}
	
	/**
	 * Unmarshalls the given string of JSON encoded account data into an account.
	 * The field data that is considered secret is optionally decrypted depending
	 * on the given decryption mode.
	 * 
	 * @param resolver A valid, non-null account resolver to use during unmarshalling
	 * @param accountStringData A valid, non-null encoded JSON representation of the account
	 * @param mode A non-null decryption mode to use during unmarshalling
	 * @return Unmarshalled account instance with secret fields decrypted according to the given mode
	 * @throws MarshallingException
	 */
	private IAccount getAccount(final IAccountResolver resolver, final String accountStringData, final DecryptionMode mode) throws MarshallingException
	{
		try
		{
			// JSON errors become MarshallingException. Decryption errors come from
			// processSecretField, which already throws MarshallingException.
			final JSONArray jsonArray = JSONArray.fromObject(accountStringData);
			final Account account = new Account(resolver.getAccountType());
			
			for (int i = 0; i < jsonArray.size(); i++)
			{
				final JSONObject jsonObject = jsonArray.getJSONObject(i);
				final String fieldName = jsonObject.getString(NAME);
				final AccountField field = resolver.getAccountField(fieldName);
				String fieldValue = null;
				// A missing "value" key yields a null field value.
				if (jsonObject.has(VALUE)) fieldValue = jsonObject.getString(VALUE);
				
				// If decryption is enabled, or this is a field in which decryption is 
				// required, decrypt secret field
				if (decryptionEnabled(mode, fieldName))
				{
					fieldValue = processSecretField(fieldName, field, fieldValue);
				}
				
				account.setFieldValue(fieldName, fieldValue);
			}
			
			// If the credential is a public key credential, attempt to decrypt plain
			// text password
			if (mode == DecryptionMode.DECRYPTION_DISABLED)
			{
				final String passwordFieldName = Credential.PASSWORD.name();
				
				if (account.hasField(Credential.PEMKEY.name()) && account.hasField(passwordFieldName))
				{
					String fieldValue = account.getFieldValue(passwordFieldName);
					AccountField accountField = resolver.getAccountField(passwordFieldName);
					fieldValue = processSecretField(passwordFieldName, accountField, fieldValue);
					account.setFieldValue(passwordFieldName, fieldValue);
				}
			}
			
			return account;
		}
		catch (JSONException e)
		{
			throw new MarshallingException("Could not unmarshall credentials", e);
		}
	}
	
	/**
	 * Checks to see if decryption should run given the specified mode and field name.
	 * 
	 * @param mode A decryption mode
	 * @param fieldName A non-null field name
	 * @return {@code true} if decryption should be performed, {@code false} otherwise
	 */
	private boolean decryptionEnabled(final DecryptionMode mode, final String fieldName)
	{
		return mode == DecryptionMode.DECRYPTION_ENABLED || isDecryptionRequired(fieldName);
	}
	
	/**
	 * Checks if a given field's name is one in which decryption is required,
	 * which is the case for the PEM key field.
	 * 
	 * @param fieldName A non-null field name
	 * @return {@code true} if decryption is required, {@code false} otherwise
	 */
	private boolean isDecryptionRequired(final String fieldName)
	{
		return Credential.PEMKEY.name().equalsIgnoreCase(fieldName);
	}
	
	private String processSecretField(final String fieldName,
								final AccountField accountField,
								String fieldValue) throws MarshallingException
	{
		// Non-secret fields and null values are returned unchanged.
		if (accountField.hasProperty(FieldProperty.SECRET) && fieldValue != null)
		{
			try
			{
				fieldValue = new String(m_secretDecryptor.unprotect(fieldValue), "UTF-8");
			}
			catch (UnsupportedEncodingException | GeneralSecurityException e)
			{
				throw new MarshallingException("Could not decrypt sensitive field with name \"" + fieldName + "\"", e);
			}
		}
		
		return fieldValue;
	}
}
