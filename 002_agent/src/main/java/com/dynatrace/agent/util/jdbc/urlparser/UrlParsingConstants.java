package com.dynatrace.agent.util.jdbc.urlparser;

/** Class with constants commonly used for parsing. */
class UrlParsingConstants {
  /** String identifying no data base separator */
  static final String NO_DB_SEPARATOR = null;

  /** String identifying no properties separator */
  static final String NO_PROP_SEPARATOR = NO_DB_SEPARATOR;
}
