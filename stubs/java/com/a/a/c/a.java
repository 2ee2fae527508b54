// Stand-in for the Base64 library: hands on to java.util.Base64.
package com.a.a.c;

import java.util.Base64;

public final class a {
	public static String a(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] a(String text) throws b {
		try {
			return Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new b(e);
		}
	}
}
