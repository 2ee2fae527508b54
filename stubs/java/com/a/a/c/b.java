// Stand-in for the Base64 library's decoding error.
package com.a.a.c;

public class b extends Exception {
	public b(Throwable cause) {
		super(cause);
	}
}
