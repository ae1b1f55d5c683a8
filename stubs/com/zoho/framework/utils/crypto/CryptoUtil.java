// Stand-in for the framework's encryption entry point (com.zoho.framework.utils.crypto.CryptoUtil):
// encrypts and decrypts text with the installed implementation, AES-256 unless another is set.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

	private static EnDecryptAES256Impl enDecryptInstance = new EnDecryptAES256Impl();

	public static void setEnDecryptInstance(EnDecryptAES256Impl instance) {
		enDecryptInstance = instance;
	}

	public static String encrypt(String plainText) throws Exception {
		return enDecryptInstance.encrypt(plainText);
	}

	public static String decrypt(String encryptedText) throws Exception {
		return enDecryptInstance.decrypt(encryptedText);
	}
}
