package com.dynatrace.agent.introspection.itra;

import java.util.Random;

/**
 * Simple random/custom tag generator. It must be initialized with characters
 * (letters, numerics).
 */
class RandomCustomTagGenerator {

	private static final String NUMERICS = "0123456789";
	private static final String LOWER_CASE = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPER_CASE = LOWER_CASE.toUpperCase();

	/**
	 * The generator is intended to be shared across threads; java.util.Random stays correct under
	 * concurrent use, though threads may contend on it.
	 */
	private final Random random = new Random(); // thread safe
	/**
	 * Never empty, because getInstance refuses to build an instance with no characters.
	 */
	private final char[] charsForRandomGeneration;

	private RandomCustomTagGenerator(char[] charsForRandomGeneration) {
		this.charsForRandomGeneration = charsForRandomGeneration;
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param numerics
	 *            use '0' to '9' characters.
	 * @param upperCaseLetters
	 *            use upper case characters.
	 * @param lowerCaseLetters
	 *            use lower case characters.
	 * @return null if not possible, i.e., no characters set.
	 */
	public static RandomCustomTagGenerator getInstance(boolean numerics, boolean upperCaseLetters, boolean lowerCaseLetters) {
		// Characters are appended in a fixed order: digits, then upper case, then lower case, so
		// all three options give 62 characters.
		StringBuilder availableCharacters = new StringBuilder();

		if (numerics) {
			// 0-9
			availableCharacters.append(NUMERICS);
		}
		if (upperCaseLetters) {
			// A-Z
			availableCharacters.append(UPPER_CASE);
		}

		if (lowerCaseLetters) {
			// a-z
			availableCharacters.append(LOWER_CASE);
		}
		// An empty set would make nextInt(0) throw later, so null is returned here instead.
		if (availableCharacters.length() == 0) {
			// no character set chosen
			return null;
		}
		return new RandomCustomTagGenerator(availableCharacters.toString().toCharArray());
	}

	/**
	 * @param length
	 *            length of the generated tag.
	 * @return string with only characters chosen in {@link #getInstance} of
	 *         exactly a specified length.
	 */
	public String generateTag(int length) {
		// A negative length throws NegativeArraySizeException; zero gives an empty string.
		char[] buf = new char[length];
		for (int i = 0; i < buf.length; i++) {
			// Each character is chosen uniformly; for example, with only digits every position has
			// a 1 in 10 chance per digit.
			int index = random.nextInt(charsForRandomGeneration.length);
			buf[i] = charsForRandomGeneration[index];
		}
		return new String(buf);
	}
}
