package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.util.StringUtils;

/**
 * Each state maps to the text stored in a cookie; UNKNOWN uses the empty string.
 */
public enum OverloadState {
  UNKNOWN(""),
  PASS("0"),
  BLOCK("1");
  private final String cookieVal;

  OverloadState(final String cookieVal) {
    this.cookieVal = cookieVal;
  }

  /**
   * @return the cookieVal
   */
  public String getCookieVal() {
    return cookieVal;
  }

  /**
   * @param value
   * @return
   *         The corresponding {@link OverloadState} or <code>null</code> if <code>value</code> can't be matched to one.
   */
  public static OverloadState fromString(final String value) {
    for (OverloadState state : values()) {
      if (StringUtils.isEqual(value, state.cookieVal)) {
        return state;
      }
    }
    // No match gives null, not UNKNOWN.
    return null;
  }

  /**
   * @param verdict
   * @return
   *         The converted verdict.
   */
  public static OverloadState fromVerdict(final int verdict) {
    // Only -1 means BLOCK; every other verdict, including other negatives, is PASS.
    return verdict == -1 ? OverloadState.BLOCK : OverloadState.PASS;
  }

}
