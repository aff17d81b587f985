package com.belbeno.nexpose.credentials.account.nexpose;

import com.belbeno.auth.ICredentials;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.nexpose.credentials.repo.MarshallingException;

/**
 * This represents a facility to marshall and unmarshall credentials depending upon the type.
 * @param <T> The credential object type.
 */
public interface ICredentialsMarshaller<T extends ICredentials> {

	/**
	 * Marshall the credential to JSON.
	 * 
	 * @param credential
	 *            The credential to marshall to JSON.
	 * @param encryptor the encryptor to optionally use to encrypt specific values of the credentials.
	 * @return return the marshalled JSON.
	 * @throws MarshallingException
	 *             Thrown if there is a problem with marshalling.
	 */
	public String marshall(T credential, SecretEncryptor encryptor) throws MarshallingException;

	/**
	 * Unmarshall the credential JSON to the type of credential for this adapter.
	 * 
	 * @param jsonData
	 *            The data to unmarshall.
	 * @param decryptor the decryptor to utilize.
	 * @return The credential that was unmarshalled.
	 * @throws MarshallingException
	 *             Thrown if the unmarshalling of the JSON data to the credential object fails.
	 */
	public T unmarshall(String jsonData, SecretDecryptor decryptor) throws MarshallingException;

        /**
         * Indicates whether the provided category is supported by this marshaller.
         * @param category The category.
         * @return Returns true if the category is supported. False otherwise.
         */
        public boolean supports(ServiceCategory category);
}
