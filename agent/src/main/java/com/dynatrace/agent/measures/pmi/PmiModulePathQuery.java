/*
 * Matches a PMI module path against a fixed pattern of segments in which "*" matches any single
 * segment, and joins the segments the wildcards matched into a label.
 */
package com.dynatrace.agent.measures.pmi;

import java.util.Arrays;

public final class PmiModulePathQuery {
  
  private final String[] pathPattern;
  
  private PmiModulePathQuery(String[] pathPattern) {
    this.pathPattern = pathPattern;
  }
  
  public static PmiModulePathQuery from(String... pathPattern) {
    return new PmiModulePathQuery(pathPattern);
  }
  
  public String[] getPathPattern() {
    return pathPattern;
  }
  
  @Override
  public String toString() {
    return Arrays.toString(pathPattern);
  }
  
  /**
   * A path matches only if it has the same number of segments; e.g. pattern [a, *, c] matches [a,
   * b, c] but not [a, b] or [a, b, d].
   */
  public boolean matches(final PmiModulePath module) {
    final String[] path = module.getPath();
    if (pathPattern.length != path.length) {
      return false;
    }
    
    for (int i = 0; i < pathPattern.length; i++) {
      if (!pathPattern[i].equals("*") && !pathPattern[i].equals(path[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Joins the path segments that sit under "*" with " > "; e.g. pattern [*, x, *] on [n1, x, s1]
   * gives "n1 > s1". A length mismatch or a pattern without wildcards gives an empty string.
   */
  public String getWildcardMatches(final String[] path) {
    if (pathPattern.length != path.length) {
      return "";
    }
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < pathPattern.length; i++) {
      if (pathPattern[i].equals("*")) {
        if (sb.length() != 0) {
          sb.append(" > ");
        }
        sb.append(path[i]);
      }
    }
    return sb.toString();
  }
}
