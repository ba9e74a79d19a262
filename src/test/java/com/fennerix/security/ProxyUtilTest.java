/*
 * JUnit tests for ProxyUtil. They cover storing and reading a proxy in OSGi preferences, the
 * default ProxySelector choosing the manual proxy by URI scheme, answering proxy authentication
 * against a small local HTTP proxy, and finding a proxy from the https system properties. init
 * sets process-wide state, so each test that relies on the selector calls it first. clearProxy
 * resets the manual proxy after every test.
 */
package com.fennerix.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

class ProxyUtilTest
{
	@AfterEach
	void clearProxy() {
		// setProxy changes global state shared by all tests, so it is cleared even when an
		// assertion fails.
		ProxyUtil.setProxy(null);
	}

	@Test
	void keepsProxyInPreferences() throws Exception {
		Preferences prefs = new EclipsePreferences();
		// A fresh node counts as never configured; after removeProxy it no longer does, so
		// removing differs from never having stored.
		assertTrue(ProxyUtil.proxyIsNeverConfigured(prefs));
		ProxyUtil.storeProxy(new AuthProxy(Proxy.Type.HTTP, "proxy.test", 3128, "user", "pass", false, true), prefs);
		AuthProxy read = ProxyUtil.readProxy(prefs);
		assertEquals(List.of(Proxy.Type.HTTP, "proxy.test", 3128, "user", "pass", false, true),
				List.of(read.type(), read.getHost(), read.getPort(), read.getUser(), read.getPassword(), read.getEnabled(), read.getAuthEnabled()));
		// Storing the masked form of the password, "****" here, must keep the stored "pass" rather
		// than overwrite it.
		ProxyUtil.storeProxy(new AuthProxy(Proxy.Type.HTTP, "proxy.test", 3128, "user", read.getObfuscatedPassword(), true, true), prefs);
		assertEquals("pass", ProxyUtil.readProxy(prefs).getPassword());
		// A plain Proxy without credentials is accepted too and reads back as enabled.
		ProxyUtil.storeProxy(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("socks.test", 1080)), prefs);
		read = ProxyUtil.readProxy(prefs);
		assertEquals(List.of(Proxy.Type.SOCKS, "socks.test", 1080, true), List.of(read.type(), read.getHost(), read.getPort(), read.getEnabled()));
		ProxyUtil.removeProxy(prefs);
		assertNull(ProxyUtil.readProxy(prefs));
		assertFalse(ProxyUtil.proxyIsNeverConfigured(prefs));
	}

	@Test
	void selectsManualProxyByScheme() {
		ProxyUtil.init();
		ProxySelector selector = ProxySelector.getDefault();
		AuthProxy http = new AuthProxy(Proxy.Type.HTTP, "127.0.0.1", 3128, null, null, true, false);
		ProxyUtil.setProxy(http);
		// An HTTP proxy serves both http and https URIs.
		assertEquals(List.of(http), selector.select(URI.create("http://other.test/")));
		assertEquals(List.of(http), selector.select(URI.create("https://other.test/")));
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://127.0.0.1/")));
		AuthProxy socks = new AuthProxy(Proxy.Type.SOCKS, "127.0.0.1", 1080, null, null, true, false);
		ProxyUtil.setProxy(socks);
		// A SOCKS proxy serves socket URIs but not http ones.
		assertEquals(List.of(socks), selector.select(URI.create("socket://other.test:25")));
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://other.test/")));
		// A disabled proxy and no proxy at all both give NO_PROXY.
		ProxyUtil.setProxy(new AuthProxy(Proxy.Type.HTTP, "127.0.0.1", 3128, null, null, false, false));
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://other.test/")));
		ProxyUtil.setProxy(null);
		assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://other.test/")));
	}

	/** A proxy on 127.0.0.1 that answers 407 until the request carries user:pass. */
	static void serve(ServerSocket server) {
		// This is the expected Proxy-Authorization value: "Basic " followed by the Base64 of
		// user:pass.
		String credentials = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes());
		while (!server.isClosed()) {
			// accept waits at most 10 seconds because of setSoTimeout; a timeout is caught and the
			// loop checks again whether the server was closed.
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				boolean authorized = false;
				// Headers are read up to the blank line that ends them. Any header named
				// Proxy-Authorization, matched case-insensitively, that ends in the expected value
				// authorizes the request.
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
					authorized |= line.toLowerCase().startsWith("proxy-authorization:") && line.endsWith(credentials);
				OutputStream out = socket.getOutputStream();
				out.write((authorized ? "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"
						: "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nConnection: close\r\nContent-Length: 0\r\n\r\n").getBytes());
				out.flush();
			} catch (Exception e) {
				// closed by the test
			}
		}
	}

	@Test
	void authenticatesAtManualProxy() throws Exception {
		// Port 0 takes a free port, and a backlog of 5 leaves room for the retried connection.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(10000);
			// The thread ends once the try block closes the server, which makes accept throw and
			// isClosed return true.
			new Thread(() -> serve(server)).start();
			int port = server.getLocalPort();
			ProxyUtil.init();
			ProxyUtil.setProxy(new AuthProxy(Proxy.Type.HTTP, "127.0.0.1", port, "user", "pass", true, true));
			// The host other.test is never contacted, because the selector routes the request to
			// the local proxy, which answers it itself.
			HttpURLConnection connection = (HttpURLConnection)URI.create("http://other.test/").toURL().openConnection();
			connection.setReadTimeout(10000);
			// A 200 means the first 407 was answered on a retry that carried the stored user and
			// pass.
			assertEquals(200, connection.getResponseCode());
			InetAddress local = InetAddress.getByName("127.0.0.1");
			// Credentials are given only for the proxy's own host and port; another host or
			// another port gets null.
			assertNull(Authenticator.requestPasswordAuthentication("other.test", local, port, "http", "test", "Basic"));
			assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", local, port + 1, "http", "test", "Basic"));
			ProxyUtil.setProxy(new AuthProxy(Proxy.Type.HTTP, "127.0.0.1", port, "user", "pass", true, false));
			// With authEnabled false, even the proxy's own host and port get null.
			assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", local, port, "http", "test", "Basic"));
		}
	}

	@Test
	void findsSystemProxy() {
		ProxyUtil.init();
		// The https properties describe a system-wide proxy, which getDefaultSystemProxy reports
		// as an unresolved HTTP proxy.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "3129");
		try {
			assertEquals(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", 3129)), ProxyUtil.getDefaultSystemProxy());
		} finally {
			// The properties are cleared in finally so that a failed assertion does not leak the
			// proxy into later tests.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		// Once the properties are gone, no system proxy is found.
		assertNull(ProxyUtil.getDefaultSystemProxy());
	}
}
