/*
 * Gives out keychain identities as KeyChainIdentity objects, each numbered by its position in the
 * alias list that macos.Keychain.identities() returns; that list is read again on every call.
 */
package com.elbedex.keychain;

import java.util.List;

import macos.Keychain;

/**
 * The system keychain, which hands out its identities.
 */
public class KeyChain {

    public KeyChainIdentity[] getIdentities() throws KeyChainException {
        // Each identity gets only its index and this keychain, and the alias list is not kept.
        KeyChainIdentity[] identities = new KeyChainIdentity[aliases().size()];
        for (int i = 0; i < identities.length; i++)
            identities[i] = new KeyChainIdentity(i, this);
        return identities;
    }

    public KeyChainIdentity getIdentity(String alias) throws KeyChainException {
        int i = aliases().indexOf(alias);
        // indexOf gives -1 for an unknown alias, and the first position if an alias appears twice.
        if (i < 0)
            throw new KeyChainException("getIdentity", KeyChainException.CKR_KEY_HANDLE_INVALID, "no identity " + alias);
        return new KeyChainIdentity(i, this);
    }

    private static List<String> aliases() {
        try {
            return Keychain.identities();
        } catch (Exception e) {
            // aliases declares no exception, so KeyChainException must be unchecked; any keychain
            // failure becomes CKR_FUNCTION_FAILED.
            throw new KeyChainException("getIdentities", KeyChainException.CKR_FUNCTION_FAILED, e.toString());
        }
    }
}
