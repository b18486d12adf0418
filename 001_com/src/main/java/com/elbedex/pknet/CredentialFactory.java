package com.elbedex.pknet;

/**
 * Chooses the credentials implementation for the running platform.
 */
class CredentialFactory
{
	/**
	 * Platform mode: 1 Windows, 2 Linux and other systems, 3 Mac OS.
	 * @return the mode of the running platform
	 */
	static int getMode()
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
			return 1;
		if (os.startsWith("mac"))
			return 3;
		return 2;
	}

	/**
	 * Creates the token credentials.
	 * @return the credentials of the token
	 */
	static ICredentials create()
	{
		return new SelrarexCredentials();
	}
}
