package com.dynatrace.agent.casp.thirdparty.options;

import com.dynatrace.agent.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses strings corresponding to package names of the following form:
 * <ul>
 * <li>The string has to follow the rules of a Java Qualified name.</li>
 * <li>The string has to end with <code>.*</code></li>
 * <li>The string can contain X packages separated by ;</li>
 * <li>The string must not contain [ (no JNI signature), / (no encoded byte code representation)</li>
 * </ul>
 */
public class ExcludedPackagesParser {

    /**
     * Input longer than this is rejected before trimming, so padding whitespace counts toward the
     * limit.
     */
    private static final int MAX_NUMBER_OF_CHARACTERS = 10000;

    private static final char UNQUALIFIED_NAME_SEPARATOR_CHAR = '.';

    private static final String EXPECTED_PACKAGE_NAME_ENDING = ".*";

    private static final char LIST_DELIMITER = ';';

    /**
     * Builds the string ".;[/": characters that may not appear inside one package segment.
     */
    private static final String INVALID_UNQUALIFIED_NAME_CHARACTERS = UNQUALIFIED_NAME_SEPARATOR_CHAR
            + "" + LIST_DELIMITER + "[" + "/";

    /**
     * Parses string to a list of Java packages.
     *
     * @param inputValue string as described in {@link ExcludedPackagesParser}
     * @return set of the parsed Java package names as described in {@link ExcludedPackagesParser}
     */
    public Set<String> fromString(String inputValue) {
        if (inputValue == null) {
            return Collections.emptySet();
        }

        // Null or blank input yields an empty set, but over-long input throws instead.
        if (inputValue.length() > MAX_NUMBER_OF_CHARACTERS) {
            throw new IllegalArgumentException("Maximum length exceeded.");
        }

        String trimmedInput = inputValue.trim();

        if (StringUtils.isNullOrEmpty(trimmedInput)) {
            return Collections.emptySet();
        }

        String[] rawPackageNames = tokenizePackages(trimmedInput);

        HashSet<String> resultingPackageNames = new HashSet<String>();
        for (String rawPackageName : rawPackageNames) {
            // Duplicates collapse in the set, so "a.*;a.*" gives one entry "a.".
            resultingPackageNames.add(getPackageName(rawPackageName));
        }

        return resultingPackageNames;
    }

    private String[] tokenizePackages(String value) {
        return StringUtils.split(value, LIST_DELIMITER);
    }

    /**
     * Turns "com.foo.*" into "com.foo." and keeps the trailing dot so the result works as a
     * prefix. Any invalid segment throws IllegalArgumentException.
     */
    private String getPackageName(String token) {
        // Ensure no empty package name provided as a token
        if (StringUtils.isNullOrEmpty(token)) {
            throw new IllegalArgumentException("Package name token must not be empty.");
        }

        // Ensure package name ends with .* like in package1.*
        if (!token.endsWith(EXPECTED_PACKAGE_NAME_ENDING)) {
            // A bare "*" also fails this check, because it lacks the leading dot.
            throw new IllegalArgumentException("Package name token must end with '" + EXPECTED_PACKAGE_NAME_ENDING
                    + "'.");
        }

        String[] unqualifiedNames = StringUtils.split(token, UNQUALIFIED_NAME_SEPARATOR_CHAR);

        StringBuilder resultingPackageName = new StringBuilder();
        for (int i = 0; i < unqualifiedNames.length; i++) {
            String currentUnqualifiedName = unqualifiedNames[i];

            // Ignore the last unqualified name, which is always *
            if (i != unqualifiedNames.length - 1) {
                ensureUnqualifiedNameIsValid(currentUnqualifiedName);

                // Name has no . due to split so append and add a . manually
                resultingPackageName.append(currentUnqualifiedName);
                resultingPackageName.append(UNQUALIFIED_NAME_SEPARATOR_CHAR);
            }
        }

        return resultingPackageName.toString();
    }

    private void ensureUnqualifiedNameIsValid(String unqualifiedName) {
        // Ensure the unqualified name is not empty
        if (StringUtils.isNullOrEmpty(unqualifiedName)) {
            throw new IllegalArgumentException("Unqualified name must not be empty.");
        }

        for (int i = 0; i < unqualifiedName.length(); i++) {
            // Only characters before the last segment are checked. A "[" or "/" there is rejected,
            // and an empty segment such as the one in "a..b.*" is caught by the emptiness check.
            if (INVALID_UNQUALIFIED_NAME_CHARACTERS.indexOf(unqualifiedName.codePointAt(i)) != -1) {
                throw new IllegalArgumentException("Unqualified name must not contain '"
                        + UNQUALIFIED_NAME_SEPARATOR_CHAR + "', '" + LIST_DELIMITER + "', '[', '" + "/" + "'");
            }
        }

    }
}
