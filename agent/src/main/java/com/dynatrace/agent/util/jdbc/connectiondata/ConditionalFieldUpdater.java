/*
 * Applies a confidence-gated update to one ConnectionProperty field, reached through a
 * FieldDefinition that supplies get, set and a name for debug logging.
 */
package com.dynatrace.agent.util.jdbc.connectiondata;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

final class ConditionalFieldUpdater {

	static interface FieldDefinition<T extends BaseConnectionData> {
		void set(T parent, ConnectionProperty newData);
		ConnectionProperty get(T parent);
		String name();
	}

	abstract static class AbstractFieldDefinition<T extends BaseConnectionData> implements FieldDefinition<T> {
		private final String name;
		AbstractFieldDefinition(String name) {
			this.name = name;
		}
		public final String name() {
			return name;
		}
	}

	static <T extends BaseConnectionData> boolean update(T parent, FieldDefinition<T> def, ConnectionProperty newData) {
		ConnectionProperty oldData = def.get(parent);
		// Replaces only when the new data is non-null and strictly more confident; at equal
		// confidence the old value stays, so the first writer at that level wins.
		if ((newData.data != null) && (newData.confidence > oldData.confidence)) {
			if (DebugFlags.debugJdbcPropagationJava)
				Logger.logDebug("jdbc      ", "update " + def.name() + " new: " + newData + " old: " + oldData);
			def.set(parent, newData);
			return true;
		}
		return false;
	}
}
