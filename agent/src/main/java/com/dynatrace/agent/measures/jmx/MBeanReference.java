/*
 * Pairs one MBean's ObjectName with the MBeanServerProxy that reaches its server, and forwards
 * attribute reads and operation calls to that proxy with the stored name filled in. The proxy
 * chooses the context class loader for each call and falls back across its strategies, so callers
 * here see only results or the declared exceptions. A set of attribute names can also be stored
 * and cleared by callers; it is kept as given. Equality combines server identity with name
 * equality.
 */
package com.dynatrace.agent.measures.jmx;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Contains a reference to the {@link MBeanServer} which contains the MBean and
 * the {@link ObjectName} of a specific MBean. Provides methods to execute some
 * of the {@link MBeanServerProxy} methods which can be delegated to the
 * {@link MBeanServerProxy} instance with the corresponding {@link ObjectName}.
 *
 */
public final class MBeanReference {
	private final MBeanServerProxy mBeanServerProxy;
	private final ObjectName objectName;

	private Set<String> cachedAttributeNames;

	/**
	 * Both arguments are required; a null for either throws IllegalArgumentException, so the other
	 * methods can dereference them without checks.
	 */
	public MBeanReference(final MBeanServerProxy mBeanServerProxy, final ObjectName objectName) {
		if (mBeanServerProxy == null) {
			throw new IllegalArgumentException();
		}
		if (objectName == null) {
			throw new IllegalArgumentException();
		}
		this.mBeanServerProxy = mBeanServerProxy;
		this.objectName = objectName;
	}

	/**
	 * The proxy holds the server weakly, so this returns null once the server has been garbage
	 * collected; the proxy's delegating calls then return null without calling anything.
	 */
	public MBeanServer getBeanServer() {
		return mBeanServerProxy.getMBeanServer();
	}

	public ObjectName getObjectName() {
		return objectName;
	}

	public String getName() {
		return objectName.toString();
	}

	/**
	 * Returns null until setCachedAttributeNames is called, and again after clearCache.
	 */
	public Set<String> getCachedAttributeNames() {
		return cachedAttributeNames;
	}

	public void setCachedAttributeNames(final Set<String> attributeCollection) {
		this.cachedAttributeNames = attributeCollection;
	}

	public void clearCache() {
		this.cachedAttributeNames = null;
	}

	public Object getAttribute(final String attributeName) throws AttributeNotFoundException, InstanceNotFoundException,
			InvocationTargetException {
		return mBeanServerProxy.getAttribute(getObjectName(), attributeName);
	}

	/**
	 * Returns the AttributeList from MBeanServer.getAttributes; if every class loader strategy
	 * fails, the proxy wraps the last failure in InvocationTargetException.
	 */
	public AttributeList getAttributes(final String[] applyableAttributeNamesArray) throws AttributeNotFoundException,
			InstanceNotFoundException, InvocationTargetException {
		return mBeanServerProxy.getAttributeList(getObjectName(), applyableAttributeNamesArray);
	}

	public Object invokeOperation(final String operationName, final String[] signature, final Object[] params)
			throws AttributeNotFoundException, InstanceNotFoundException, InvocationTargetException {
		return mBeanServerProxy.invokeMBeanOperation(getObjectName(), operationName, signature, params);
	}

	/**
	 * Hashes only the ObjectName, which stays consistent with equals because equal references
	 * always have equal names.
	 */
	@Override
	public int hashCode() {
		final ObjectName name = getObjectName();
		return name == null ? 0 : name.hashCode();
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
		final MBeanReference other = (MBeanReference) obj;

		// Servers are compared by reference, so references to the same name on two different
		// server instances are unequal.
		final MBeanServer thisBeanServer = getBeanServer();
		final MBeanServer otherBeanServer = other.getBeanServer();

		if (thisBeanServer == null) {
			if (otherBeanServer != null) {
				return false;
			}
		} else if (thisBeanServer != otherBeanServer) {
			return false;
		}

		final ObjectName thisObjectName = getObjectName();
		final ObjectName otherObjectName = other.getObjectName();

		if (thisObjectName == null) {
			if (otherObjectName != null) {
				return false;
			}
		} else if (!thisObjectName.equals(otherObjectName)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return objectName.toString();
	}
}
