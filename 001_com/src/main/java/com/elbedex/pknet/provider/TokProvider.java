package com.elbedex.pknet.provider;

import java.security.Provider;

/**
 * Provider registered for the PKCS#11 token keys; the code signs through no engine of its own here.
 */
public class TokProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public TokProvider() {
		super("Tok", "1.0", "Provider for PKCS#11 token keys");
	}
}
