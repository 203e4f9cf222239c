/*
 * Holds what has been learnt about a database connection: user, pool, database name, URL, host,
 * instance, port, type, topology and pool type. Property fields are ConnectionProperty values, and
 * the update methods accept new data only when its confidence is higher, with poolName also
 * settling ties. Setters and overrideWith replace values unconditionally. updateWith merges a
 * ConnectionData in field by field through those rules, getReusageHash folds selected values into
 * a hash, and diff lists the differing fields for debugging.
 */
package com.dynatrace.agent.util.jdbc.connectiondata;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.Constants;

/**
 * Common base class for {@link MasterConnectionData} and {@link ConnectionData}.
 */
public abstract class BaseConnectionData {

	/**
	 * carrierClassname is set only here; clear and overrideWith leave it unchanged.
	 */
	public BaseConnectionData(String carrierClassname) {
        this.carrierClassname = carrierClassname;
	}

	public final String carrierClassname;

	/**
	 * Properties start as the shared EMPTY sentinel rather than null, so the update methods can
	 * read the old confidence directly.
	 */
	public ConnectionProperty dbUser = ConnectionProperty.EMPTY;
	public ConnectionProperty poolName = ConnectionProperty.EMPTY;
	public ConnectionProperty dbName = ConnectionProperty.EMPTY;
	public ConnectionProperty dbUrl = ConnectionProperty.EMPTY;
	public ConnectionProperty dbHost = ConnectionProperty.EMPTY;
	public ConnectionProperty dbInstanceName = ConnectionProperty.EMPTY;
	public IntConnectionProperty dbPort = IntConnectionProperty.EMPTY;

	/**
	 * Null means unknown; updateDbType never writes null back.
	 */
	public String dbType;

	/**
	 * NOT_SET means unknown; updateDbTopology ignores incoming NOT_SET.
	 */
	public int dbTopology = DbTopology.NOT_SET;
	
	// -1 means no pool type known yet
	public int poolType = -1;

	/**
	 * Copies every field declared here except carrierClassname, with no confidence check, so EMPTY
	 * or null values in the source erase known data; subclass fields such as those of
	 * MasterConnectionData are not copied.
	 */
	public final void overrideWith(BaseConnectionData icd) {
		this.dbName = icd.dbName;
		this.dbUrl = icd.dbUrl;
		this.dbHost = icd.dbHost;
		this.dbPort = icd.dbPort;
		this.dbInstanceName = icd.dbInstanceName;
		this.dbUser = icd.dbUser;
		this.poolName = icd.poolName;
        this.dbType = icd.dbType;
        this.dbTopology = icd.dbTopology;
        this.poolType = icd.poolType;
	}

	/**
	 * Merges through the update methods, so each field keeps its value unless the incoming one
	 * passes that field's rule; dbType and dbTopology are overwritten by any set incoming value,
	 * and all boolean results are ignored.
	 */
	public final void updateWith(ConnectionData icd) {
		updateDbName(icd.dbName);
		updateDbUrl(icd.dbUrl);
		updateDbHost(icd.dbHost);
		updateDbPort(icd.dbPort);
		updateDbInstanceName(icd.dbInstanceName);
		updateDbUser(icd.dbUser);
		updatePoolName(icd.poolName);
        updateDbTopology(icd.dbTopology);
        updateDbType(icd.dbType);
        updatePoolType(icd.poolType);
	}

	/**
	 * Restores construction defaults; MasterConnectionData extends this to reset its own fields.
	 */
	public void clear() {
        dbName = ConnectionProperty.EMPTY;
        dbUrl = ConnectionProperty.EMPTY;
        dbHost = ConnectionProperty.EMPTY;
        dbPort = IntConnectionProperty.EMPTY;
        dbInstanceName = ConnectionProperty.EMPTY;
		dbUser = ConnectionProperty.EMPTY;
        poolName = ConnectionProperty.EMPTY;
        dbType = null;
        dbTopology = DbTopology.NOT_SET;
        poolType = -1;

	}

	/**
	 * XORs the hashCode of each non-null name, host, URL, pool name and instance name into the
	 * seed; port, user and type do not contribute. Each int hashCode is sign-extended to long, so
	 * a negative one also flips the upper 32 bits. XOR ignores order and cancels repeats: with
	 * seed 0, dbName "a" and dbHost "a" (hashCode 97) give 0^97^97 = 0.
	 */
	public final long getReusageHash(long hash) {
		String dbName0 = dbName.data;
		if (dbName0 != null) {
			hash ^= dbName0.hashCode();
		}
		String dbHost0 = dbHost.data;
		if (dbHost0 != null) {
			hash ^= dbHost0.hashCode();
		}
		String dbUrl0 = dbUrl.data;
		if (dbUrl0 != null) {
			hash ^= dbUrl0.hashCode();
		}
        String poolName0 = poolName.data;
        if (poolName0 != null) {
            hash ^= poolName0.hashCode();
        }
        String dbInstanceName0 = dbInstanceName.data;
        if (dbInstanceName0 != null) {
            hash ^= dbInstanceName0.hashCode();
        }
		return hash;
	}

