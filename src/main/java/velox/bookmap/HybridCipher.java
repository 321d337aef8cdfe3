/*
 * Encrypts and decrypts strings and byte arrays with a hybrid scheme: a fresh 128-bit AES key
 * encrypts the data in CBC mode, and that key is itself encrypted with RSA. encryptEnvelope packs
 * one byte of encrypted-key length, the RSA-encrypted key, the 16-byte IV and the AES ciphertext,
 * and decryptString unpacks that same layout. Every caught checked cryptographic or encoding
 * exception is rethrown as an unchecked RuntimeException, so callers handle no checked exceptions.
 */
package velox.bookmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class that can perform RSA-AES hybrid encryption: data is encrypted with a random AES key,
 * and that key is encrypted with RSA.
 *
 */
public class HybridCipher {
    
    /**
     * Decrypt ciphertext with rsa key
     */
    public static String decryptString(byte[] ciphertextBytes, Key key) {
        try {
            // Byte 0 holds the encrypted key length. For a 128-byte RSA-encrypted key, byte 0 is
            // 128 and firstLen is 129, so the key is bytes 1..128, the IV is bytes 129..144 and
            // the AES ciphertext starts at 145.
            int firstLen = (ciphertextBytes[0] & 0xff) + 1;
            int secondLen = 16;
            byte[] encryptedKey = Arrays.copyOfRange(ciphertextBytes, 1, firstLen);
            byte[] iv = Arrays.copyOfRange(ciphertextBytes, firstLen, firstLen + secondLen);
            byte[] ciphertext = Arrays.copyOfRange(ciphertextBytes, firstLen + secondLen, ciphertextBytes.length);
            // A key or envelope that does not decrypt raises one of the caught exceptions, which
            // is rethrown below.
            byte[] aesKey = decryptRsa(encryptedKey, key);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            byte[] plaintext = aesCipher.doFinal(ciphertext);
            return new String(plaintext, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | IOException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("This should not happen", e);
        }
    }

    /**
     * Encrypt plaintext with rsa key
     */
    public static byte[] encryptString(String plaintext, Key key) {
        try {
            byte[] plaintextBytes = plaintext.getBytes("UTF-8");
            return encryptEnvelope(plaintextBytes, key);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("This should not happen", e);
        }
    }

    /**
     * Encrypt arbitrary size bytes using AES-RSA envelope, returns final hybrid ciphertext
     */
    public static byte[] encryptEnvelope(byte[] plaintextBytes, Key key) {
        try {
            // A new random IV and AES key on each call means that encrypting the same plaintext
            // twice gives different envelopes.
            SecureRandom secureRandom = new SecureRandom();
            byte[] iv = new byte[16];
            secureRandom.nextBytes(iv);
            byte[] aesKey = new byte[16]; // 16 byte = 128 bit
            secureRandom.nextBytes(aesKey);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            // PKCS5 padding rounds the ciphertext up to the next multiple of 16 bytes and always
            // adds at least one byte: 20 plaintext bytes give 32, and 32 give 48.
            byte[] ciphertext = aesCipher.doFinal(plaintextBytes);
            byte[] encryptedKey = encryptRsa(aesKey, key);
            ByteArrayOutputStream envelope = new ByteArrayOutputStream();
            // write(int) stores only the low eight bits of the length, which matches the single
            // byte that decryptString reads back.
            envelope.write(encryptedKey.length);
            envelope.write(encryptedKey);
            envelope.write(iv);
            envelope.write(ciphertext);
            return envelope.toByteArray();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | IOException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("This should not happen", e);
        }
    }

    /**
     * Encrypts a short block of data with RSA.
     */
    public static byte[] encryptRsa(byte[] plaintext, Key key) {
        try {
            // The bare RSA name uses the provider's default mode and padding. Only input small
            // enough for one RSA block fits, and encryptEnvelope passes just the 16-byte AES key.
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plaintext);
        } catch (NullPointerException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException("This should not happen", e);
        }
    }

    /**
     * Decrypts pure RSA ciphertext
     */
    public static byte[] decryptRsa(byte[] ciphertext, Key key) {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(ciphertext);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new RuntimeException("This should not happen", e);
        }
    }

}
