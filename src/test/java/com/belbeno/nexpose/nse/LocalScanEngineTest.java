package com.belbeno.nexpose.nse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.cert.CertificateGenerator;
import com.belbeno.net.NetUtils;
import com.belbeno.util.BufferUtils;
import com.belbeno.util.StringUtils;

import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local scan engine as the console's first-time configuration records it: its certificate, stored in the
 * engines' table, is read back by the engine repositories, and its loopback address is known as the local
 * engine's.
 */
class LocalScanEngineTest
{
	@Test
	void storedCertificateReadsBackAndLoopbackIsLocal(@TempDir Path nseDir) throws Exception
	{
		FirstTimeConfigurator configurator = new FirstTimeConfigurator(nseDir.toFile());
		configurator.configure();
		X509Certificate certificate = configurator.getNSECert();

		// As the console's first-time configuration stores it: type length, type, encoding length, encoding.
		byte[] type = certificate.getType().getBytes();
		byte[] encoded = certificate.getEncoded();
		byte[] data = new byte[4 + type.length + encoded.length];
		BufferUtils.setShort(data, 0, (short) type.length);
		System.arraycopy(type, 0, data, 2, type.length);
		BufferUtils.setShort(data, 2 + type.length, (short) encoded.length);
		System.arraycopy(encoded, 0, data, 4 + type.length, encoded.length);
		String stored = StringUtils.toHexString(data);

		assertEquals(certificate, CertificateGenerator.toCertificate(stored, CryptoModes.Mode.STANDARD));
		assertEquals(stored, CertificateGenerator.fromCertificate(certificate));
		// A second start finds the engine's key pair and keeps its certificate.
		FirstTimeConfigurator again = new FirstTimeConfigurator(nseDir.toFile());
		again.configure();
		assertEquals(certificate, again.getNSECert());

		assertEquals(2130706433, NetUtils.parseAddress(1, "127.0.0.1").hashCode());
		assertNotEquals(2130706433, NetUtils.parseAddress(1, "10.0.0.1").hashCode());
	}
}
