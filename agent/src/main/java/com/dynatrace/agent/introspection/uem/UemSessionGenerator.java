package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtRunTime;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Initialized at runtime so the SecureRandom seed is not fixed into the native image.
 */
@GraalNativeInitializeAtRunTime
public final class UemSessionGenerator {

	private UemSessionGenerator() {
	}

	private static final Random RND = new SecureRandom();

	/**
	 * 0 - 9|A - F
	 */
	private static final String CHARS = "0123456789ABCDEF"; //$NON-NLS-1$

	/**
	 * Generates a random UUID in the format '^[0-9A-F]+$', 32 digits
	 * for example: C8B2EE4091C334085CB84591A64B59A1
	 * @return the generated random UUID
	 */
	public static String generateRandomUUID() {
		final byte[] b = new byte[16];
		RND.nextBytes(b);
		final char[] buf = new char[32];
		for (int i = 0; i < 16; i++) {
			// Writes the low nibble before the high nibble, e.g. byte 0x3A becomes "A3"; 16 bytes
			// give 32 hex chars.
			buf[2 * i] = CHARS.charAt(b[i] & 0x0f);
			buf[2 * i + 1] = CHARS.charAt((b[i] >> 4) & 0x0f);
		}
		return new String(buf);
	}

	public static int createRandomResponseID() {
		final int ret = RND.nextInt();
		// Zero is excluded by drawing again, so 0 can be used to mean no response ID.
		return ret == 0 ? createRandomResponseID(): ret;
	}
}
