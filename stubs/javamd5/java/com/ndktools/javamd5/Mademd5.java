// Stand-in for the native MD5 helper library: only the members this app calls.
package com.ndktools.javamd5;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes passwords before they are sent to the server. */
public class Mademd5 {

	public Mademd5() {
	}

	/** The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits. */
	public String toMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
