/*
 * Keeps the set of 64-byte public keys whose modules are permitted, read from a signed, versioned
 * file in the external modules directory. The singleton's constructor loads any existing file at
 * once, then starts a background thread that downloads a fresh copy, swaps it in and reloads; a
 * latch marks when that thread is done. isPermitted answers from the current set and, only on a
 * miss, waits for the background load before checking again.
 */
package velox.bookmap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

import velox.api.layer1.common.Log;

public class PermissionsManager {

    private static final File permissionsFile =
            new File(ExternalModuleLoader.externalModulesDir, "permissions.bin");
    
    private static final File tempFile =
            new File(ExternalModuleLoader.externalModulesDir, "permissions.bin.tmp");

    private static PermissionsManager instance;

    /**
     * Keys are stored as lists of boxed bytes because lists compare by content, which plain byte
     * arrays in a set would not.
     */
    private final Set<List<Byte>> permissions = Collections.synchronizedSet(new HashSet<>());
    
    private final CountDownLatch loadLatch = new CountDownLatch(1);

    /**
     * Synchronized so that concurrent first calls create only one instance and start only one
     * download thread.
     */
    public static synchronized PermissionsManager getInstance() {
        if (PermissionsManager.instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    private PermissionsManager() {
        if (permissionsFile.exists()) {
            loadPermissions(permissionsFile);
        } else {
            Log.debug("Previous L0 modules permissions file not found. First start?");
        }
        
        if (!permissionsFile.getParentFile().exists()) {
            // this will succeed only if user have write access to the target directory
            permissionsFile.getParentFile().mkdirs();
        }
        
        new Thread(() -> {
            try {
                // Downloads into the temporary file first, with a 2-second connect and 10-second
                // read timeout, so a failed download leaves the existing permissions file in
                // place.
                FileUtils.copyURLToFile(new URL("https://downloads.example/api/v1/signedL0Api/permissions.bin"), tempFile, 2000, 10000);
                permissionsFile.delete();
                tempFile.renameTo(permissionsFile);
            } catch (IOException e) {
                try {
                    Log.warn("Failed to update L0 modules permissions. This can be done manually by downloading file from "
                            + "https://downloads.example/api/v1/signedL0Api/permissions.bin and saving as "
                            + permissionsFile.getCanonicalPath(), e);
                } catch (IOException e1) {
                    // suppress, will log original exception
                    Log.error("Failed to get right path", e);
                }
            }
            if (permissionsFile.exists()) { 
                // note - this can be previous version of permissions file, with permissions loaded before (if exists)
                // not additive but replacing loaded permissions
                loadPermissions(permissionsFile);
            } else {
                Log.warn("L0 modules permissions file does not exist. It can be downloaded as described above.");
            }
            // Reached after a failed download as well as a successful one, so isPermitted callers
            // are released either way.
            loadLatch.countDown();
        }, "L0 permissions initializer").start();
    }

    private void loadPermissions(File file) {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // File layout: an int version that must be 1, an int payload length, the payload, then
            // an int signature length and the signature. The payload's first eight bytes are the
            // expiry time in epoch milliseconds, followed by 64-byte keys.
            int fileVersion = dis.readInt();
            if (fileVersion != 1) {
                throw new IOException("Version mismatch");
            }
            int permissionsBytesLength = dis.readInt();
            
            // Marking before the long and resetting after it reads the expiry without consuming
            // it, so those eight bytes stay part of the payload the signature covers.
            dis.mark(Long.BYTES);
            
            long validTill = dis.readLong();
            
            dis.reset();
            
            byte[] permissionsBytes = new byte[permissionsBytesLength];
            
            dis.readFully(permissionsBytes);
            
            int signatureLength = dis.readInt();
            
            byte[] signatureBytes = new byte[signatureLength];
            
            dis.readFully(signatureBytes);
            
            // The file counts as valid only if the signature, decrypted with the verification key,
            // equals the hash of the whole payload, expiry bytes included.
            if (!Arrays.equals(CryptoUtils.applyCipher(signatureBytes, CryptoKeys.getVerificationKey(), Cipher.DECRYPT_MODE),
                    CryptoUtils.hash(permissionsBytes))) {
                throw new IOException("Invalid file");
            }
            
            if (System.currentTimeMillis() > validTill) {
                Log.warn("L0 modules permissions expired. Those need to be downloaded again.");
            } else {
                // update our permissions only if did not expire. This means that if exires, and permissions.bin was not updated and so was "expired"
                // we will have no permissions at all and so all modules will be prohibited, or we had permissions before and will continue to work
                permissions.clear();
                // Starts past the eight expiry bytes and steps one key at a time: a 136-byte
                // payload yields keys at offsets 8 and 72.
                for (int i = Long.BYTES; i < permissionsBytesLength; i += 64) {
                    // keys are 512 bits / 64 bytes long
                    byte[] permissionsRecord =
                            Arrays.copyOfRange(permissionsBytes, i, i + 64);
                    permissions.add(Arrays.asList(ArrayUtils.toObject(permissionsRecord)));
                }
            }
            
        } catch (IOException | InvalidKeyException | NullPointerException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            // Read, format and signature failures are only logged and are all thrown before the
            // clear, so the permissions loaded earlier stay as they were.
            Log.warn("L0 modules permissions load failed", e);
        }
    }

    public boolean isPermitted(byte[] pubKeyBytes) {
        boolean isPermitted = permissions.contains(Arrays.asList(ArrayUtils.toObject(pubKeyBytes)));
        if (!isPermitted) {
            try {
                // A miss before loading finishes may become a hit after the download, so the check
                // is retried once the latch opens. After that, await returns at once.
                boolean isWaiting = loadLatch.getCount() > 0;
                if (isWaiting) {
                    Log.debug("Waiting for L0 modules permissions to finish loading...");
                }
                loadLatch.await();
                if (isWaiting) {
                    Log.debug("Done waiting for L0 modules permissions to finish loading.");
                }
                // check again now that loading has finished
                isPermitted = permissions.contains(Arrays.asList(ArrayUtils.toObject(pubKeyBytes)));
            } catch (InterruptedException e) {
                // An interrupt while waiting is rethrown unchecked instead of being answered with
                // false.
                throw new RuntimeException(e);
            }
        }
        return isPermitted;
    }
}
