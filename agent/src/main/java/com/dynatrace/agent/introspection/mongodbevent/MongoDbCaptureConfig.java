package com.dynatrace.agent.introspection.mongodbevent;

import com.dynatrace.agent.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class MongoDbCaptureConfig {

	/**
	 * Command keys whose values are always rendered in full in the generated command string.
	 */
	final Set<String> globalCaptureKeys = CollectionUtils.newHashSet("$readPreference", "writeConcern");

	/**
	 * Command keys which should <b>not</b> be included in generated command string.
	 */
	final Set<String> blackList = CollectionUtils.newHashSet("lsid", "$db", "collection");

	/** Per command name, the keys whose values are rendered in full in the generated command string. */
	final Map<String, Set<String>> captureKeysPerCommand = makeDefaultCaptureKeys();

	/**
	 * Keys here are exact command names, so both spellings of findAndModify are listed. Commands
	 * not listed render in full only the globalCaptureKeys.
	 */
	private static Map<String, Set<String>> makeDefaultCaptureKeys() {
		Map<String, Set<String>> m = new HashMap<String, Set<String>>();
		m.put("findAndModify", CollectionUtils.newHashSet("query"));
		m.put("findandmodify", CollectionUtils.newHashSet("query"));
		m.put("count", CollectionUtils.newHashSet("query"));
		m.put("find", CollectionUtils.newHashSet("filter"));
		return m;
	}
}
