package com.alraro.argear.sdk.utils;

import java.security.GeneralSecurityException;

/**
 * Licence decryption. The key is the vendor's and is not part of this project, so every input is
 * refused: the licence check cannot pass through a decrypted key here.
 */
public class CipherUtils {

    /**
     * Never returns: every input, null included, gets a GeneralSecurityException.
     */
    public static String decrypt(String encrypted) throws GeneralSecurityException {
        throw new GeneralSecurityException("licence key not available");
    }
}
