package com.dynatrace.agent.casp.thirdparty.pom.lookuptable;

import com.dynatrace.agent.util.ArgUtils;

/**
 * Represents an instruction which matches the definition of the 'Export-Package' and 'Private-Package' tags in the
 * maven bundle plugin.
 * The instruction can contain a wildcard at the end of the string. Also, this class handles the negation of a
 * sub-package and case insensitivity.
 */
class Instruction {
    private static final char DUPLICATE_MARKER = '~';
    private static final String NEGATION = "!";
    private static final String CASE_INSENSITIVE = ":i";
    private static final String EQUAL = "=";
    private static final String WILDCARD = "*";
    private static final String POINT_WILDCARD = "." + WILDCARD;

    private final String input;
    private final String matchableText;
    private boolean negated;
    /**
     * Defines if the instruction is just a literal, without any wildcards.
     */
    private boolean literal;
    private boolean caseInsensitive;

    /**
     * @param input an instruction in the same format as the 'Export-Package' and 'Private-Package' tags in the
     *              maven bundle plugin
     */
    Instruction(String input) {
        ArgUtils.requireNonNull(input, "input");

        this.input = input;
        String inputText = removeDuplicateMarker(input);
        inputText = handleNegation(inputText);
        inputText = handleCaseInsensitive(inputText);
        // A leading '=' forces an exact match, so any '*' in the rest of the text is taken
        // literally.
        if (inputText.startsWith(EQUAL)) {
            matchableText = inputText.substring(EQUAL.length());
            literal = true;
        } else {
            matchableText = handleWildcard(inputText);
        }
    }

    /**
     * Check if this instruction represents a negated sub-package
     *
     * @return true if this instruction represents a negated sub-package, false otherwise
     */
    boolean isNegated() {
        return negated;
    }

    boolean matches(String packageName) {
        return literal ?
            matchesLiteral(packageName) :
            matchesStartsWith(packageName);
    }

    private boolean matchesLiteral(String packageName) {
        if (caseInsensitive) {
            return matchableText.equalsIgnoreCase(packageName);
        }
        return matchableText.equals(packageName);
    }

    /**
     * The prefix match has no package boundary. For example "com.a.*" and "com.a*" both reduce to
     * "com.a" and also match "com.ab".
     */
    private boolean matchesStartsWith(String packageName) {
        if (caseInsensitive) {
            return packageName.toLowerCase().startsWith(matchableText.toLowerCase());
        }
        return packageName.startsWith(matchableText);
    }

    private static String removeDuplicateMarker(String inputText) {
        int i = inputText.length() - 1;
        while (i >= 0 && inputText.charAt(i) == DUPLICATE_MARKER) {
            i--;
        }
        return inputText.substring(0, i + 1);
    }

    private String handleNegation(String inputText) {
        negated = inputText.startsWith(NEGATION);
        if (negated) {
            return inputText.substring(NEGATION.length());
        }
        return inputText;
    }

    private String handleCaseInsensitive(String inputText) {
        caseInsensitive = inputText.endsWith(CASE_INSENSITIVE);
        if (caseInsensitive) {
            // The number 2 is the length of ":i".
            return inputText.substring(0, inputText.length() - 2);
        }
        return inputText;
    }

    private String handleWildcard(String inputText) {
        // ".*" is checked before "*" so that the separating dot is stripped too. Without a
        // trailing wildcard the instruction is an exact match.
        if (inputText.endsWith(POINT_WILDCARD)) {
            literal = false;
            return inputText.substring(0, inputText.length() - POINT_WILDCARD.length());
        }
        if (inputText.endsWith(WILDCARD)) {
            literal = false;
            return inputText.substring(0, inputText.length() - WILDCARD.length());
        }
        literal = true;
        return inputText;
    }

    @Override
    public String toString() {
        return "Instruction{" +
            "input='" + input + '\'' +
            ", matchableText='" + matchableText + '\'' +
            ", negated=" + negated +
            ", literal=" + literal +
            ", caseInsensitive=" + caseInsensitive +
            '}';
    }
}
