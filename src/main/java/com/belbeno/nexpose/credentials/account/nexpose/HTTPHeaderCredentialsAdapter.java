/*
 * Converts HTTP header credentials to and from a JSON string, storing the web root and soft 403
 * values in plain text and every header value passed through the encryptor. marshall encrypts each
 * header value into a name-to-ciphertext map before building the JSON; unmarshall reads the same
 * keys back and decrypts each value, decoding the bytes as UTF-16LE. The two methods must agree on
 * the keys webroot, soft403 and encryptedHeaders, so renaming one breaks reading of data written
 * earlier.
 */
package com.belbeno.nexpose.credentials.account.nexpose;

import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.nexpose.credentials.repo.MarshallingException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * This represents a facility to marshall and unmarshall HTTP Header Credentials.
 */
public class HTTPHeaderCredentialsAdapter extends CredentialsMarshaller<HTTPHeaderCredentials> {

    /**
     * This denotes the JSON designation for the list of encrypted input values.
     */
    public static final String ENCRYPTED_HEADERS = "encryptedHeaders";

    @Override
    public String marshall(HTTPHeaderCredentials cred, SecretEncryptor encryptor)
            throws MarshallingException {
        // Encrypting first means any protect failure aborts before any JSON is built; header names
        // are kept unencrypted as the map keys.
        final Map<String, String> encryptedHeaders = getEncryptedHeaderValues(cred.getHeaders(), encryptor);
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put("webroot", cred.getWebAppRoot());
        jsonObj.put("soft403", cred.getSoft403());
        // element stores the map as a nested JSON object, which unmarshall reads back with
        // getJSONObject.
        jsonObj.element(ENCRYPTED_HEADERS, encryptedHeaders);
        return jsonObj.toString();
    }

    @Override
    public HTTPHeaderCredentials unmarshall(String jsonData, SecretDecryptor decryptor)
            throws MarshallingException {
        final JSONObject jsonObj = JSONObject.fromObject(jsonData);

        // loop through the encrypted headers
        final Map<String, String> decryptedHeaders = unmarshall(jsonObj.getJSONObject(ENCRYPTED_HEADERS), decryptor);
        return new HTTPHeaderCredentials(jsonObj.getString("webroot"),
                                         jsonObj.getString("soft403"),
                                         decryptedHeaders);

    }

    // decrypts all of the JSONObject headers into a mapping of header name to header-value
    private Map<String, String> unmarshall(JSONObject encryptedHeaders, SecretDecryptor decryptor)
            throws MarshallingException {
        final Map<String, String> decryptedHeaders = new HashMap<String, String>();
        // Keys come from the JSON object, so an empty encryptedHeaders object yields an empty map.
        for (Object key : encryptedHeaders.keySet()) {
            final String keyName = String.valueOf(key);
            try {
                // The decrypted bytes are decoded as UTF-16LE; any failing header aborts the whole
                // read with a MarshallingException.
                decryptedHeaders.put(keyName, new String(decryptor.unprotect(encryptedHeaders.getString(keyName)), "UTF-16LE"));
            } catch (UnsupportedEncodingException e) {
                throw new MarshallingException("Could not re-encode decrypted password", e);
            } catch (GeneralSecurityException e) {
                throw new MarshallingException("Could not decode password", e);
            }
        }
        return decryptedHeaders;
    }

    // encrypts all of the header values
    private Map<String, String> getEncryptedHeaderValues(Map<String, String> headers, SecretEncryptor encryptor) throws MarshallingException {
        final Map<String, String> encryptedHeaders = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            try {
                // One failing value aborts the whole marshall; no partial map is returned.
                String encryptedValue = encryptor.protect(entry.getValue());
                encryptedHeaders.put(entry.getKey(), encryptedValue);
            } catch (UnsupportedEncodingException e) {
                throw new MarshallingException("Could not encode password for secure storage", e);
            } catch(GeneralSecurityException e) {
                throw new MarshallingException("Could not protect password", e);
            }
        }
        return encryptedHeaders;
    }

}
