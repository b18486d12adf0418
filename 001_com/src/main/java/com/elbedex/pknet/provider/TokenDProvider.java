package com.elbedex.pknet.provider;

import java.security.Provider;

/**
 * Provider registered for the TokenD token keys; the code signs through no engine of its own here.
 */
public class TokenDProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public TokenDProvider() {
		super("TokenD", "1.0", "Provider for TokenD token keys");
	}
}
