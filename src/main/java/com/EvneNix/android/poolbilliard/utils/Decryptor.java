package com.EvneNix.android.poolbilliard.utils;

/**
 * Would reveal a hidden ad unit id. Those ids are not decoded in this project, so it refuses and
 * App falls back to the default id.
 */
public class Decryptor {

	public static String decrypt(String hidden) {
		// Every call throws, whatever the argument, null included.
		throw new UnsupportedOperationException("hidden ad unit ids are not decoded");
	}
}
