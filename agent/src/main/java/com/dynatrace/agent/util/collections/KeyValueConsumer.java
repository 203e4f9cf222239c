package com.dynatrace.agent.util.collections;

/**
 * Must be implemented if using {@link KeyValueExtractor}.
 *
 */
public interface KeyValueConsumer {

	/**
	 * Called for each entry in a List or Map along with a prefix describing the
	 * ("dotted") path into the collection.
	 *
	 * @param prefix
	 *            the prefix path
	 * @param value
	 *            the value
	 */
	void accept(String prefix, String value);

}
