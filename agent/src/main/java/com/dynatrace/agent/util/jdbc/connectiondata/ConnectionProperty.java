package com.dynatrace.agent.util.jdbc.connectiondata;

/**
 * One learnt string property of a connection, with the confidence of the
 * way it was learnt and a text telling where it came from.
 */
public final class ConnectionProperty {

	/**
	 * No value; any real property outranks it.
	 */
	public static final ConnectionProperty EMPTY = new ConnectionProperty(null, ConnectionPropertyConfidence.INVALID, null);

	public final String data;
	public final int confidence;
	public final String source;

	/**
	 * There are no checks, so data and source may be null, as in EMPTY.
	 */
	public ConnectionProperty(String data, int confidence, String source) {
		this.data = data;
		this.confidence = confidence;
		this.source = source;
	}

	/**
	 * Value, confidence and source all count.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ConnectionProperty)) {
			return false;
		}
		ConnectionProperty other = (ConnectionProperty) o;
		return confidence == other.confidence && same(data, other.data) && same(source, other.source);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal properties hash alike.
		return 31 * (31 * (data == null ? 0 : data.hashCode()) + confidence) + (source == null ? 0 : source.hashCode());
	}

	@Override
	public String toString() {
		return data + " (" + confidence + ", " + source + ")";
	}

	/**
	 * Null-safe string equality, also used by IntConnectionProperty.
	 */
	static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
