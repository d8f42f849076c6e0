package com.selmevia.insight.core.utils;

import org.jasypt.digest.StandardStringDigester;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Stand-in for outside code that no registry serves: password-based encryption and salted
 * digests, handing on to jasypt. Only the members that the library calls.
 */
public class PasswordEncryptUtils {

	public static String encrypt(String text, String password, String algorithm) {
		return encryptor(password, algorithm).encrypt(text);
	}

	/** Throws when the text was not encrypted with this password. */
	public static String decrypt(String text, String password, String algorithm) {
		return encryptor(password, algorithm).decrypt(text);
	}

	/** A salted one-way digest: two digests of one text differ. */
	public static String digest(String text) {
		return new StandardStringDigester().digest(text);
	}

	public static boolean matches(String text, String digest) {
		return new StandardStringDigester().matches(text, digest);
	}

	private static StandardPBEStringEncryptor encryptor(String password, String algorithm) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(password);
		encryptor.setAlgorithm(algorithm);
		return encryptor;
	}
}
