package com.dynatrace.agent.util;

import com.dynatrace.agent.CalledByNativeAgent;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Inspects and keeps track of lifecycle of ClassLoader objects.
 * 
 *
 */
public class ClassLoaderLifecycle {
	
	/**
	 * Keys are weak so the map itself never keeps a loader alive; the phantom reference signals
	 * when a loader has been collected.
	 */
	private static final Map<WeakIdentityReference<ClassLoader>, PhantomReference<ClassLoader>> references = new HashMap<WeakIdentityReference<ClassLoader>, PhantomReference<ClassLoader>>();
	private static final ReferenceQueue<ClassLoader> queue = new ReferenceQueue<ClassLoader>();
	/**
	 * Number of collected loaders seen on the queue but not yet removed from the map; touched
	 * without the lock.
	 */
	private static int pending = 0;
	
	/**
	 * Called after a class has been loaded, with the loaded class as the argument.
	 * 
	 * @param clazz the loaded class
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@CalledByNativeAgent
	public static void notifyClassLoadedBy(Class<?> clazz) {
		if (clazz == null) {
			return;
		}
		ClassLoader loader = clazz.getClassLoader();
		if (loader == null) {
			return;
		}
		WeakIdentityReference weak =  new WeakIdentityReference(loader);
		synchronized (references) {
			// Identity equality makes this a per-loader check, so each loader is registered only
			// once.
			if (references.containsKey(weak)) {
				// already references
				return;
			}
			
			PhantomReference phantom = new PhantomReference(loader, queue);
			references.put(weak, phantom);
		}
	}
	
	/**
	 * Allows potential/possible reclamation of ClassLoaders.
	 */
	@CalledByNativeAgent
	public static void allowReclaiming() {
		// Draining the queue happens before the scan so the scan runs only when at least one
		// loader has gone.
		while (queue.poll() != null) {
			pending++;
		}
		if (pending == 0) {
			return;
		}
		synchronized (references) {
			Iterator<Map.Entry<WeakIdentityReference<ClassLoader>, PhantomReference<ClassLoader>>> iterator = references.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<WeakIdentityReference<ClassLoader>, PhantomReference<ClassLoader>> e = iterator.next();
				if (e.getKey().get() == null) {
					// already gone
					iterator.remove();
					// One stale entry may be removed for each enqueued phantom; pending can drop
					// below zero if weak references cleared before their phantoms were queued.
					pending--;
				}
			}
		}
		assert pending <= 0;
	}
	
	/**
	 * Returns the currently visible number of ClassLoader objects.
	 * @return the number of ClassLoader objects currently visible
	 */
	public static int getClassLoaderCount() {
		synchronized (references) {
			return references.size();
		}
	}
	
	/**
	 * A weak reference wrapper that performs identity hashing and comparison.
	 * @param <T> the type of the referenced object
	 */
	private static final class WeakIdentityReference<T> extends WeakReference<T> {
		
		private final int hash;
		
		public WeakIdentityReference(T referent) {
			super(referent);
			// The hash is fixed at construction so the key stays findable after its referent is
			// cleared.
			hash = System.identityHashCode(referent);
		}
		
		@Override
		public int hashCode() {
			return hash;
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object obj) {			
			/*
			 * If the references reference objects are not null, those
			 * reference object must be the same instance.
			 * 
			 * If the references reference object are not null, but 
			 * the 'other' reference refers to a null object then we by
			 * definition cannot be equal (since we had a non-null referent
			 * before).
			 */
			T referent = get();
			// Cleared references never equal anything, not even themselves, so stale entries can
			// only be removed by iteration.
			return obj != null
					&& obj.getClass().equals(WeakIdentityReference.class)
					&& referent != null
					&& referent == ((WeakIdentityReference)obj).get();
		}
	}

}
