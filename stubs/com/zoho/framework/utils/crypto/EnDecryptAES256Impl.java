// Stand-in for the framework's AES-256 encryption implementation (com.zoho.framework.utils.crypto):
// real AES-256 (GCM) with javax.crypto. The key is the installation's own: 32 random bytes kept
// in <server.dir>/conf/encryption.key, made on first use.
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {

	private static final int IV_LENGTH = 12;
	private static SecretKeySpec key = null;

	/**
	 * The text encrypted and encoded as Base64 of the random IV followed by the cipher text.
	 */
	public String encrypt(String plainText) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
		byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
		System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String encryptedText) throws Exception {
		byte[] in = Base64.getDecoder().decode(encryptedText);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static synchronized SecretKeySpec getKey() throws Exception {
		if (key == null) {
			File keyFile = new File(System.getProperty("server.dir", "."), "conf" + File.separator + "encryption.key");
			if (!keyFile.exists()) {
				byte[] bytes = new byte[32];
				new SecureRandom().nextBytes(bytes);
				keyFile.getParentFile().mkdirs();
				Files.write(keyFile.toPath(), Base64.getEncoder().encode(bytes));
			}
			key = new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(keyFile.toPath())), "AES");
		}
		return key;
	}
}
