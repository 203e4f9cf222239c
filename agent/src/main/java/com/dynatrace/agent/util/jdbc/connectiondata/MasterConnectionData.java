/*
 * Extends the shared connection fields with driver-level facts: the matched known driver API, a
 * confidence-gated driver name, and the innermost connection and JDBC class names.
 */
package com.dynatrace.agent.util.jdbc.connectiondata;

import com.dynatrace.agent.util.jdbc.apis.KnownDriverApi;

/**
 * Stuff learnt about one <i>java.sql.Driver</i> or
 * <i>javax.sql.DataSource</i>.
 */
public final class MasterConnectionData extends BaseConnectionData {

	public MasterConnectionData(String carrierClassname) {
		super(carrierClassname);
	}

	public KnownDriverApi knownDriverApi;

	public ConnectionProperty dbDriverName = ConnectionProperty.EMPTY;

	public String innermostConnectionClass;
	public String innermostJdbcClass;

	/**
	 * Goes through ConditionalFieldUpdater, so a null or not more confident name is ignored and
	 * false is returned.
	 */
	public boolean updateDbDriverName(ConnectionProperty newData) {
		return ConditionalFieldUpdater.update(this, DB_DRIVER_NAME, newData);
	}

	public void setKnownDriverApi(KnownDriverApi knownDriverApi) {
		this.knownDriverApi = knownDriverApi;
	}

	public void setInnermostConnectionClass(String innermostConnectionClass) {
		this.innermostConnectionClass = innermostConnectionClass;
	}

	public void setInnermostJdbcClass(String innermostJdbcClass) {
		this.innermostJdbcClass = innermostJdbcClass;
	}

	@Override
	public void clear() {
		// Resets the shared fields first, then the driver-specific ones, so a cleared object
		// matches a newly constructed one apart from carrierClassname.
		super.clear();
		knownDriverApi = null;
		dbDriverName = ConnectionProperty.EMPTY;
		innermostConnectionClass = null;
		innermostJdbcClass = null;
	}

	/**
	 * Typed to MasterConnectionData because the field exists only in this subclass; used by
	 * updateDbDriverName.
	 */
	private static final ConditionalFieldUpdater.FieldDefinition<MasterConnectionData> DB_DRIVER_NAME = new ConditionalFieldUpdater.AbstractFieldDefinition<MasterConnectionData>("dbDriverName") {
		public void set(MasterConnectionData parent, ConnectionProperty newData) { parent.dbDriverName = newData; }
		public ConnectionProperty get(MasterConnectionData parent) { return parent.dbDriverName; }
	};
}
