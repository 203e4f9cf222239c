/*
 * Wraps one mutable string and offers chained cutting steps that each return the same Trimmer,
 * with done() returning the current text. Parsers use it to strip prefixes and split URLs at
 * separators.
 */
package com.dynatrace.agent.util.jdbc.urlparser;

public final class Trimmer {
  private String s;

  Trimmer(String s) {
    this.s = s;
  }

  public static Trimmer init(String s) {
    return new Trimmer(s);
  }

  /**
   * Keeps only the text after the first separator; if the separator is absent, the string is left
   * unchanged rather than emptied.
   */
  public Trimmer removeHead(String separator) {
    int indexOfSeparator = s.indexOf(separator);
    if (indexOfSeparator >= 0) {
      int indexOfRemainder = indexOfSeparator + separator.length();

      if (indexOfRemainder == s.length()) {
        s = "";
      } else {
        s = s.substring(indexOfRemainder);
      }
    }

    return this;
  }

  /**
   * Works like removeHead but cuts at the last occurrence, so "a\b\c" with "\" gives "c".
   */
  public Trimmer removeHeadLastOccurrence(String separator) {
    int indexOfSeparator = s.lastIndexOf(separator);
    if (indexOfSeparator >= 0) {
      int indexOfRemainder = indexOfSeparator + separator.length();

      if (indexOfRemainder == s.length()) {
        s = "";
      } else {
        s = s.substring(indexOfRemainder);
      }
    }

    return this;
  }

  /**
   * Keeps only the text before the first separator, or leaves the string unchanged if the
   * separator is absent.
   */
  public Trimmer removeTail(String separator) {
    int indexOfSeparator = s.indexOf(separator);
    if (indexOfSeparator >= 0) {
      s = s.substring(0, indexOfSeparator);
    }

    return this;
  }

  public Trimmer removePrefixIgnoreCase(String prefix) {
    // The string must be at least as long as the prefix, otherwise substring throws;
    // URLParsingHelper.parseUrl turns that exception into a null result.
    if (s.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
      s = s.substring(prefix.length());
    }
    return this;
  }

  /**
   * Removes leading trimCharacter characters from the string s. For example, trimming '/' from
   * "///a" leaves "a".
   *
   * @param trimCharacter - trim character
   * @return a Trimmer
   */
  public Trimmer trimLeading(Character trimCharacter) {
    // Starting at the length makes a string made only of trim characters become empty.
    int indexOfFirstNonSlash = s.length();
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) != trimCharacter) {
        indexOfFirstNonSlash = i;
        break;
      }
    }
    s = s.substring(indexOfFirstNonSlash);
    return this;
  }

  public String done() {
    return s;
  }
}
