package com.elbedex.pknet;

import iaik.asn1.CodingException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;

/**
 * A copy of an already present <code>SignerInfo</code>, taken from its encoding,
 * that carries the default security provider so it is kept as it is when more
 * signers are added to the envelope.
 */
class PkNetSignerInfo extends SignerInfo {

	PkNetSignerInfo(SignerInfo signerInfo) throws CodingException {
		super(signerInfo.toASN1Object());
		setSecurityProvider(SecurityProvider.getSecurityProvider());
	}
}
