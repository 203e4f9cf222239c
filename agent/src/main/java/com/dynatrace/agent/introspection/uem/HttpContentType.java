package com.dynatrace.agent.introspection.uem;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

/**
 * A parsed Content-Type header value: the mime type and the charset parameter, e.g.
 * "text/html; charset=UTF-8" gives mime type "text/html" and encoding "UTF-8".
 */
public class HttpContentType {

	private static final byte[] ASCII_PROBE = { '<', '/', 'h', 'e', 'a', 'd', '>' };

	private final String mimeType;
	private final String encoding;

	public HttpContentType(String contentType) {
		String mime = contentType;
		String charset = null;
		// A null content type throws NullPointerException here.
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0) {
			mime = contentType.substring(0, semicolon);
			for (String parameter : contentType.substring(semicolon + 1).split(";")) {
				int eq = parameter.indexOf('=');
				// eq > 0 skips parameters without a name, such as "=x". When charset appears
				// twice, the last one wins.
				if (eq > 0 && parameter.substring(0, eq).trim().equalsIgnoreCase("charset")) {
					charset = parameter.substring(eq + 1).trim();
					// "\"UTF-8\"" gives UTF-8. A lone quote character is kept as it is.
					if (charset.length() >= 2 && charset.startsWith("\"") && charset.endsWith("\"")) {
						charset = charset.substring(1, charset.length() - 1);
					}
				}
			}
		}
		// A fixed locale keeps the lowercasing independent of the default locale, for example
		// Turkish with its dotless i.
		this.mimeType = mime.trim().toLowerCase(Locale.ENGLISH);
		this.encoding = charset;
	}

	/**
	 * @return the charset parameter, or null if the content type names none
	 */
	public String getEncoding() {
		return encoding;
	}

	public boolean isHtmlContentType() {
		return "text/html".equals(mimeType);
	}

	/**
	 * No charset counts as supported. A named charset must be known to the JVM and write the ASCII
	 * characters of the injected snippet as the same single bytes, since the stream injection
	 * inserts them as such.
	 */
	public boolean isEncodingSupported() {
		if (encoding == null) {
			return true;
		}
		try {
			// ISO-8859-1 and UTF-8 pass. UTF-16 fails because it writes two bytes per character
			// plus a byte order mark.
			return Charset.isSupported(encoding) && Arrays.equals(ASCII_PROBE, new String(ASCII_PROBE, "US-ASCII").getBytes(encoding));
		} catch (Exception e) {
			// illegal or unsupported charset name
			return false;
		}
	}
}
