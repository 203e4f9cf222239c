package com.dynatrace.agent.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A reference to an instance of an object. The instance can be changed by assigning a different object using {@link Reference#set(Object)},
 * effectively changing the pointer.
 * Also notifies registered listeners whenever a value is set.
 *
 * @param <T> the type of the object.
 */
public class Reference<T> {
	private T value = null;
	private List<ReferenceChangeListener<T>> listeners = new CopyOnWriteArrayList<ReferenceChangeListener<T>>();
	
	public Reference() {}
	
	public Reference(T initialValue) {
		this.value = initialValue;
	}
	
	/**
	 * @return <code>true</code> if the {@link com.dynatrace.agent.util.Reference#value} is currently available.
	 */
	public boolean isPresent() {
		return value != null;
	}
	
	/**
	 * @return the reference to the underlying object.
	 */
	public T get() {
		return value;
	}
	
	/**
	 * Sets the reference value and notifies any registered listeners.
	 * @param newValue the new reference value
	 */
	public void set(T newValue) {
		// value is not volatile and set is not synchronized, so another thread may not see the new
		// value right away.
		this.value = newValue;
		// Listeners get the value that was just set, in the order they were registered, and a
		// listener that throws stops the rest.
		for (ReferenceChangeListener<T> ls: this.listeners) ls.onReferenceChanged(this.value);
	}
	
	/** Removes the reference to the underlying object. */
	public void clear() {
		set(null);
	}
	
	/**
	 * Return properly toStrings if underlying value is not null, required for logging
	 */
	@Override
	public String toString() {
		return value == null ? "null" : value.toString();
	}
	
	/**
	* Add a listener to be notified onChange
	**/
	public void addListener( ReferenceChangeListener<T> ls ) {
	   if ( ls != null )
	      this.listeners.add(ls);
	}
	
	/**
	* Removes all listeners.
	**/
	public void clearListeners() {
	   // The list is replaced, not emptied, so a set() already looping over the old list still
	   // notifies the old listeners.
	   this.listeners = new CopyOnWriteArrayList<ReferenceChangeListener<T>>();
	}
	
	
	/**
	* Interface prototype to create Listener on it, to get events on changes
	**/
	public static interface ReferenceChangeListener<T> {
		   /**
		    * Gives the caller the new value set
		    * @param newValue the reference value
		    */ 
		   void onReferenceChanged(T newValue);
	  }
}
