package com.BradaNex.Key;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

import com.BradaNex.Radar.Full.Logger;

/**
 * Encrypts and decrypts the stored feature values with AES (CBC) under a key derived from a seed
 * (the device's unique id): the same seed gives the same key on every run. GenerateKey sets the key
 * that the static encrypt and every decrypt use. The text form is Base64 of the 16-byte IV and the
 * cipher text. decrypt never throws: it returns null for a value that does not decrypt under the key.
 */
public class Encrypt {

	private static final String mLogTag = Encrypt.class.getSimpleName();
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static SecretKeySpec key = null;

	public Encrypt() {
	}

	public void GenerateKey(String seed) {
		if (seed == null) {
			key = null;
			return;
		}
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] digest = sha.digest(("com.BradaNex.Key:" + seed).getBytes("UTF-8"));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			new Logger(mLogTag).writeException(e);
			key = null;
		}
	}

	public static String encrypt(String plain) {
		if (key == null || plain == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
			byte[] out = new byte[IV_LENGTH + ct.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(ct, 0, out, IV_LENGTH, ct.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			new Logger(mLogTag).writeException(e);
			return null;
		}
	}

	public String decrypt(String text) {
		if (key == null || text == null || text.length() == 0) {
			return null;
		}
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
			return new String(c.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			// a value made under another key, or not made by encrypt at all
			return null;
		}
	}
}
