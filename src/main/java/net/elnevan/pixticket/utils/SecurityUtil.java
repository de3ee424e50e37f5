/*
 * Hashes the password followed by the salt with SHA-1 over UTF-8 bytes and returns 40 lowercase
 * hex digits, two per byte through %02x (a byte of -1 gives ff); it returns null only when SHA-1
 * is unavailable.
 */
package net.elnevan.pixticket.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {

	public static String sha1Salted(String password, String salt) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((password + salt).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for(byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch(NoSuchAlgorithmException e) {
			return null;
		}
	}

}
