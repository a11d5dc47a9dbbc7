/*
 * Encrypts UTF-8 text with AES and writes the result as uppercase hex, and reverses both steps. A
 * new Cipher with the same derived key is built on every call, so encrypt and decrypt share no
 * state.
 */
package com.DorriRen.ReadWriteLib.crypt;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of text with a fixed key (SHA-256 of SEED, first 16 bytes). The cipher text is
 * hex, so it can be stored as a string.
 */
public class SimpleCripto {
	private static final String SEED = "DorriRen.ReadWriteLib";
	private static final String HEX = "0123456789ABCDEF";

	public static String encrypt(String cleartext) throws Exception {
		return toHex(cipher(Cipher.ENCRYPT_MODE).doFinal(cleartext.getBytes("UTF-8")));
	}

	public static String decrypt(String encrypted) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(fromHex(encrypted)), "UTF-8");
	}

	private static Cipher cipher(int mode) throws Exception {
		// Keeps the first 16 of the 32 digest bytes, which gives a 128-bit AES key.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(SEED.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The masks undo sign extension: byte -1 gives (b >> 4) & 0x0f = 15 and b & 0x0f = 15,
			// so it prints as FF.
			sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
