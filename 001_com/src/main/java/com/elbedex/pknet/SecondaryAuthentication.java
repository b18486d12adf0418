package com.elbedex.pknet;

/**
 * Holds the secondary authentication PIN that the SecAuth class, loaded by
 * {@link PKNet#loadClassSecAuth()}, hands in.
 */
public class SecondaryAuthentication
{
	/** The PIN for the secondary authentication of a credential */
	public static String m_sPinSecAuth = null;
}
