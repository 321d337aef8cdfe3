package velox.bookmap;

import java.security.Key;

/**
 * Keys that check the signatures of license server replies, license response files and module
 * permission files. No key material ships with this source, so both keys are null: every signed
 * artefact is rejected by the code that checks it.
 */
public final class CryptoKeys {

    private CryptoKeys() {
    }

    /**
     * RSA key for license server signatures and license files.
     */
    public static Key getKey() {
        return null;
    }

    /**
     * RSA key for module permission file signatures.
     */
    public static Key getVerificationKey() {
        return null;
    }
}
