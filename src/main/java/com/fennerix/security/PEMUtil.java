/*
 * Reads PEM text into JCA key pairs, certificates or private keys, and writes objects back out as
 * PEM. Every reader goes through parse, which buffers the whole input and looks at the first PEM
 * block. An OPENSSH PRIVATE KEY block is decoded with the sshj key file, falling back to
 * OpenSshPrivateKeyParser. Any other input is handed to Bouncy Castle's PEMParser. The public
 * readers then turn what parse returns into JCA types, decrypting encrypted PEM key pairs with the
 * passphrase.
 */
package com.fennerix.security;

import com.hierynomus.sshj.userauth.keyprovider.OpenSSHKeyV1KeyFile;
import com.fennerix.security.pem.OpenSshPrivateKeyParser;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.slf4j.LoggerFactory;

public class PEMUtil
{
	static {
		// Runs once when the class loads, so ISLSecurity.init precedes every parse and write.
		ISLSecurity.init();
	}
	
	public static KeyPair parseKeyPair(String pem) throws IOException {
		return readKeyPair(new StringReader(pem), "");
	}
	public static KeyPair parseKeyPair(String pem, String passphrase) throws IOException {
		return readKeyPair(new StringReader(pem), passphrase);
	}
	public static KeyPair readKeyPair(Reader input) throws IOException {
		return readKeyPair(input, "");
	}
	public static KeyPair readKeyPair(Reader input, String passphrase) throws IOException
	{
		// Here obj is a Bouncy Castle PEM key pair, encrypted or plain, or a ready KeyPair from
		// the OpenSSH path.
		Object obj = parse(input, passphrase);
		if (obj instanceof PEMEncryptedKeyPair)
		{
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			// The passphrase must not be null here; the one-argument overloads pass "" rather than
			// null.
			PEMDecryptorProvider provider = new JcePEMDecryptorProviderBuilder().build(passphrase.toCharArray());
			return converter.getKeyPair(((PEMEncryptedKeyPair) obj).decryptKeyPair(provider));
		}
		else if (obj instanceof PEMKeyPair) {
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			return converter.getKeyPair((PEMKeyPair)obj);
		} else if (obj instanceof KeyPair) {
			return (KeyPair)obj;
		} else {
			// Input with no PEM block gives null from parse and ends here with the message "Not a
			// valid KeyPair type: null".
			throw new IOException("Not a valid KeyPair type: "+obj);
		}
	}
	
	public static X509Certificate readCert(Reader input) throws IOException
	{
		// The cast fails with ClassCastException when the first object is anything other than a
		// certificate.
		X509CertificateHolder holder = (X509CertificateHolder)parse(input, null);
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
		try {
			return converter.getCertificate(holder);
		} catch (CertificateException e) {
			throw new IOException(e);
		}
	}
	
	public static Object read(Reader input) throws IOException, CertificateException
	{
		 Object obj = parse(input, null);
		 // Null means PEMParser found no PEM object in the input.
		 if (obj==null) throw new CertificateException("Missing valid PEM data");
		 if (obj instanceof PEMKeyPair) {
			 JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			 return converter.getKeyPair((PEMKeyPair)obj);
		 } else if( obj instanceof KeyPair) {
			 return obj;
		 } else if( obj instanceof X509CertificateHolder) {
			 JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
			 return converter.getCertificate((X509CertificateHolder)obj);
		 } else if (obj instanceof PrivateKeyInfo) {
			 JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			 return converter.getPrivateKey((PrivateKeyInfo)obj);
		 } else {
			 throw new CertificateException("Unhandled PEM type: "+obj);
		 }
	}
	
	private static Object parse(Reader input, final String passphrase) throws IOException 
	{
		// The input is read fully so the same characters can be parsed twice, once to peek at the
		// block type and again from the start.
		char[] content = readAll(input);
		PEMParser pemParser = new PEMParser(new CharArrayReader(content));
		PemObject pobj = pemParser.readPemObject();
		try {
			if (pobj != null && "OPENSSH PRIVATE KEY".equals(pobj.getType()))
			{
				try {
					OpenSSHKeyV1KeyFile kf = new OpenSSHKeyV1KeyFile();
					// A null passphrase, as from read and readCert, loads the key without a
					// password finder.
					if (passphrase != null) {
						final PasswordFinder passwordFinder = new PasswordFinder()
						{
							@Override
							public boolean shouldRetry(Resource<?> resource) {
								// Returning false gives the key file one attempt with the supplied
								// passphrase.
								return false;
							}
							@Override
							public char[] reqPassword(Resource<?> resource) {
						  	    return passphrase.toCharArray();
						    }
						};
						kf.init(new CharArrayReader(content), passwordFinder);
					} else  {
						kf.init(new CharArrayReader(content));
					}
					
					PublicKey publicKey = kf.getPublic();
					PrivateKey privateKey = kf.getPrivate();
					if (publicKey != null && privateKey != null) {
						return new KeyPair(publicKey,privateKey);
					}
				} catch (Exception e) {
					LoggerFactory.getLogger(PEMUtil.class).warn("Failed to parse", e);
					// Errors whose message mentions a passphrase are rethrown so a wrong or
					// missing passphrase reaches the caller. Other failures, and a key file
					// yielding a null key, fall through to OpenSshPrivateKeyParser.
					if (e.getMessage() != null && e.getMessage().contains("passphrase"))
						throw e;
				}
				
				return new OpenSshPrivateKeyParser(new ByteArrayInputStream(pobj.getContent())).getKeyPair();
			}
		} finally {
			pemParser.close();
		}
		// The first parser has consumed the first block, so a fresh one reparses the buffered
		// content from its start.
		pemParser = new PEMParser(new CharArrayReader(content));
		try {
			// Returns null when no PEM object is found.
			return pemParser.readObject();
		} finally {
			pemParser.close();
		}
	}
	
	private static char[] readAll(Reader input) throws IOException {
		CharArrayWriter caw = new CharArrayWriter();
		int read;
		char[] buffer = new char[1024];
		// Stops when read returns -1 at end of input.
		while ((read = input.read(buffer)) > 0) {
			caw.write(buffer, 0, read);
		}
		return caw.toCharArray();
	}

	/**
	 * The writer is flushed but not closed, so the caller keeps ownership of output.
	 */
	public static void write(Writer output, Object obj) throws IOException {
		PEMWriter w = new PEMWriter(output);
		w.writeObject(obj);
		w.flush();
	}
}
