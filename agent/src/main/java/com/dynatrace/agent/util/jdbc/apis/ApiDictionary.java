/*
 * Keeps known APIs in insertion order; find returns the first entry whose classPrefix begins the
 * class name, else null, so earlier additions win overlaps.
 */
package com.dynatrace.agent.util.jdbc.apis;

import java.util.ArrayList;
import java.util.List;

public final class ApiDictionary<T extends KnownApi> {

	private final List<T> apis = new ArrayList<T>();

	public void add(T entry) {
		apis.add(entry);
	}

	public T find(String className) {
		int size = apis.size();
		for (int i = 0; i < size; i++) {
			T api = apis.get(i);
			if (className.startsWith(api.classPrefix)) {
				return api;
			}
		}
		return null;
	}
}