    /**
     * -1 means unknown. Trace: -1 then GENERIC is set (true); GENERIC then specific X is set
     * (true); X then GENERIC or -1 is refused; X then another specific Y is refused, so the first
     * specific type sticks.
     */
    public final boolean updatePoolType(int newPoolType) {
        int oldPoolType = this.poolType;
        if (newPoolType == oldPoolType)
            return false;
        String debugText = null;
        boolean result = false;
        // Any value is accepted as the first one, GENERIC included.
        if (oldPoolType == -1) {
            // we initialize with whatever we get
            this.poolType = newPoolType;
            debugText = "set initial pool type";
            result = true;
        } else if (oldPoolType == Constants.CONNECTION_POOL_TYPE_GENERIC && newPoolType != -1) {
            // we once allow to upgrade generic to specific
            this.poolType = newPoolType;
            debugText = "set specific pool type";
            result = true;
        } else if (newPoolType == Constants.CONNECTION_POOL_TYPE_GENERIC || newPoolType == -1) {
            // otherwise we won't tolerate specific to generic
            debugText = "won't overwrite specific pool type with generic/invalid pool type; no change";
        } else {
            // two different specific types are suspicious
            if (oldPoolType != newPoolType)
                debugText = "suspicious (specific but different); no change";
        }
        // Logs only when the debug flag is on and a branch produced a message.
        if (DebugFlags.debugJdbcPropagationJava && debugText != null)
            Logger.logDebug("jdbc      ", debugText + "; pool type is now: " + newPoolType + " was: " + oldPoolType);
        return result;
    }

    /**
     * Null data and lower confidence are ignored. At equal confidence the shorter name wins, and
     * at equal length the one with smaller compareTo wins, so the result does not depend on
     * arrival order: "poolB" held and "poolA" offered gives "poolA".
     */
    public final boolean updatePoolName(ConnectionProperty newData) {
        if (newData.data == null)
            return false;
        if (newData.confidence < this.poolName.confidence)
            return false;
        if (newData.confidence == this.poolName.confidence) {
            String oldName = this.poolName.data;
            String newName = newData.data;
            if(oldName.length() < newName.length())
                return false;
            if(oldName.length() == newName.length() && oldName.compareTo(newName) < 0)
                return false;
        }
        this.poolName = newData;
        return true;
    }

    /**
     * No confidence here: any non-null type replaces the old one, so the last non-null value wins.
     */
    public final boolean updateDbType(String dbType) {
        if (dbType == null)
            return false;
        if (DebugFlags.debugJdbcPropagationJava)
            Logger.logDebug("jdbc      ", "update dbType  new " + dbType + "  old " + this.dbType);
        this.dbType = dbType;
        return true;
    }

    /**
     * Like dbType, any topology other than NOT_SET overwrites, last one wins.
     */
    public final boolean updateDbTopology(int dbTopology) {
        if (dbTopology == DbTopology.NOT_SET)
            return false;
        if (DebugFlags.debugJdbcPropagationJava)
            Logger.logDebug("jdbc      ", "update dbTopology  new " + dbTopology + "  old " + this.dbTopology);
        this.dbTopology = dbTopology;
        return true;
    }

	/**
	 * Static accessors let ConditionalFieldUpdater read and write one field; the string is used
	 * only in the debug message.
	 */
	private static final ConditionalFieldUpdater.FieldDefinition<BaseConnectionData> DB_USER = new ConditionalFieldUpdater.AbstractFieldDefinition<BaseConnectionData>("dbUser") {
		public void set(BaseConnectionData parent, ConnectionProperty newData) { parent.dbUser = newData; }
		public ConnectionProperty get(BaseConnectionData parent) { return parent.dbUser; }
	};
	private static final ConditionalFieldUpdater.FieldDefinition<BaseConnectionData> DB_NAME = new ConditionalFieldUpdater.AbstractFieldDefinition<BaseConnectionData>("dbName") {
		public void set(BaseConnectionData parent, ConnectionProperty newData) { parent.dbName = newData; }
		public ConnectionProperty get(BaseConnectionData parent) { return parent.dbName; }
	};
	private static final ConditionalFieldUpdater.FieldDefinition<BaseConnectionData> DB_URL = new ConditionalFieldUpdater.AbstractFieldDefinition<BaseConnectionData>("dbUrl") {
		public void set(BaseConnectionData parent, ConnectionProperty newData) { parent.dbUrl = newData; }
		public ConnectionProperty get(BaseConnectionData parent) { return parent.dbUrl; }
	};
	private static final ConditionalFieldUpdater.FieldDefinition<BaseConnectionData> DB_HOST = new ConditionalFieldUpdater.AbstractFieldDefinition<BaseConnectionData>("dbHost") {
		public void set(BaseConnectionData parent, ConnectionProperty newData) { parent.dbHost = newData; }
		public ConnectionProperty get(BaseConnectionData parent) { return parent.dbHost; }
	};
	private static final ConditionalFieldUpdater.FieldDefinition<BaseConnectionData> DB_INSTANCE_NAME = new ConditionalFieldUpdater.AbstractFieldDefinition<BaseConnectionData>("dbInstanceName") {
		public void set(BaseConnectionData parent, ConnectionProperty newData) { parent.dbInstanceName = newData; }
		public ConnectionProperty get(BaseConnectionData parent) { return parent.dbInstanceName; }
	};

