/*
 * Builds strings of a given length from upper- and lower-case ASCII letters, drawn from one shared
 * SecureRandom.
 */
package com.BradaNex.Internet;

import java.security.SecureRandom;

/**
 * Random strings, e.g. names for temporary files. ALPHA gives letters only.
 */
public class RandomStringGenerator {

	public enum Mode {
		ALPHA
	}

	private static final String ALPHA_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final SecureRandom random = new SecureRandom();

	public RandomStringGenerator() {
	}

	public static String generateRandomString(int length, Mode mode) {
		StringBuilder sb = new StringBuilder(length);

		for (int i = 0; i < length; i++) {
			// Each character is one of the 52 letters, picked with equal chance; a length of zero
			// gives an empty string.
			sb.append(ALPHA_CHARS.charAt(random.nextInt(ALPHA_CHARS.length())));
		}

		return sb.toString();
	}
}
