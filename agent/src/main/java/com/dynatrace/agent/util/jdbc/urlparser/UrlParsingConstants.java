package com.dynatrace.agent.util.jdbc.urlparser;

/** Class with constants commonly used for parsing. */
class UrlParsingConstants {
  /** String identifying no data base separator */
  static final String NO_DB_SEPARATOR = null;

  /** String identifying no properties separator */
  static final String NO_PROP_SEPARATOR = NO_DB_SEPARATOR;

  /** Separators between address, database name and properties */
  static final String SLASH_DATABASE_NAME_SEPARATOR = "/";
  static final String SLASH_HTTP_PATH_SEPARATOR = "/";
  static final String SEMICOLON_PROPERTY_SEPARATOR = ";";
  static final String QUESTION_MARK_PROPERTY_SEPARATOR = "?";

  /** Separators between a property name and its value */
  static final String EQUALS_SIGN_PROPERTY_VALUE_SEPARATOR = "=";
  static final String COLON_PROPERTY_VALUE_SEPARATOR = ":";
}
