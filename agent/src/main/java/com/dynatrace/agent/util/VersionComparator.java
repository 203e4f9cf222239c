package com.dynatrace.agent.util;

import java.util.Comparator;

/**
 * Compares version strings based on a dot-separated syntax.
 */
public class VersionComparator implements Comparator<String> {
	// singleton guard
	private static VersionComparator instance;

	/**
	 * Returns an instance of {@link VersionComparator}.
	 * 
	 * @return the singleton instance
	 */
	public static VersionComparator getInstance() {
		// Lazy initialisation is not synchronized, so concurrent first calls may create more than
		// one instance. The class has no state, so results are the same either way.
		if (instance == null) {
			instance = new VersionComparator();
		}

		return instance;
	}

	/**
	 * Compares two dot-separated version strings based on only integer version components (etc. 1.<b>15</b>.2 vs
	 * 1.<b>3</b>.2).
	 * 
	 * @param versionString1
	 *            - the first version string
	 * @param versionString2
	 *            - the second version string
	 * @return A negative integer, <code>0</code>, or a positive integer as the first argument is less than, equal to,
	 *         or greater than the second. Only the components present in both versions are compared, so 1.2 and
	 *         1.2.3 are considered equal.
	 * 
	 * @throws IllegalArgumentException
	 *             if any of the version strings is null or empty, or a version component is empty or not numeric.
	 */
	public int compare(String versionString1, String versionString2) throws IllegalArgumentException {
		if (StringUtils.isNullOrEmpty(versionString1) || StringUtils.isNullOrEmpty(versionString2)) {
			throw new IllegalArgumentException("Version strings must not be null or empty!");
		}

		// create the version component arrays
		String[] versionComponents1 = StringUtils.split(versionString1, '.');
		// Both strings are checked in full before comparing, so a bad component anywhere throws
		// even if an earlier component already differs.
		checkValidityOfVersionComponents(versionComponents1);
		String[] versionComponents2 = StringUtils.split(versionString2, '.');
		checkValidityOfVersionComponents(versionComponents2);

		// get number of versions components to test
		int versionComponentsToUse = Math.min(versionComponents1.length, versionComponents2.length);

		for (int i = 0; i < versionComponentsToUse; ++i) {
			// A component too long for int makes parseInt throw NumberFormatException even though
			// it contains only digits.
			int version1 = Integer.parseInt(versionComponents1[i]);
			int version2 = Integer.parseInt(versionComponents2[i]);

			if (version1 != version2) {
				return (version1 < version2 ? -1 : 1);
			}
		}

		return 0;
	}

	private static void checkValidityOfVersionComponents(String[] versionComponents) {
		for (String versionComponent : versionComponents) {
			// Empty components such as "1..2" or a trailing dot are rejected, assuming split keeps
			// empty parts.
			if (StringUtils.isNullOrEmpty(versionComponent)) {
				throw new IllegalArgumentException("Version components must not be null or empty!");
			}

			for (char c : versionComponent.toCharArray()) {
				// Character.isDigit also accepts non-ASCII Unicode digits.
				if (!Character.isDigit(c)) {
					throw new IllegalArgumentException("Version components must only consist of digits!");
				}
			}
		}
	}

	private VersionComparator() {
	}
}
