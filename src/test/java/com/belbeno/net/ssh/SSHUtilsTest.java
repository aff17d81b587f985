package com.belbeno.net.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

/**
 * The PEM private key of an SSH key credential.
 */
class SSHUtilsTest
{
	/**
	 * An RSA key that OpenSSL encrypted with AES-128-CBC under an IV whose first byte is zero.
	 */
	@Test
	void readsAnEncryptedKeyWhoseIVStartsWithZero() throws Exception
	{
		String pem = "-----BEGIN RSA PRIVATE KEY-----\n"
			+ "Proc-Type: 4,ENCRYPTED\n"
			+ "DEK-Info: AES-128-CBC,001DAC43860CB53F7BADD4FF452D32EA\n\n"
			+ "iZD2Z34jtLGkC7/9ouN9AeCAV+oF6Bnh0kxKU5hUCYHt+EVyeAPvVjUgLg9Y0FG5\n"
			+ "n0LHhDtX40Nx5xpv+rJ8CkEMWJUK/Bf9NIMjmGXNrp41GsPhu6mXQPD5T4LqZrGt\n"
			+ "FjhqrgT15mbXSzDaCw72ykPxeh44qw0MehpAsArR/3B8f40T1evLaMXXkkucLr5E\n"
			+ "6NH+cnuPQp8nW5+G/9tTTeK7ICxzuhn3dd6OrqM8JWQXgYQTfzAq8g5xAfUW2yOy\n"
			+ "ys4T+bpnbjFDlS/1IzCDSo+32B0Mh9i6cVVOZ474zhFmQ86MqG/Es3ei3V8+N/3g\n"
			+ "ZZnJH+aFgcPxzaGlXbeBzPqtdtnkB97Fgm+g5ybYxtHY+aHdTC7vryatxonYHvUP\n"
			+ "C5w9ILNChLnVjSPpitKl/lKzxhDIKjN4F8pZBFqx15wVjFhf5zk2KdmfbEAvYiSI\n"
			+ "-----END RSA PRIVATE KEY-----\n";
		assertEquals(new BigInteger("AAF07F2D72A0C4D142C4504D15EF2DFFF8DBBCF4ADA8738D4032B595B59A6145D82B430BEA5303458C2E7FE8A608EE221CE00376BAEECEF009F4D95F237484B3", 16),
			((RSAPublicKey) SSHUtils.readPEMKeyPair(new StringReader(pem), "secret").getPublic()).getModulus());
	}
}
