package com.elbedex.pknet.provider;

import java.security.Provider;

/**
 * Provider registered for the remote signing keys; the code signs through no engine of its own here.
 */
public class RemoteProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public RemoteProvider() {
		super("Remote", "1.0", "Provider for remote signing keys");
	}
}
