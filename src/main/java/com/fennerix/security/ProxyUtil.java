/*
 * Installs a JVM-wide proxy selector and authenticator that both act on one manually set proxy
 * held in static state. The proxy is also stored in and loaded from OSGi Preferences under a
 * "proxy" child node. init must run first: it sets whether system proxies are used and keeps the
 * JVM's earlier default selector for getDefaultSystemProxy and for forwarding connection failures.
 * After setProxy, every later proxy selection and password request reads the new value.
 */
package com.fennerix.security;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyUtil {

	private static Logger log = LoggerFactory.getLogger(ProxyUtil.class);
	
	/**
	 * Captured before the custom selector replaces it, so it still reflects the JVM's own proxy
	 * settings.
	 */
	private static ProxySelector defaultProxySelector;
	private static Proxy manualProxy = null;
	private static boolean initialized = false;
	
	public static void init() 
	{
		initProxySelector();
	}
	
	/**
	 * Initialize the application's proxy selector and authenticator once.
	 * The system proxy settings ("java.net.useSystemProxies") are used,
	 * except on Linux where they are turned off.
	 */
	private static void initProxySelector() {
		// Repeat calls return at once, so the selector and authenticator are installed only once.
		if (initialized) return; 
		if (System.getProperty("os.name") != null && System.getProperty("os.name").equalsIgnoreCase("linux")) {
			System.setProperty("java.net.useSystemProxies", "false");
		} else {  
			System.setProperty("java.net.useSystemProxies", "true");	
		}
		// The property above is set before the current default selector is captured.
		defaultProxySelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new CustomProxySelector(defaultProxySelector));
		Authenticator.setDefault(new CustomAuthenticator());
		initialized = true; 
	}
	
	public static Proxy getProxy()
	{
		return manualProxy;
	}
	
	public static void setProxy(Proxy manualProxy)
	{
		ProxyUtil.manualProxy = manualProxy;
	}
	
	/**
	 * Returns the first non-DIRECT proxy the saved default selector gives for a fixed service URI,
	 * or null when init has not run or every entry is DIRECT.
	 */
	public static Proxy getDefaultSystemProxy() {
		if (defaultProxySelector == null) {
			return null; // init() has to be called first.
		}
		List<Proxy> proxies;
		URI serviceUrl;
		try {
			// Use this hosted service to discover the system net proxy settings.
			serviceUrl = new URI("https://account.service.example");
		} catch (URISyntaxException e) {
			log.warn("Bad URI: https://account.service.example", e);
			return null;
		}
		proxies = defaultProxySelector.select(serviceUrl);
		for (Proxy proxy : proxies) {
			if (proxy.type() == Proxy.Type.DIRECT) continue;
			return proxy;
		}
		return null;
	}
	
	
	/**
	 * removeProxy leaves the node in place, so a removed proxy still counts as configured here.
	 */
	public static boolean proxyIsNeverConfigured(Preferences prefs) throws BackingStoreException {
		return !prefs.nodeExists("proxy");
	}
	
	public static void storeProxy(Proxy proxy, Preferences prefs) throws BackingStoreException {
		// node creates the child if it is missing. The proxy must carry an InetSocketAddress for
		// the cast below.
		Preferences proxyPrefs = prefs.node("proxy");
		proxyPrefs.put("type", proxy.type().name());
		InetSocketAddress inet = (InetSocketAddress)proxy.address();
		proxyPrefs.put("host", inet.getHostName());
		proxyPrefs.putInt("port", inet.getPort());
		if (proxy instanceof AuthProxy) {
			AuthProxy authProxy = (AuthProxy)proxy;
			proxyPrefs.putBoolean("enabled", authProxy.getEnabled());
			proxyPrefs.putBoolean("authEnabled", authProxy.getAuthEnabled());
			String user = authProxy.getUser();
			// A null user deletes the key, so readProxy later sees no user and defaults
			// authEnabled to false.
			if (user == null) proxyPrefs.remove("user"); else proxyPrefs.put("user", user);
			String password = authProxy.getPassword();
			if (password == null) proxyPrefs.remove("password"); else {
				if (!password.equals(authProxy.getObfuscatedPassword())) 
					proxyPrefs.put("password", authProxy.getPassword());						
			}
		} else {
			// A plain Proxy has no enabled flag, so it is always stored as enabled.
			proxyPrefs.putBoolean("enabled", true);
		}
		// flush makes the changes to the node persistent.
		proxyPrefs.flush();
	}
	
	public static AuthProxy readProxy(Preferences prefs) throws BackingStoreException {
		if (!prefs.nodeExists("proxy")) return null;
		Preferences proxyPrefs = prefs.node("proxy");
		// A missing type defaults to HTTP; an unknown stored name makes valueOf throw
		// IllegalArgumentException.
		Proxy.Type type = Proxy.Type.valueOf(proxyPrefs.get("type", "HTTP"));
		String host = proxyPrefs.get("host", null);
		int port = proxyPrefs.getInt("port", -1);
		// Missing host or port gives null. For example, a cleared node has no port, so getInt
		// yields -1 and nothing is returned.
		if (host == null || port <= 0) return null;
		
		String user = proxyPrefs.get("user", null);
		String password = proxyPrefs.get("password", null);
		// host is non-null past the check above, so enabled defaults to true. authEnabled defaults
		// to true only when a user is stored.
		boolean enabled = proxyPrefs.getBoolean("enabled", host != null);
		boolean authEnabled = proxyPrefs.getBoolean("authEnabled", user != null);
		return new AuthProxy(type, host, port, user, password, enabled, authEnabled);
	}
	
	public static void removeProxy(Preferences prefs) throws BackingStoreException {
		if (prefs.nodeExists("proxy")) {
			// clear drops host and port, so readProxy then returns null while the node, holding
			// only enabled=false, still exists.
			prefs.node("proxy").clear();
			prefs.node("proxy").putBoolean("enabled", false);
			prefs.flush();
		}
	}
	
	private static class CustomAuthenticator extends Authenticator {

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Credentials go only to the current enabled AuthProxy with auth on, a user and a password, and
			// only when the requesting host and port match it; null supplies none.
			if (manualProxy == null) return null;
		
			if (!(manualProxy.address() instanceof InetSocketAddress)) return null;
			if (!(manualProxy instanceof AuthProxy)) return null;
			AuthProxy authProxy = (AuthProxy)manualProxy;
			if (authProxy.getEnabled() == false) return null;
			if (authProxy.getAuthEnabled() == false) return null;
			if (authProxy.getUser() == null) return null; 
			if (authProxy.getPassword() == null) return null;
			// Are they asking for the password of the proxy currently defined?
			if (getRequestingHost() == null
					|| !getRequestingHost().equals(authProxy.getHost())
					|| getRequestingPort() != authProxy.getPort()) return null;
			// A new PasswordAuthentication, with the password copied into a char array, is built
			// for each request.
			return new PasswordAuthentication(authProxy.getUser(),
					authProxy.getPassword().toCharArray());
		}
	}
	
	/**
	 * Always answers with a single-entry list built from manualProxy; the saved delegate is used
	 * only for connection failures.
	 */
	private static class CustomProxySelector extends ProxySelector {

		 // A reference to the default proxy selector
	    private ProxySelector delegate;
	    
    public CustomProxySelector(ProxySelector delegate) {
    	this.delegate = delegate;  
    }

		@Override
		public List<Proxy> select(URI serviceURI) {
			List<Proxy> ret = new ArrayList<>(1);
			// With no manual proxy every request goes direct, whatever the system settings say.
			if (manualProxy == null) {
				ret.add(Proxy.NO_PROXY);
				return ret;
			}
			if (manualProxy instanceof AuthProxy && ((AuthProxy)manualProxy).getEnabled() == false) {
				ret.add(Proxy.NO_PROXY);
				return ret;
			}
			// The manual proxy must have an InetSocketAddress address, as storeProxy also assumes.
			InetSocketAddress inet = (InetSocketAddress)manualProxy.address();
        	// Same host?
        	if (serviceURI.getHost().equals(inet.getHostName())) {
        		ret.add(Proxy.NO_PROXY);
        		return ret;
        	}
        	// Matching scheme for the proxy type.
        	if (manualProxy.type() == Proxy.Type.HTTP && (serviceURI.getScheme().equalsIgnoreCase("http") || serviceURI.getScheme().equalsIgnoreCase("https"))) {
        		ret.add(manualProxy);
        		return ret;
        	}
        	if (manualProxy.type() == Proxy.Type.SOCKS && serviceURI.getScheme().equalsIgnoreCase("socket")) {
        		ret.add(manualProxy);
        		return ret;
        	}
        	ret.add(Proxy.NO_PROXY);
        	return ret;
 
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			 // Failures are logged at debug level, then passed to the saved default selector.
			 log.debug(uri+" > "+ioe);

	        // Forward this to the default selector.
	        delegate.connectFailed(uri, sa, ioe);			
		}
	}
}
