/*
 * A Proxy that also carries a user name, a password and two flags, enabled and authEnabled, all
 * fixed at construction and read back through getters.
 */
package com.fennerix.security;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * A proxy with the credentials and flags that ProxyUtil keeps. The address stays unresolved so
 * that its host name is the one given.
 */
public class AuthProxy extends Proxy
{
	private String user;
	private String password;
	private boolean enabled;
	private boolean authEnabled;
	
	public AuthProxy(Proxy.Type type, String host, int port, String user, String password, boolean enabled, boolean authEnabled) {
		super(type, InetSocketAddress.createUnresolved(host, port));
		this.user = user;
		this.password = password;
		this.enabled = enabled;
		this.authEnabled = authEnabled;
	}
	
	public String getHost() {
		// getHostString returns the name passed to the constructor without any lookup, so
		// "proxy.test" reads back exactly as given.
		return ((InetSocketAddress)address()).getHostString();
	}
	public int getPort() {
		return ((InetSocketAddress)address()).getPort();
	}
	public String getUser() {
		return user;
	}
	public String getPassword() {
		return password;
	}
	public boolean getEnabled() {
		return enabled;
	}
	public boolean getAuthEnabled() {
		return authEnabled;
	}
	/**
	 * The password as shown to a user, one '*' a character; null without a password.
	 */
	public String getObfuscatedPassword() {
		// For "pass" this gives "****"; an empty password gives an empty string, not null.
		return password == null ? null : "*".repeat(password.length());
	}
}
