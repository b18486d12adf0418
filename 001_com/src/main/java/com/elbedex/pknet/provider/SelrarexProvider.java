package com.elbedex.pknet.provider;

import com.elbedex.pknet.security.rsa.RSAPrivKey;
import com.elbedex.pknet.security.rsa.SHA1withRSA;
import com.elbedex.pknet.security.rsa.SHA256withRSA;
import com.elbedex.pknet.security.rsa.SHA384withRSA;

import java.security.Provider;

/**
 * Provider of the signature engines for the keys of a Selrarex token (RSAPrivKey); other keys
 * are left to the next providers.
 */
public class SelrarexProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public SelrarexProvider() {
		super("Selrarex", "1.0", "Signatures with Selrarex token keys");
		put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
		put("Signature.SHA1withRSA SupportedKeyClasses", RSAPrivKey.class.getName());
		put("Signature.SHA256withRSA", SHA256withRSA.class.getName());
		put("Signature.SHA256withRSA SupportedKeyClasses", RSAPrivKey.class.getName());
		put("Signature.SHA384withRSA", SHA384withRSA.class.getName());
		put("Signature.SHA384withRSA SupportedKeyClasses", RSAPrivKey.class.getName());
	}
}
