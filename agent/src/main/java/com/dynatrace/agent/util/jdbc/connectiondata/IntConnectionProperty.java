package com.dynatrace.agent.util.jdbc.connectiondata;

/**
 * One learnt int property of a connection (the port), with the confidence of
 * the way it was learnt and a text telling where it came from.
 */
public final class IntConnectionProperty {

	/**
	 * No value (port -1); any real property outranks it.
	 */
	public static final IntConnectionProperty EMPTY = new IntConnectionProperty(-1, ConnectionPropertyConfidence.INVALID, null);

	public final int data;
	public final int confidence;
	public final String source;

	/**
	 * There is no range check on data; EMPTY uses -1 to mean no port.
	 */
	public IntConnectionProperty(int data, int confidence, String source) {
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
		if (!(o instanceof IntConnectionProperty)) {
			return false;
		}
		IntConnectionProperty other = (IntConnectionProperty) o;
		return data == other.data && confidence == other.confidence && ConnectionProperty.same(source, other.source);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal properties hash alike.
		return 31 * (31 * data + confidence) + (source == null ? 0 : source.hashCode());
	}

	@Override
	public String toString() {
		return data + " (" + confidence + ", " + source + ")";
	}
}
