package com.dynatrace.agent.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Set that holds its elements weakly, like the keys of a {@link WeakHashMap}. Not thread-safe.
 */
public class WeakHashSet<E> extends AbstractSet<E> {

	/**
	 * Every key maps to Boolean.TRUE, so a null from put, or from remove, means the element was
	 * absent.
	 */
	private final WeakHashMap<E, Boolean> map = new WeakHashMap<E, Boolean>();

	@Override
	public boolean add(E e) {
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public Iterator<E> iterator() {
		// The iterator sees only elements that are still strongly reachable.
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}
}
