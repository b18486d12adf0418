package com.elbedex.pknet;

import java.security.PrivilegedAction;

/**
 * Registers the PKNet security providers with the privileges of the PKNet code.
 */
class PrivilegedInit implements PrivilegedAction
{
	public Object run()
	{
		PKNet.initProviders();
		return null;
	}
}
