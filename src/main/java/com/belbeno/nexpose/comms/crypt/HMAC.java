/*
 * Computes a MAC keyed by the challenge bytes over the shared secret followed by the certificate's
 * encoded form, caches it, and compares a received value against it. Both getHash and matches go
 * through the lazy cache, so the Mac runs only on first use.
 */
package com.belbeno.nexpose.comms.crypt;

import java.security.InvalidKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC {

	private final Mac m_mac;

	private final byte[] m_challenge;

	private final byte[] m_sharedSecret;

	private final Certificate m_certificate;

	/**
	 * Null until the first getHash call and never reset afterwards, so the cached value reflects
	 * the inputs at that moment.
	 */
	private byte[] m_hash = null;

	public final static int CHALLENGE_SIZE = 128;
	public final static String ALGORITHM = "AES";

	public HMAC(final Mac mac, final byte[] challenge, final byte[] sharedSecret,
	            final Certificate certificate) {

		Objects.requireNonNull(mac);
		Objects.requireNonNull(challenge);
		Objects.requireNonNull(sharedSecret);
		Objects.requireNonNull(certificate);

		m_mac = mac;
		m_challenge = challenge;
		m_sharedSecret = sharedSecret;
		m_certificate = certificate;
	}

	public byte[] getHash()
	throws InvalidKeyException,
	       CertificateEncodingException,
	       IllegalStateException {

		// Computed once; later calls return the same array without recomputing or copying it.
		if (null == m_hash) {
			m_hash = generateHash();
		}

		return m_hash;
	}

	public boolean matches(byte[] hash)
	throws InvalidKeyException,
	       CertificateEncodingException,
	       IllegalStateException {

		// Arrays.equals gives false for a null argument, because the computed hash is never null.
		return Arrays.equals(getHash(), hash);

	}

	/**
	 * Returns a copy of the challenge bytes.
	 *
	 * @return A copy of the challenge bytes.
	 */
	public byte[] getChallengeBytes() {
		return Arrays.copyOf(m_challenge, m_challenge.length);
	}

	protected byte[] generateHash()
	throws InvalidKeyException,
	       CertificateEncodingException,
	       IllegalStateException {

		// The challenge itself becomes the key material, so both sides must share the same
		// challenge bytes.
		final SecretKeySpec key = new SecretKeySpec(m_challenge, ALGORITHM);

		m_mac.init(key);

		// The secret is fed before the certificate; swapping these two updates yields a different
		// result.
		m_mac.update(m_sharedSecret);

		m_mac.update(m_certificate.getEncoded());

		return m_mac.doFinal();
	}
}
