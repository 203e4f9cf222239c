/*
 * Decides whether a daemon thread name is whitelisted or blacklisted. The whitelist joins exact
 * names parsed from an agent option with configured name prefixes; the blacklist checks configured
 * prefixes only.
 */
package com.dynatrace.agent.introspection.threading;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class ThreadingSensorConfig {
	public final boolean tagDaemonThreads;

	private final String[] daemonThreadWhitelist;
	private final String[] daemonThreadBlacklist;

	private final Object lock = new Object();

	/**
	 * Parsed form of the agent option, cached together with the option string it was built from in
	 * lastWhitelistOption.
	 */
	private Set<String> daemonThreadWhitelistOption = new HashSet<String>();
	private String lastWhitelistOption = null;

	public ThreadingSensorConfig() {
		this(false, new HashSet<String>(), new HashSet<String>());
	}

	public ThreadingSensorConfig(boolean tagDaemonThreads, Set<String> daemonWhitelist, Set<String> daemonBlacklist) {
		this.tagDaemonThreads = tagDaemonThreads;
		// toArray copies the sets, so later changes to the caller's sets do not affect this
		// config.
		this.daemonThreadWhitelist = daemonWhitelist.toArray(new String[daemonWhitelist.size()]);
		this.daemonThreadBlacklist = daemonBlacklist.toArray(new String[daemonBlacklist.size()]);
	}

	private static String getDaemonThreadWhitelistFromOption() {
		return AgentOptions.optionTaggedDeamonThreadsJava;
	}

	public boolean isInWhitelist(String name)
	{
		// Compares references, not contents: the option is parsed again only when a different
		// String object is seen. The unlocked test is a fast path, and the test is repeated under
		// the lock so only one thread rebuilds the set.
		if(lastWhitelistOption != getDaemonThreadWhitelistFromOption()) {
			synchronized (lock) {
				String option = getDaemonThreadWhitelistFromOption();
				if (lastWhitelistOption != option) {
					// The new set is filled completely before it replaces the old one. For option
					// "a|b" the set is {"a", "b"}, so "a" matches exactly but "ab" does not.
					Set<String> newDaemonThreadWhitelistFromOption = new HashSet<String>();
					if (option != null)
						for (String whitelistName : StringUtils.split(option, '|'))
							newDaemonThreadWhitelistFromOption.add(whitelistName);

					daemonThreadWhitelistOption = newDaemonThreadWhitelistFromOption;
					lastWhitelistOption = option;
				}
			}
		}

		if(daemonThreadWhitelistOption.contains(name))
			return true;

		// Configured entries match by prefix, for example "pool-" matches "pool-1-thread-2"; with
		// no entries the result is false.
		for (String candidate : daemonThreadWhitelist)
			if (name.startsWith(candidate))
				return true;
		return false;
	}

	/**
	 * Matches by prefix only; an empty blacklist returns false for any name.
	 */
	public boolean isInBlacklist(String name)
	{
		for (String candidate : daemonThreadBlacklist)
			if (name.startsWith(candidate))
				return true;
		return false;
	}
}
