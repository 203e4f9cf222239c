/*
 * Wraps a delegate reflector so each lookup first runs in the caller's own security context, then
 * inside AccessController.doPrivileged after the first ReflectorAccessControlException. The
 * tryDirectly flag holds that switch. Once any lookup method clears it, every later lookup on this
 * instance takes the privileged path, and no code sets it back. The publicOnly view is a separate
 * wrapper with its own flag, built on first request and then cached.
 */
package com.dynatrace.agent.util.reflector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This reflector decorates another reflector and executes its operations directly.
 * Only if a ReflectorAccessControlException occurs, all successive calls are performed using
 * AccessController.doPrivileged.
 */
public final class RetryPrivilegedReflector implements ReflectorInterface {
	
	/**
	 * Does the actual lookups; every method here forwards its arguments to it unchanged, either
	 * directly or inside a privileged action.
	 */
	private final ReflectorInterface delegate;
	
	RetryPrivilegedReflector(final ReflectorInterface delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * State flag: can we still try to execute methods directly or must do so privileged?
	 */
	private boolean tryDirectly = true;
	/**
	 * Reflector for retrieving public only objects. Lazy field which is only initialized
	 * when requested by {@link #publicOnly()}.
	 */
	private RetryPrivilegedReflector publicOnly;
	
	public Method getMethod(final Class<?> clazz, final String methodName) {
		if (tryDirectly) {
			try {
				return delegate.getMethod(clazz, methodName);
			} catch (final ReflectorAccessControlException e) {
				// Clearing the flag first makes the recursive call below skip the direct branch.
				// It therefore recurses only once and retries the same lookup privileged; a second
				// access failure there propagates to the caller.
				tryDirectly = false;
				return getMethod(clazz, methodName);
			}
		}
		// The anonymous action captures the final parameters and returns the delegate's result as
		// is.
		return AccessController.doPrivileged(new PrivilegedAction<Method>() {
			public Method run() {
				return delegate.getMethod(clazz, methodName);
			}
		});
	}
	
	public Method getMethod(final Class<?> clazz, final String methodName, final Class<?> ... signature) {
		if (tryDirectly) {
			try {
				return delegate.getMethod(clazz, methodName, signature);
			} catch (final ReflectorAccessControlException e) {
				tryDirectly = false;
				return getMethod(clazz, methodName, signature);
			}
		}
		return AccessController.doPrivileged(new PrivilegedAction<Method>() {
			public Method run() {
				return delegate.getMethod(clazz, methodName, signature);
			}
		});
	}
	
	public Method getMethod(final Class<?> clazz, final String methodName, final String ... signature) {
		if (tryDirectly) {
			try {
				return delegate.getMethod(clazz, methodName, signature);
			} catch (final ReflectorAccessControlException e) {
				tryDirectly = false;
				return getMethod(clazz, methodName, signature);
			}
		}
		return AccessController.doPrivileged(new PrivilegedAction<Method>() {
			public Method run() {
				return delegate.getMethod(clazz, methodName, signature);
			}
		});
	}
	
	public Field getField(final Class<?> clazz, final String fieldName) {
		if (tryDirectly) {
			try {
				return delegate.getField(clazz, fieldName);
			} catch (final ReflectorAccessControlException e) {
				tryDirectly = false;
				return getField(clazz, fieldName);
			}
		}
		return AccessController.doPrivileged(new PrivilegedAction<Field>() {
			public Field run() {
				return delegate.getField(clazz, fieldName);
			}
		});
	}
	
	public Constructor<?> getConstructor(final Class<?> clazz) {
		if (tryDirectly) {
			try {
				return delegate.getConstructor(clazz);
			} catch (final ReflectorAccessControlException e) {
				tryDirectly = false;
				return getConstructor(clazz);
			}
		}
		// Constructor lookups share the flag with the method and field lookups, so an access
		// failure in any one of them makes all of them privileged.
		return AccessController.doPrivileged(new PrivilegedAction<Constructor<?>>() {
			public Constructor<?> run() {
				return delegate.getConstructor(clazz);
			}
		});
	}
	
	public Constructor<?> getConstructor(final Class<?> clazz, final Class<?> ... signature) {
		if (tryDirectly) {
			try {
				return delegate.getConstructor(clazz, signature);
			} catch (final ReflectorAccessControlException e) {
				tryDirectly = false;
				return getConstructor(clazz, signature);
			}
		}
		return AccessController.doPrivileged(new PrivilegedAction<Constructor<?>>() {
			public Constructor<?> run() {
				return delegate.getConstructor(clazz, signature);
			}
		});
	}

	/**
	 * The cached wrapper decorates the delegate's own publicOnly view. Its tryDirectly flag starts
	 * true again and switches independently of this instance's flag.
	 */
	public ReflectorInterface publicOnly() {
		RetryPrivilegedReflector p = publicOnly;
		if (p == null) {
			publicOnly = p = new RetryPrivilegedReflector(delegate.publicOnly());
		}
		return p;
	}

}
