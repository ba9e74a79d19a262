/*
 * A command-line demo. It reads a PEM file, with an optional passphrase, prints the result and
 * writes it back out to standard output. It can then store a proxy in preferences, read it back
 * and install it for the default ProxySelector. Arguments before "--proxy" describe the key and
 * those after it describe the proxy.
 */
package com.fennerix.security;

import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.internal.preferences.EclipsePreferences;

/**
 * Usage: Example FILE [PASSPHRASE] [--proxy HOST PORT [USER PASSWORD]]
 */
public class Example
{
	public static void main(String[] args) throws Exception {
		List<String> all = Arrays.asList(args);
		int at = all.indexOf("--proxy");
		// For "k.pem secret --proxy h 8080 u p", at is 2, so key is [k.pem, secret] and proxy
		// later becomes [h, 8080, u, p].
		List<String> key = at < 0 ? all : all.subList(0, at);
		try (Reader reader = new FileReader(key.get(0))) {
			// A second key argument is taken as the passphrase, and readKeyPair is used; otherwise
			// read decides the type from the block.
			Object obj = key.size() > 1 ? PEMUtil.readKeyPair(reader, key.get(1)) : PEMUtil.read(reader);
			System.out.println("Read: " + (obj instanceof KeyPair ? ((KeyPair)obj).getPublic() : obj));
			Writer out = new OutputStreamWriter(System.out);
			PEMUtil.write(out, obj);
		}
		if (at < 0) return;
		List<String> proxy = all.subList(at + 1, all.size());
		String user = proxy.size() > 2 ? proxy.get(2) : null;
		String password = proxy.size() > 3 ? proxy.get(3) : null;
		EclipsePreferences prefs = new EclipsePreferences();
		// Authentication is turned on exactly when a user name was given; the proxy is always
		// stored as enabled.
		ProxyUtil.storeProxy(new AuthProxy(Proxy.Type.HTTP, proxy.get(0), Integer.parseInt(proxy.get(1)), user, password, true, user != null), prefs);
		AuthProxy stored = ProxyUtil.readProxy(prefs);
		System.out.println("Stored proxy: " + stored + ", user " + stored.getUser() + ", password " + stored.getObfuscatedPassword());
		ProxyUtil.init();
		ProxyUtil.setProxy(stored);
		System.out.println("Selected for http://example.com/: " + ProxySelector.getDefault().select(URI.create("http://example.com/")));
	}
}