	/**
	 * Each returns false and changes nothing when the new data is null or its confidence is not
	 * strictly higher.
	 */
	public final boolean updateDbName(ConnectionProperty newData) { return ConditionalFieldUpdater.update(this, DB_NAME, newData); }
	public final boolean updateDbUser(ConnectionProperty newData) { return ConditionalFieldUpdater.update(this, DB_USER, newData); }
	public final boolean updateDbUrl(ConnectionProperty newData) { return ConditionalFieldUpdater.update(this, DB_URL, newData); }
	public final boolean updateDbHost(ConnectionProperty newData) { return ConditionalFieldUpdater.update(this, DB_HOST, newData); }
	/**
	 * Only a strictly higher confidence replaces the port; unlike the string fields there is no
	 * data check.
	 */
	public final boolean updateDbPort(IntConnectionProperty newData) {
		IntConnectionProperty oldData = this.dbPort;
		if (newData.confidence > oldData.confidence) {
			this.dbPort = newData;
			if (DebugFlags.debugJdbcPropagationJava)
				Logger.logDebug("jdbc      ", "update dbPort new: " + newData + " old: " + oldData);
			return true;
		}
		return false;
	}
	public final boolean updateDbInstanceName(ConnectionProperty newData) { return ConditionalFieldUpdater.update(this, DB_INSTANCE_NAME, newData); }

	/**
	 * Setters bypass confidence and overwrite whatever is stored.
	 */
	public final void setDbHost(ConnectionProperty dbHost) {
		this.dbHost = dbHost;
	}

	public final void setDbName(ConnectionProperty dbName) {
		this.dbName = dbName;
	}

	public final void setDbPort(IntConnectionProperty dbPort) {
		this.dbPort = dbPort;
	}

	public final void setDbUrl(ConnectionProperty dbUrl) {
		this.dbUrl = dbUrl;
	}

	public final void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * Appends "name:left<>right;" only when the values differ, for example "poolType:-1<>3;".
	 */
	private static void diff(StringBuilder buf, String name, int left, int right) {
		if (left == right) {
			return;
		}
		buf.append(name).append(":").append(left).append("<>").append(right).append(";");
	}

	/**
	 * Uses the null-safe equals below; a null value is appended as "null".
	 */
	private static void diff(StringBuilder buf, String name, Object left, Object right) {
		if (equals(left, right)) {
			return;
		}
		buf.append(name).append(":").append(left).append("<>").append(right).append(";");
	}

	/**
	 * True when both are null or the same reference, otherwise delegates to a.equals(b).
	 */
	private static boolean equals(Object a, Object b) {
		return (a == b) || ((a != null) && a.equals(b));
	}

	/**
	 * Compares this instance with another {@link BaseConnectionData}
	 * instance.
	 *
	 * @return A human-readable string with all the differences between
	 *         <code>this</code> and <code>other</code>, or <code>null</code>
	 *         if there are none.
	 */
	public String diff(BaseConnectionData other) {
		// Differences are appended in a fixed field order into one string.
		StringBuilder buf = new StringBuilder();
		diff(buf, "dbUser", this.dbUser, other.dbUser);
		diff(buf, "poolName", this.poolName, other.poolName);
		diff(buf, "dbName", this.dbName, other.dbName);
		diff(buf, "dbUrl", this.dbUrl, other.dbUrl);
		diff(buf, "dbHost", this.dbHost, other.dbHost);
		diff(buf, "dbPort", this.dbPort, other.dbPort);
		diff(buf, "dbInstanceName", this.dbInstanceName, other.dbInstanceName);
        diff(buf, "dbType", this.dbType, other.dbType);
        diff(buf, "dbTopology", this.dbTopology, other.dbTopology);
        diff(buf, "poolType", this.poolType, other.poolType);

		// An empty buffer means no differences, reported as null rather than "".
		return (buf.length() == 0) ? null : buf.toString();
	}
}
