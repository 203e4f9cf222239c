package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.states.EntryPointTracker;

/**
 * Per-thread state of the Datastax instrumentation; keyspace and the filled flag are reset by
 * clear().
 */
public final class DatastaxState extends AbstractCqlState {

	/**
	 * Evaluates if onEnter was invoked on session.
	 */
	public final EntryPointTracker sessionEntryPointTracker;
	public final EntryPointTracker bindValuesEntryPointTracker;

	private String keyspace;
	private boolean cpAttachmentFilled;


	public DatastaxState() {
		sessionEntryPointTracker  = new EntryPointTracker();
		bindValuesEntryPointTracker = new EntryPointTracker();
    }

	/**
	 * @param subPath
	 * @param serialNo
	 * @param query
	 * @param keyspace
	 */
	public void createAttachmentsAtMethodEntry(SubPathReference subPath, int serialNo, String query, String keyspace) {

		super.createAttachmentsAtMethodEntry(subPath, serialNo);
		// The keyspace is kept here because the connection pool attachment is filled later and
		// takes its database name from it.
		this.keyspace = keyspace;

		AttachmentBuilder sqlAttachment = getSqlAttachment();
        fillSqlAttachment(sqlAttachment, query);
	}

    @Override
    public void clear() {
        keyspace = null;
        cpAttachmentFilled = false;

        super.clear();
    }

	/**
	 * Returns if ConnectionPoolAttachment is already filled.
	 *
	 *
	 * @return <code>true</code> if ConnectionPoolAttachment is filled, <code>false</code> otherwise.
	 */
	public boolean isCpAttachmentFilled() {
		return cpAttachmentFilled;
	}

    /**
     * Fills ConnectionPoolAttachment.
     * This method must be called once per instance in order to fill ConnectionPoolAttachment data.
     *
     * @param connectionData
     *            the {@link DatastaxConnectionData} associated with the session owning the current statement being executed
     */
    public void fillConnectionPoolAttachment(DatastaxConnectionData connectionData) {
        // Filling twice without an intervening clear() throws; callers check
        // isCpAttachmentFilled() first.
        if (cpAttachmentFilled) {
            throw new IllegalStateException("Trying to fill ConnectionPoolAttachment when it is already filled.");
        }

        String dbName = keyspace == null ? "Cassandra" : keyspace;
        String userName = null; // no user name is available here

        super.fillConnectionPoolAttachment(dbName, connectionData.getDbHost(), connectionData.getDbPort(), userName);

        cpAttachmentFilled = true;
	}

}
