/*
 * Exposes an X.509 certificate's SHA-1 fingerprint, subject DN and expiry date for display.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

public class CertificateDTO {

	private X509Certificate m_cert;
	
	public CertificateDTO(X509Certificate cert) {
		m_cert = cert;
	}
	
	public String getSHA1Fingerprint(){
		try {
			// Hashes the certificate's DER encoding and uppercases the 40-character hex digest; if
			// encoding fails, the text "Unknown" is returned instead of an exception.
			return DigestUtils.sha1Hex(m_cert.getEncoded()).toUpperCase();
		} catch (CertificateEncodingException e) {
			return "Unknown";
		}
	}
	
	public String getSubjectDN(){
		return m_cert.getSubjectDN().getName();
	}
	
	public Date getExpiration(){
		return m_cert.getNotAfter();
	}
}
