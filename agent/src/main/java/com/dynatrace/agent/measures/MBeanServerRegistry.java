/*
 * Keeps two independent lists of JMX MBean server proxies: special servers and unmonitored
 * servers. Registering a server first drops dead proxies, whose getMBeanServer() returns null, and
 * then adds a proxy only if that server object is not already present. Each list is guarded by
 * synchronizing on the list itself. Readers receive a copied snapshot, so they can iterate without
 * holding the lock.
 */
package com.dynatrace.agent.measures;

import com.dynatrace.agent.measures.jmx.MBeanServerProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanServer;

public class MBeanServerRegistry {
	private final List<MBeanServerProxy> specialMBeanServerProxies = new ArrayList<MBeanServerProxy>();
	private final List<MBeanServerProxy> unmonitoredMBeanServerProxies = new ArrayList<MBeanServerProxy>();

	public void registerSpecialMBeanServerInstance(final MBeanServer server) {
		removeDeadMBeanServerProxies(specialMBeanServerProxies);
		registerMBeanServerInstance(specialMBeanServerProxies, server);
	}

	/**
	 * Purges dead proxies and then copies the list under its lock, so later registrations never
	 * change the returned collection.
	 */
	public Collection<MBeanServerProxy> getSpecialMBeanServerProxies() {
		removeDeadMBeanServerProxies(specialMBeanServerProxies);
		Collection<MBeanServerProxy> res = new ArrayList<MBeanServerProxy>();
		synchronized (specialMBeanServerProxies) {
			res.addAll(specialMBeanServerProxies);
		}
		return res;
	}

	/**
	 * Drops every special proxy at once, dead or alive; the unmonitored list is untouched.
	 */
	public void wipeSpecialServerProxies() {
		synchronized (specialMBeanServerProxies) {
			specialMBeanServerProxies.clear();
		}
	}

	public void registerUnmonitoredMBeanServerInstance(final MBeanServer server) {
		removeDeadMBeanServerProxies(unmonitoredMBeanServerProxies);
		registerMBeanServerInstance(unmonitoredMBeanServerProxies, server);
	}

	public Collection<MBeanServerProxy> getUnmonitoredMBeanServerProxies() {
		removeDeadMBeanServerProxies(unmonitoredMBeanServerProxies);
		Collection<MBeanServerProxy> res = new ArrayList<MBeanServerProxy>();
		synchronized (unmonitoredMBeanServerProxies) {
			res.addAll(unmonitoredMBeanServerProxies);
		}
		return res;
	}

	/**
	 * Duplicates are detected by reference identity (==), not equals(), so only the very same
	 * server object counts as already registered.
	 */
	private static void registerMBeanServerInstance(final List<MBeanServerProxy> list, final MBeanServer server) {
		synchronized (list) {
			for (MBeanServerProxy proxy : list) {
				if (proxy.getMBeanServer() == server) {
					// already in the list
					return;
				}
			}
			list.add(new MBeanServerProxy(server));
		}
	}

	/**
	 * Dead proxies are gathered first and removed afterwards, because removing from the list
	 * inside its for-each loop would throw ConcurrentModificationException.
	 */
	private static void removeDeadMBeanServerProxies(final List<MBeanServerProxy> list) {
		List<MBeanServerProxy> deadProxies = new ArrayList<MBeanServerProxy>();
		synchronized (list) {
			for (MBeanServerProxy proxy : list) {
				if (null == proxy.getMBeanServer()) {
					deadProxies.add(proxy);
				}
			}
			list.removeAll(deadProxies);
		}
	}
}
