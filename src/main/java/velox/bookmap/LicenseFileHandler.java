/*
 * Handles offline activation through encrypted files. save wraps the key and this machine's
 * hardware JSON in a HardwareKeyRequest, serializes it with Gson and encrypts it with
 * HybridCipher. load decrypts a response file and parses it, then downgrades an OK result to
 * INVALID when the hardware differs, and to EXPIRED when its expiration time has passed. The
 * hardware snapshot is taken once, when the handler is created.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Implementation for offline activation when there is
 * no internet connection
 */
public class LicenseFileHandler {
	/**
	 * Collected in non-safe mode, so it is null if collection fails.
	 */
	private HardwareInfo hardwareInfo = HardwareInfo.collect2(false);
	private Gson gson = new Gson();
	
	public void save(File request, String key) throws IOException {
		HardwareKeyRequest hardwareKeyRequest = new HardwareKeyRequest();
		hardwareKeyRequest.setKey(key);
		hardwareKeyRequest.setHardwareInfo(hardwareInfo.toJson());
		byte[] encrypted = HybridCipher.encryptString(gson.toJson(hardwareKeyRequest), CryptoKeys.getKey());
		
		writeBytes(encrypted, request);
	}
	
	private void writeBytes(byte[] encrypted, File request) throws IOException {
		FileOutputStream fos = new FileOutputStream(request);
		fos.write(encrypted);
		fos.close();
	}
	
	public LoginResponse load(File response) throws IOException {
		byte[] content = readBytes(response);
		String decrypted = HybridCipher.decryptString(content, CryptoKeys.getKey());
		ExtendedLoginResponse loginResponse = gson.fromJson(decrypted, ExtendedLoginResponse.class);
		// Both checks run in turn, and the expiration check comes last. An expired response from
		// different hardware therefore reports EXPIRED. Expiration is compared as epoch
		// milliseconds.
		if (loginResponse.getResult() == LoginStatus.OK) {
			boolean hardwareChanged = !hardwareInfo.isSameHardware(HardwareInfo.fromJson(loginResponse.getHardwareInfo()));
			if (hardwareChanged) {
				loginResponse.setResult(LoginStatus.INVALID);
			}
			if (loginResponse.getExpiration() < System.currentTimeMillis()) {
				loginResponse.setResult(LoginStatus.EXPIRED);
			}
		}
		return loginResponse;
	}

	private byte[] readBytes(File response) throws IOException {
		return Files.readAllBytes(response.toPath());
	}
}
