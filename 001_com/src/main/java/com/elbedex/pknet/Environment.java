package com.elbedex.pknet;

/**
 * Prepares the PKNet environment for a fresh initialization.
 */
class Environment
{
	/** Drops the certificates looked up under a previous configuration */
	static void prepare()
	{
		Certificates.reset();
	}
}
