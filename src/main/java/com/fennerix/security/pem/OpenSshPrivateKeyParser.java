/*
 * Turns the binary body of an OpenSSH private key into a JCA KeyPair. The constructor reads the
 * whole stream once. getKeyPair parses the kept blob with BouncyCastle, derives the public half
 * from the private parameters, and converts both halves through their DER key-info structures. The
 * blob is kept and not consumed, so getKeyPair may be called more than once.
 */
package com.fennerix.security.pem;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Reads an unencrypted openssh-key-v1 blob, the decoded content of an OPENSSH PRIVATE KEY block.
 */
public class OpenSshPrivateKeyParser
{
	private final byte[] blob;
	
	public OpenSshPrivateKeyParser(InputStream input) throws IOException {
		// The stream is read to its end but not closed here, so the caller still owns it.
		blob = input.readAllBytes();
	}
	
	/**
	 * Types: ssh-ed25519, ssh-rsa and ecdsa-sha2-nistp256/384/521; anything else, or an
	 * encrypted key, is an IOException.
	 */
	public KeyPair getKeyPair() throws IOException {
		try {
			AsymmetricKeyParameter priv = OpenSSHPrivateKeyUtil.parsePrivateKeyBlob(blob);
			AsymmetricKeyParameter pub;
			// Each branch builds the public key from the private parameters alone.
			if (priv instanceof Ed25519PrivateKeyParameters) {
				pub = ((Ed25519PrivateKeyParameters)priv).generatePublicKey();
			} else if (priv instanceof RSAPrivateCrtKeyParameters) {
				RSAPrivateCrtKeyParameters rsa = (RSAPrivateCrtKeyParameters)priv;
				// RSA needs only the modulus and the public exponent; false marks these parameters
				// as a public key.
				pub = new RSAKeyParameters(false, rsa.getModulus(), rsa.getPublicExponent());
			} else if (priv instanceof ECPrivateKeyParameters) {
				ECPrivateKeyParameters ec = (ECPrivateKeyParameters)priv;
				// The EC public point is Q = d·G; normalize puts it in affine coordinates, which
				// the key-info encoding needs.
				pub = new ECPublicKeyParameters(ec.getParameters().getG().multiply(ec.getD()).normalize(), ec.getParameters());
			} else {
				throw new IOException("Unsupported OpenSSH key type: " + priv);
			}
			// Wrapping the halves as SubjectPublicKeyInfo and PrivateKeyInfo lets
			// JcaPEMKeyConverter choose the matching JCA key classes.
			return new JcaPEMKeyConverter().getKeyPair(new PEMKeyPair(
					SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pub),
					PrivateKeyInfoFactory.createPrivateKeyInfo(priv)));
		} catch (RuntimeException e) {
			// Runtime failures while parsing or converting become an IOException that keeps the
			// cause, so callers handle one checked type.
			throw new IOException("Failed to read OpenSSH private key: " + e.getMessage(), e);
		}
	}
}
