/*
 * Stand-in for the host IDE's desktop (AIR) projects and packaging: plain and working, called
 * members only. The desktop runtime is not rebuilt; a package is a zip with the descriptor.
 */
package com.adobe.flexbuilder.project.air;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.Collections;

/** Reads the signing key from a PKCS#12 certificate file. */
public class P12Reader
{
	private final KeyStore store;
	private final char[] password;

	public P12Reader(File certificate, String password) throws IOException, GeneralSecurityException
	{
		this.password = password.toCharArray();
		store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(certificate))
		{
			store.load(in, this.password);
		}
	}

	public PrivateKey getPrivateKey() throws GeneralSecurityException
	{
		for (String alias : Collections.list(store.aliases()))
			if (store.isKeyEntry(alias))
				return (PrivateKey)store.getKey(alias, password);
		throw new UnrecoverableKeyException("No key in the certificate");
	}
}
