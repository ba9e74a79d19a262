/*
 * JUnit tests for PEMUtil against classpath resources: an EC key pair, both plain and
 * passphrase-encrypted, a certificate and a PKCS#8 key. They check that the right passphrase
 * yields the same keys and that wrong passphrases or wrong block types fail. They also check that
 * read picks its result type from the block and that write output reads back equal.
 */
package com.fennerix.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class PEMUtilTest
{
	static Reader resource(String name) {
		// Resources are opened from the classpath root as US-ASCII, which PEM text stays within; a
		// missing resource fails with a NullPointerException.
		return new InputStreamReader(PEMUtilTest.class.getResourceAsStream("/" + name), StandardCharsets.US_ASCII);
	}

	@Test
	void readsPlainAndEncryptedKeyPairs() throws Exception {
		KeyPair plain = PEMUtil.readKeyPair(resource("ec.pem"));
		KeyPair decrypted = PEMUtil.readKeyPair(resource("ec-enc.pem"), "secret");
		// The two files must hold the same key for the decrypted pair to equal the plain one.
		assertEquals(plain.getPublic(), decrypted.getPublic());
		assertEquals(plain.getPrivate(), decrypted.getPrivate());
		assertThrows(IOException.class, () -> PEMUtil.readKeyPair(resource("ec-enc.pem"), "wrong"));
		// A certificate block is not a key pair, so readKeyPair must reject it with an
		// IOException.
		assertThrows(IOException.class, () -> PEMUtil.readKeyPair(resource("cert.pem")));
	}

	@Test
	void readsCertificate() throws Exception {
		X509Certificate cert = PEMUtil.readCert(resource("cert.pem"));
		assertEquals("CN=Security Test", cert.getSubjectX500Principal().getName());
	}

	@Test
	void readsEachPemType() throws Exception {
		assertInstanceOf(KeyPair.class, PEMUtil.read(resource("ec.pem")));
		assertInstanceOf(X509Certificate.class, PEMUtil.read(resource("cert.pem")));
		assertInstanceOf(PrivateKey.class, PEMUtil.read(resource("pkcs8.pem")));
		// Empty input, and an encrypted key read without a passphrase, both fail with
		// CertificateException rather than IOException.
		assertThrows(CertificateException.class, () -> PEMUtil.read(new StringReader("")));
		assertThrows(CertificateException.class, () -> PEMUtil.read(resource("ec-enc.pem")));
	}

	@Test
	void writtenObjectsReadBackEqual() throws Exception {
		KeyPair pair = PEMUtil.readKeyPair(resource("ec.pem"));
		X509Certificate cert = PEMUtil.readCert(resource("cert.pem"));
		StringWriter out = new StringWriter();
		PEMUtil.write(out, cert);
		assertEquals(cert, PEMUtil.read(new StringReader(out.toString())));
		out = new StringWriter();
		PEMUtil.write(out, pair);
		// The written pair comes back from read as a KeyPair, so write must emit a block that
		// keeps both halves.
		KeyPair read = (KeyPair)PEMUtil.read(new StringReader(out.toString()));
		assertEquals(pair.getPublic(), read.getPublic());
		assertEquals(pair.getPrivate(), read.getPrivate());
	}
}
