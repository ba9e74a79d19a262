/*
 * Makes the BouncyCastle provider available to the JCA, at most once per JVM.
 */
package com.fennerix.security;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ISLSecurity
{
	/**
	 * Registers BouncyCastle's provider unless one named "BC" is there already.
	 */
	public static synchronized void init() {
		// Because the method is synchronized, two concurrent callers cannot both pass this check
		// and add the provider twice.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
