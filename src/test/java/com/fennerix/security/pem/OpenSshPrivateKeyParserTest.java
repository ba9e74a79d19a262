/*
 * Tests reading OpenSSH private keys two ways: through PEMUtil.parseKeyPair on the armored text,
 * and through OpenSshPrivateKeyParser on the decoded blob. A pair counts as read correctly when
 * its private key signs some data and its public key verifies that signature.
 */
package com.fennerix.security.pem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;

import com.fennerix.security.PEMUtil;

import org.bouncycastle.util.io.pem.PemReader;
import org.junit.jupiter.api.Test;

class OpenSshPrivateKeyParserTest
{
	static String resource(String name) throws IOException {
		try (InputStream in = OpenSshPrivateKeyParserTest.class.getResourceAsStream("/" + name)) {
			// The whole resource is read as US-ASCII text and the stream is closed; a missing
			// resource fails with a NullPointerException.
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	static byte[] decodedBlock(String name) throws IOException {
		try (PemReader reader = new PemReader(new StringReader(resource(name)))) {
			// PemReader strips the header lines and the Base64, leaving the blob that the parser
			// expects; only the first block is read.
			return reader.readPemObject().getContent();
		}
	}

	static void assertSignsAndVerifies(KeyPair pair) throws Exception {
		byte[] data = "data".getBytes();
		// The algorithm is fixed to Ed25519, so the ssh and ssh-enc resources must hold Ed25519
		// keys.
		Signature signer = Signature.getInstance("Ed25519");
		signer.initSign(pair.getPrivate());
		signer.update(data);
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("Ed25519");
		verifier.initVerify(pair.getPublic());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void pemUtilReadsOpenSshKeys() throws Exception {
		assertSignsAndVerifies(PEMUtil.parseKeyPair(resource("ssh")));
		assertSignsAndVerifies(PEMUtil.parseKeyPair(resource("ssh-enc"), "secret"));
		Exception e = assertThrows(Exception.class, () -> PEMUtil.parseKeyPair(resource("ssh-enc"), "wrong"));
		// A wrong passphrase must be reported with a message containing "passphrase", not as a
		// generic parse failure.
		assertTrue(e.getMessage().contains("passphrase"), e.getMessage());
	}

	@Test
	void parserReadsUnencryptedBlobOnly() throws Exception {
		assertSignsAndVerifies(new OpenSshPrivateKeyParser(new ByteArrayInputStream(decodedBlock("ssh"))).getKeyPair());
		OpenSshPrivateKeyParser encrypted = new OpenSshPrivateKeyParser(new ByteArrayInputStream(decodedBlock("ssh-enc")));
		// The parser takes no passphrase, so the encrypted blob must fail with an IOException.
		assertThrows(IOException.class, encrypted::getKeyPair);
	}
}
