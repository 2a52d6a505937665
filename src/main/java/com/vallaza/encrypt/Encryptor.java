package com.vallaza.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encrypts and decrypts the passwords stored in the repository (repository attributes *_PASSWORD,
 * entity parameters of type PASSWORD). Bean "encryptor".
 * <p>
 * AES-128/CBC/PKCS5Padding with a random IV. The key is the first 16 bytes of the SHA-256 of the
 * setting encryptor.key (bean property "key"). The stored text is
 * "{AES}" followed by Base64(IV + cipher text). A value without that prefix was never encrypted
 * (for example typed into a seed script) and decrypt returns it unchanged.
 */
public class Encryptor {

	private static final Log log = LogFactory.getLog(Encryptor.class);

	public static final String PREFIX = "{AES}";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	private String key;

	public void setKey(String key) {
		this.key = key;
	}

	public String encrypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
			return PREFIX + Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
		}
	}

	public String decrypt(String encryptedText) {
		if (encryptedText == null) {
			return null;
		}
		if (!encryptedText.startsWith(PREFIX)) {
			if (log.isDebugEnabled()) {
				log.debug("Value is not encrypted, used as it is");
			}
			return encryptedText;
		}
		try {
			byte[] all = Base64.getDecoder().decode(encryptedText.substring(PREFIX.length()).trim());
			if (all.length <= IV_LENGTH) {
				throw new IllegalArgumentException("too short");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(),
					new IvParameterSpec(Arrays.copyOfRange(all, 0, IV_LENGTH)));
			byte[] plain = cipher.doFinal(Arrays.copyOfRange(all, IV_LENGTH, all.length));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Decryption failed (wrong encryptor.key or damaged value): " + e.getMessage(), e);
		}
	}

	private SecretKeySpec secretKey() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
