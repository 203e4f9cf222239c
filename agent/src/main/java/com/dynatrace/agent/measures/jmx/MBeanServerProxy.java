package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Internal proxy for the {@link MBeanServer} interface which knows how to call
 * the {@link MBeanServer} methods reliably. Calls with the whole classloader
 * system in mind by encapsulating the necessary classloader switches necessary
 * for executing some specific business logic wrt/ classloader isolation to be
 * reliable and as convenient as possible.
 * <p>
 * In the specific case of the
 * {@link MBeanServer#getAttribute(ObjectName, String)} and alike methods, I do
 * this by keeping track of a successful execution strategy and reusing the
 * successful strategy as long as it can still be used. Strategies are defined
 * through {@link MBeanExecutionStrategy} and can be used to define business
 * logic which should be executed in a different classloader. The result of the
 * business logic can be determined and handled as the strategy finishes, the
 * strategies order in {@link #mBeanExecutionStrategies} represents the
 * strategies in the order that the strategies will be falled back to resp.
 * tried if some previous strategy fails for the current
 * {@link ObjectName}/{@link MBeanServer} combination
 *
 */
public final class MBeanServerProxy {

	/**
	 * Used as marker for the {@link #currentExecutionStrategy} that we don't know
	 * the current execution strategy.
	 */
	private static final int UNKNOWN = -1;

	/**
	 * Contains the currently initialized strategies.
	 */
	private static final List<MBeanExecutionStrategy> mBeanExecutionStrategies = new ArrayList<MBeanServerProxy.MBeanExecutionStrategy>();

	/**
	 * Flag whether or not the static initializer is initialized correctly
	 */
	private static boolean strategiesInitialized = false;

	/**
	 * Reference to the proxied {@link MBeanServer}.
	 */
	private final WeakReference<MBeanServer> mBeanServerReference;

	/**
	 * Contains the index of the current execution strategy.
	 */
	private int currentExecutionStrategy = UNKNOWN;

	// executors for the different mbean actions

	private final MBeanGetAttributeExecutor getAttributeExecutor = new MBeanGetAttributeExecutor();
	/**
	 * Executors are reused per proxy and filled through setters before each call, so concurrent
	 * calls on one proxy can overwrite each other's arguments.
	 */
	private final MBeanGetAttributesExecutor getAttributesExecutor = new MBeanGetAttributesExecutor();
	private final MBeanInvokeOperationExecutor invokeOperationExecutor = new MBeanInvokeOperationExecutor();

	/**
	 * Initializes all strategies
	 *
	 * @return True if the strategies were initialized, or false otherwise
	 */
	public static boolean initStrategies() {
		// The flag and list are static and unsynchronized; a concurrent first call can add the
		// strategies twice.
		if (strategiesInitialized) {
			return true;
		}

		// Order matters: index 0 is tried first and the index found to work is stored in
		// currentExecutionStrategy, so reordering changes which strategy each proxy sticks to.
		try {
			// initialize all strategies
			mBeanExecutionStrategies.add(new ExecutionStrategyUsingClassloaderOfMBean());
			mBeanExecutionStrategies.add(new ExecutionStrategyUsingClassloaderOfCurrentThread());
			mBeanExecutionStrategies.add(new ExecutionStrategyUsingClassLoaderOfMBeanServer());

			strategiesInitialized = true;
		} catch (final LinkageError l) {
			// ignore any linkage errors
			mBeanExecutionStrategies.clear();
		}

		return strategiesInitialized;
	}

	/**
	 * Creates a new {@link MBeanServerProxy} instance.
	 *
	 * @param mBeanServer
	 */
	public MBeanServerProxy(final MBeanServer mBeanServer) {
		// Held weakly so the proxy does not keep a server alive; every delegate then gets null
		// back once it is collected.
		this.mBeanServerReference = new WeakReference<MBeanServer>(mBeanServer);
	}

	/**
	 * @return the wrapped {@link MBeanServer} instance.
	 */
	public MBeanServer getMBeanServer() {
		return mBeanServerReference.get();
	}

	// the methods which should act as functional delegates to the appropriate
	// MBeanServer methods

	public Object getAttribute(final ObjectName objectName, final String attributeName)
			throws AttributeNotFoundException, InstanceNotFoundException, InvocationTargetException {
		// The attribute name is stored on the shared executor before running, because strategies
		// only pass server and name to execute.
		getAttributeExecutor.setAttributeName(attributeName);
		return executeMBeanMethod(mBeanServerReference.get(), objectName, getAttributeExecutor);
	}

	public AttributeList getAttributeList(final ObjectName objectName, final String[] attributeNames)
			throws AttributeNotFoundException, InstanceNotFoundException, InvocationTargetException {
		getAttributesExecutor.setAttributeNames(attributeNames);
		return (AttributeList) executeMBeanMethod(mBeanServerReference.get(), objectName, getAttributesExecutor);
	}

	public Object invokeMBeanOperation(final ObjectName objectName, final String operationName, final String[] signature,
			final Object[] params) throws AttributeNotFoundException, InstanceNotFoundException,
			InvocationTargetException {
		invokeOperationExecutor.setOperationName(operationName);
		invokeOperationExecutor.setParams(params);
		invokeOperationExecutor.setSignature(signature);
		return executeMBeanMethod(mBeanServerReference.get(), objectName, invokeOperationExecutor);
	}

	/**
	 * Executes the given {@code mBeanExecutor} instance on the given
	 * {@code mBeanServer} and {@code objectName}, re-executing with a fallback
	 * strategy if the previously successful strategy gets an exception.
	 *
	 * @param mBeanServer
	 *            the {@link MBeanServer} instance on which the executor should
	 *            execute.
	 * @param objectName
	 *            the {@link ObjectName} of the MBean on which the
	 *            {@code mBeanServer} should invoke the
	 *            {@link MBeanExecutor#execute} method.
	 * @param mBeanExecutor
	 *            contains the method call to any MBeanMethod. Will get passed to the
	 *            execution strategies
	 * @return the result of the executed MBean method, or {@code null} if any
	 *         argument is {@code null}
	 *
	 * @throws InvocationTargetException
	 *             only if all strategies fail for the current mBeanServer /
	 *             objectName combination.
	 */
	private Object executeMBeanMethod(final MBeanServer mBeanServer, final ObjectName objectName,
			final MBeanExecutor mBeanExecutor) throws InvocationTargetException, AttributeNotFoundException,
			InstanceNotFoundException {

		// A collected server or a null name yields null rather than an exception.
		if (mBeanServer == null || objectName == null || mBeanExecutor == null) {
			return null;
		}

		// Only MBeanException and ReflectionException trigger a fallback;
		// AttributeNotFoundException and InstanceNotFoundException pass straight to the caller.
		if (currentExecutionStrategy == UNKNOWN) {
			// we go the "long" way and try all strategies
			return checkExecutionStrategy(mBeanServer, objectName, mBeanExecutor);
		}

		// we know the execution strategy, try to (re-)use it directly
		try {
			final MBeanExecutionStrategy mBeanExecutionStrategy = mBeanExecutionStrategies
					.get(currentExecutionStrategy);
			return mBeanExecutionStrategy.execute(mBeanServer, objectName, mBeanExecutor);
		} catch (final MBeanException e) {
			// The cached strategy failed, so all strategies are retried from index 0, including
			// the one that just failed.
			return checkExecutionStrategy(mBeanServer, objectName, mBeanExecutor);
		} catch (final ReflectionException e) {
			return checkExecutionStrategy(mBeanServer, objectName, mBeanExecutor);
		}
	}

	/**
	 * Tries out all available execution strategies. Is called if there is no
	 * current execution strategy which can be (re-)used for the given
	 * {@code mBeanServer} and {@code objectName}.
	 *
	 * @param mBeanServer
	 *            the {@link MBeanServer} instance on which the executor should
	 *            execute.
	 * @param objectName
	 *            the {@link ObjectName} of the MBean on which the
	 *            {@code mBeanServer} should invoke the
	 *            {@link MBeanExecutor#execute} method.
	 * @param mBeanExecutor
	 *            contains the method call to any MBeanMethod. Will get passed to the
	 *            execution strategies
	 * @return the result of the first successful strategy, or {@code null} if
	 *         the strategies could not be initialized
	 * @throws InvocationTargetException
	 *             only if all strategies fail for the current mBeanServer /
	 *             objectName combination.
	 */
	private Object checkExecutionStrategy(final MBeanServer mBeanServer, final ObjectName objectName,
			final MBeanExecutor mBeanExecutor) throws InvocationTargetException, AttributeNotFoundException,
			InstanceNotFoundException {

		if (!initStrategies()) {
			return null;
		}

		// Only a failure from the final strategy is wrapped; earlier exceptions are overwritten.
		Exception lastException = null;

		// strategyId tracks the list index alongside the for-each, so it must be incremented on
		// every failed pass.
		int strategyId = 0;
		for (final MBeanExecutionStrategy strategy : mBeanExecutionStrategies) {
			try {
				final Object result = strategy.execute(mBeanServer, objectName, mBeanExecutor);

				// Remembered per proxy, not per ObjectName, so the next MBean on this server
				// starts with the same strategy.
				currentExecutionStrategy = strategyId;
				return result;
			} catch (final ReflectionException e) {
				lastException = e;
			} catch (final MBeanException e) {
				lastException = e;
			}
			strategyId += 1;
		}
		// Reached only when every strategy threw MBeanException or ReflectionException; with an
		// empty list the cause would be null.
		throw new InvocationTargetException(lastException);
	}

	@Override
	public int hashCode() {
		final MBeanServer mBeanServer = getMBeanServer();
		if (mBeanServer != null) {
			/*
			 * Use the identity hash code, matching the reference comparison in
			 * equals
			 */
			return System.identityHashCode(mBeanServer);
		}
		return 0;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MBeanServerProxy other = (MBeanServerProxy) obj;

		// the proxied MBeanServer instances are compared by reference
		return getMBeanServer() == other.getMBeanServer();
	}

	/**
	 * Base interface for all separated MBean method calls.
	 *
	 */
	private static interface MBeanExecutor {
		/**
		 * Executes the MBean method on the given {@code mBeanServer}, using the
		 * given {@code objectName} as MBeans identification.
		 *
		 * @param mBeanServer
		 * @param objectName
		 * @return
		 *
		 * @throws AttributeNotFoundException
		 * @throws InstanceNotFoundException
		 * @throws MBeanException
		 * @throws ReflectionException
		 */
		public Object execute(MBeanServer mBeanServer, ObjectName objectName) throws AttributeNotFoundException,
				InstanceNotFoundException, MBeanException, ReflectionException;
	}

	/**
	 * Base class defining the interface and defaults for an execution strategy
	 * used to execute a {@link MBeanExecutor}.
	 *
	 */
	private static abstract class MBeanExecutionStrategy {

		/**
		 * Returns the {@link ClassLoader} to be used for execution of a {@link MBean}
		 * using the given {@code mBeanServer} and {@code objectName} instances.
		 *
		 * @param mBeanServer
		 *            the {@link MBeanServer} instance on which the {@link MBeanServer}
		 *            method should be invoked. The {@link MBeanServer}'s
		 *            {@link ClassLoader} is probably defined already as soon as the
		 *            {@link MBeanServer} instance is defined.
		 * @param objectName
		 *            the {@link ObjectName} of the {@link MBean} on which a
		 *            {@link MBeanServer} method should be invoked. The {@link MBean}s
		 *            {@link ClassLoader} is probably defined as soon as the
		 *            {@link ObjectName} is defined together with it's {@link MBean}
		 *            registered on the {@link MBeanServer}.
		 * @return the {@link ClassLoader} to set as context class loader during
		 *         execution, may be {@code null}.
		 *
		 * @throws InstanceNotFoundException
		 */
		protected abstract ClassLoader getExecutionContextClassLoader(MBeanServer mBeanServer, ObjectName objectName)
				throws InstanceNotFoundException;

		/**
		 * Hook run before an exception from the executor is rethrown; strategies with cached state
		 * drop it here.
		 */
		protected void cleanupAfterException(final MBeanServer mBeanServer, final ObjectName objectName) {
			// do nothing by default
		}

		/**
		 * Executes the given {@code mBeanExecutor} on the given
		 * {@link MBeanServer}'s {@link Method} strategy rules.
		 *
		 * @param mBeanServer
		 *            the {@link MBeanServer} instance on which the {@link MBeanServer}
		 *            method should be invoked. The {@link MBeanServer}'s
		 *            {@link ClassLoader} is probably defined as soon as the
		 *            {@link MBeanServer} instance is defined.
		 * @param objectName
		 *            the {@link ObjectName} of the {@link MBean} on which a
		 *            {@link MBeanServer} method should be invoked. The {@link MBean}s
		 *            {@link ClassLoader} is probably defined as soon as the
		 *            {@link ObjectName} is defined together with it's {@link MBean}
		 *            registered on the {@link MBeanServer}.
		 * @param mBeanExecutor
		 *            the executor which does the actual execution on the given
		 *            {@code mBeanServer} and {@code objectName}.
		 * @return the result of any action done and the return value of the executed
		 *         strategy.
		 * @throws AttributeNotFoundException
		 *             see {@link MBeanServer#getAttribute(ObjectName, String)}
		 * @throws InstanceNotFoundException
		 *             see
		 *             {@link MBeanServer#getAttributes(ObjectName, String[])}
		 * @throws MBeanException
		 *             see
		 *             {@link MBeanServer#invoke(ObjectName, String, Object[], String[])}
		 * @throws ReflectionException
		 *             see {@link MBeanServer#getAttribute(ObjectName, String)} and
		 *             {@link MBeanServer#getAttributes(ObjectName, String[])} and
		 *             {@link MBeanServer#invoke(ObjectName, String, Object[], String[])}
		 *
		 */
		public final Object execute(final MBeanServer mBeanServer, final ObjectName objectName,
				final MBeanExecutor mBeanExecutor)
				throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
			// Saved first so the finally block always restores the caller's context class loader.
			final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();

			ClassLoader executionClassLoader = getExecutionContextClassLoader(mBeanServer, objectName);
			if (executionClassLoader == null) {
				// fall back to the system class loader
				executionClassLoader = ClassLoader.getSystemClassLoader();
			}

			// Still null only when the system class loader itself is null; the call then runs with
			// the caller's loader.
			if (executionClassLoader != null) {
				Thread.currentThread().setContextClassLoader(executionClassLoader);
			} else {
				// log message for debug purposes
				if (DebugFlags.debugMetricsJava) {
					Logger.logDebug("metrics   ",
							"Context class loader is null, this might be a problem on some websphere versions");
				}
			}

			// The loader switch covers exactly the executor call; restoration happens even when
			// cleanup rethrows.
			try {
				try {
					/*
					 * Streamlined approach, where the classloader magic relates
					 * only to the execution of the MBeanOperation
					 */
					return mBeanExecutor.execute(mBeanServer, objectName);
				} catch (final AttributeNotFoundException e) {
					cleanupAfterException(mBeanServer, objectName);
					throw e;
				} catch (final InstanceNotFoundException e) {
					cleanupAfterException(mBeanServer, objectName);
					throw e;
				} catch (final MBeanException e) {
					cleanupAfterException(mBeanServer, objectName);
					throw e;
				} catch (final ReflectionException e) {
					cleanupAfterException(mBeanServer, objectName);
					throw e;
				}
			} finally {
				Thread.currentThread().setContextClassLoader(originalClassLoader);
			}
		}
	}

	/**
	 * Implementation of the {@link MBeanExecutionStrategy} which exhibits the
	 * classloader of the {@link MBean} itself.
	 *
	 */
	private static class ExecutionStrategyUsingClassloaderOfMBean extends MBeanExecutionStrategy {

		/**
		 * Contains a information about the classloaders for the various
		 * combinations of {@link MBeanServer} and {@link ObjectName} which have been
		 * queried by the {@link #getExecutionContextClassLoader} method.
		 */
		private final Map<MBeanServer, Map<ObjectName, ClassLoader>> classLoaderCache = new WeakHashMap<MBeanServer, Map<ObjectName, ClassLoader>>();

		/**
		 * Per-server, per-name cache in weak maps, so entries vanish with their server or
		 * ObjectName key; it is shared across all proxies and unsynchronized.
		 */
		@Override
		protected ClassLoader getExecutionContextClassLoader(final MBeanServer mBeanServer, final ObjectName objectName)
				throws InstanceNotFoundException {
			Map<ObjectName, ClassLoader> mBeansMap = classLoaderCache.get(mBeanServer);
			if (mBeansMap == null) {
				mBeansMap = new WeakHashMap<ObjectName, ClassLoader>();
				classLoaderCache.put(mBeanServer, mBeansMap);
			}
			ClassLoader classLoader = mBeansMap.get(objectName);
			if (classLoader == null) {
				// A null result is stored but reads back as a miss, so null loaders are looked up
				// again each time.
				classLoader = mBeanServer.getClassLoaderFor(objectName);
				mBeansMap.put(objectName, classLoader);
			}
			return classLoader;
		}

		/**
		 * Evicts the cached loader so a re-registered MBean is looked up afresh on the next call.
		 */
		@Override
		protected void cleanupAfterException(final MBeanServer mBeanServer, final ObjectName objectName) {
			final Map<ObjectName, ClassLoader> mBeansMap = classLoaderCache.get(mBeanServer);
			if (mBeansMap != null) {
				mBeansMap.remove(objectName);
			}
		}
	}

	/**
	 * Implementation of the {@link MBeanExecutionStrategy} which exhibits the
	 * classloader of the current {@link Thread}.
	 *
	 */
	private static class ExecutionStrategyUsingClassloaderOfCurrentThread extends MBeanExecutionStrategy {
		/**
		 * Returns the caller's own loader, so execute runs with the context loader effectively
		 * unchanged.
		 */
		@Override
		protected ClassLoader getExecutionContextClassLoader(final MBeanServer mBeanServer, final ObjectName objectName) {
			return Thread.currentThread().getContextClassLoader();
		}
	}

	/**
	 * Implementation of the {@link MBeanExecutionStrategy} which exhibits the
	 * classloader of the current {@link MBeanServer}.
	 *
	 */
	private static class ExecutionStrategyUsingClassLoaderOfMBeanServer extends MBeanExecutionStrategy {
		@Override
		protected ClassLoader getExecutionContextClassLoader(final MBeanServer mBeanServer, final ObjectName objectName) {
			// May be null for bootstrap-loaded servers, in which case execute falls back to the
			// system loader.
			return mBeanServer.getClass().getClassLoader();
		}
	}

	/**
	 * Implementation of the {@link MBeanExecutor} interface with method call to
	 * {@link MBeanServer#getAttribute(ObjectName, String)}.
	 *
	 */
	private static class MBeanGetAttributeExecutor implements MBeanExecutor {
		/**
		 * Contains the name of the MBean attribute for
		 * {@link #execute(MBeanServer, ObjectName)}.
		 */
		private String attributeName;

		/**
		 * Sets the attributeName for {@link #execute(MBeanServer, ObjectName)}.
		 *
		 * @param attributeName
		 *            the name of the MBean attribute which should be read with the
		 *            method call.
		 */
		public void setAttributeName(final String attributeName) {
			this.attributeName = attributeName;
		}

		@Override
		public Object execute(final MBeanServer mBeanServer, final ObjectName objectName)
				throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException {
			return mBeanServer.getAttribute(objectName, attributeName);
		}
	}

	/**
	 * Implementation of the {@link MBeanExecutor} interface with method call to
	 * {@link MBeanServer#getAttributes(ObjectName, String[])}.
	 *
	 */
	private static class MBeanGetAttributesExecutor implements MBeanExecutor {
		/**
		 * Contains the name of the MBean attributes for
		 * {@link #execute(MBeanServer, ObjectName)}.
		 */
		private String[] attributeNames;

		/**
		 * Sets the attributeNames for {@link #execute(MBeanServer, ObjectName)}.
		 *
		 * @param attributeNames
		 *            an array of MBean attribute names which should be read with the
		 *            method call.
		 */
		public void setAttributeNames(final String[] attributeNames) {
			this.attributeNames = attributeNames;
		}

		@Override
		public Object execute(final MBeanServer mBeanServer, final ObjectName objectName)
				throws InstanceNotFoundException, ReflectionException {
			return mBeanServer.getAttributes(objectName, attributeNames);
		}
	}

	/**
	 * Implementation of the {@link MBeanExecutor} interface with method call to
	 * {@link MBeanServer#invoke(ObjectName, String, Object[], String[])}.
	 *
	 */
	private static class MBeanInvokeOperationExecutor implements MBeanExecutor {
		/**
		 * Contains the operation name of the MBean operation to call by
		 * {@link #execute(MBeanServer, ObjectName)}.
		 */
		private String operationName;

		/**
		 * Contains the signature for the MBean operation to call by
		 * {@link #execute(MBeanServer, ObjectName)}.
		 */
		private String[] signature;
		/**
		 * Contains the parameters for the MBean operation to call by
		 * {@link #execute(MBeanServer, ObjectName)}.
		 */
		private Object[] params;

		/**
		 * Sets the {@link #operationName}.
		 *
		 * @param operationName
		 */
		public void setOperationName(final String operationName) {
			this.operationName = operationName;
		}

		/**
		 * Sets the {@link #signature}s.
		 *
		 * @param signature
		 *            the signature which should be used in the MBeanServer method
		 *            call.
		 */
		public void setSignature(final String[] signature) {
			this.signature = signature;
		}

		/**
		 * Sets the {@link #params}.
		 *
		 * @param params
		 *            the parameters which should be used in the MBeanServer method
		 *            call.
		 */
		public void setParams(final Object[] params) {
			this.params = params;
		}

		@Override
		public Object execute(final MBeanServer mBeanServer, final ObjectName objectName)
				throws InstanceNotFoundException, ReflectionException, MBeanException {
			return mBeanServer.invoke(objectName, operationName, params, signature);
		}
	}
}
