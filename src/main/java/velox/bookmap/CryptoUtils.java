package velox.bookmap;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * RSA with the provider's default mode and padding, as HybridCipher uses. mode is
     * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     */
    public static byte[] applyCipher(byte[] data, Key key, int mode) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    /**
     * SHA-512, the 64-byte digest signatures are compared with.
     */
    public static byte[] hash(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-512").digest(data);
    }
}
