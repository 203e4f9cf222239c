/*
 * Gathers what is known about the JDBC connection behind a traced connection-pool call and writes
 * it into a connection-pool attachment on the trace path. Callers sign up per-carrier connection
 * data, queue database URLs and DataSource objects, and record the pool method type and
 * occupied-connection count. consolidateSignedupIcds merges all of this into one master record in
 * a fixed order, using confidence scores so stronger sources win. createEntryAttachment and
 * createExitAttachment must be called in that order for the same serial number: entry opens a
 * global attachment and exit swaps it for a reusable node attachment built from the master record.
 * A suppression-root tracker, entered and left by serial number, marks nested calls so their node
 * is flagged and consolidation is skipped.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnum;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;
import com.dynatrace.agent.util.PrimitiveUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.jdbc.apis.KnownDriverApi;
import com.dynatrace.agent.util.jdbc.connectiondata.BaseConnectionData;
import com.dynatrace.agent.util.jdbc.connectiondata.ConnectionData;
import com.dynatrace.agent.util.jdbc.connectiondata.ConnectionProperty;
import com.dynatrace.agent.util.jdbc.connectiondata.IntConnectionProperty;
import com.dynatrace.agent.util.jdbc.connectiondata.MasterConnectionData;
import com.dynatrace.agent.util.jdbc.urlparser.URLParsingHelper;
import com.dynatrace.agent.util.jdbc.urlparser.UrlParserResult;
import com.dynatrace.agent.util.jdbc.urlparser.UrlParsingUtil;

import java.util.ArrayList;
import java.util.List;

public final class ConnectionPoolState extends SensorState {
  private static final ProtobufEnum SEMANTIC_VERSION = ProtobufEnums.CONNECTION_POOL_ATTACHMENT_SDS_VERSION.V1;

  private static final int DONT_SEND_RELATED_NODE = 1;
  /**
   * Shared by every instance, so statistics from all traced calls go into one logger.
   */
  private static final IcdStatsLogger icdStatsLogger =
      new IcdStatsLogger(System.currentTimeMillis(), 14400000L);

  /**
   * Single merged record; consolidation writes into it and then copies it back to every signed-up
   * record.
   */
  private final MasterConnectionData masterIcd = new MasterConnectionData("master");
  /**
   * Records are only appended, with no duplicate check, and are emptied only by reset.
   */
  private final ArrayList<ConnectionData> signedupIcds = new ArrayList<>();

  // URLs collected for parsing during consolidation
  public final List<ConnectionProperty> dbUrlsForLazyParsing = new ArrayList<ConnectionProperty>();
  // DataSources collected for brute-force property lookup during consolidation
  private final List<DataSourceProperty> dataSourcesForLazyBruteForce = new ArrayList<>();

  private final EntryPointTracker suppressionEntryPointTracker = new EntryPointTracker();
  private String suppressionRootClassName;
  private String suppressionRootMethodName;

  /**
   * Zero means no pool method type has been set.
   */
  private int methodType = 0;
  private int currentOccupiedConnections;
  private boolean hasEntryAttachmentBeenAdded;

  private AttachmentBuilder attachment;

  public void setCurrentOccupiedConnections(int currentOccupiedConnections) {
    this.currentOccupiedConnections = currentOccupiedConnections;
  }

  public void setMethodType(int methodType) {
    this.methodType = methodType;
  }

  /**
   * Does nothing unless the JDBC state's entry-point tracker shows this serial number as its
   * entry, so only the outermost traced call creates the attachment. Any attachment left from an
   * earlier call is overwritten, with a debug log.
   */
  public void createEntryAttachment(TraceTag traceTag, int serialNo) {
    if (!JdbcSensor.getState(traceTag).entryPointTracker.wasEnteredBy(serialNo)) {
      return;
    }

    if (attachment != null && DebugFlags.debugJdbcAttachmentsJava) {
      Logger.logDebug("jdbc      ", "found leftover Attachment with ATTACHMENT_CONNECTION_POOL_ID");
    }

    attachment =
        traceTag.subPath.createGlobalReusedAttachment(AttachmentConstants.ATTACHMENT_CONNECTION_POOL_ID, SEMANTIC_VERSION);
  }

  /**
   * Completes the attachment opened by createEntryAttachment for the same serial number; if none
   * is open it returns early.
   */
  public void createExitAttachment(TraceTag traceTag, int serialNo) {
    JdbcState state = JdbcSensor.getState(traceTag);
    if (!state.entryPointTracker.wasEnteredBy(serialNo)) {
      return;
    }

    if (attachment == null) {
      if (DebugFlags.debugJdbcAttachmentsJava) {
        Logger.logDebug("jdbc      ", "ATTACHMENT_CONNECTION_POOL_ID has to be created @Enter");
      }
      return;
    }

    // A nonzero method type in the shared JDBC state means the call is already counted as an SQL
    // call, so the pool method type is written as 0.
    boolean hasSqlMethodType = state.getMethodType() != 0;

    // The reuse hash covers the master ICD, the pool method type and the occupied connections. When
    // the JDBC state already holds an SQL method type, 0 is used instead, matching the value
    // fillAttachment writes, so equal content hashes equally.
    final long hash = masterIcd.getReusageHash(hasSqlMethodType ? 0L : methodType) * 31L
        + currentOccupiedConnections;
    attachment = traceTag.subPath.createOrReuseNodeAttachment(AttachmentConstants.ATTACHMENT_CONNECTION_POOL_ID, hash, SEMANTIC_VERSION);

    // Set on reused and new attachments alike, since it is written before the reuse check.
    if (suppressionEntryPointTracker.isEntered()) {
      attachment.setInt(AttachmentConstants.CONNECTION_POOL_AGENT_BEHAVIOUR, DONT_SEND_RELATED_NODE);
      if (DebugFlags.debugJdbcEntryPointTrackingJava) {
        Logger.logDebug("jdbc      ", "##suppressionRoot: suppressing node/att, outermost root is: " + suppressionRootClassName
            + " " + suppressionRootMethodName);
      }
    }

    // A reused attachment already holds equal content, so only a new one is filled.
    if (!attachment.isReused()) {
      fillAttachment(attachment, serialNo, hasSqlMethodType);
    }

    // Clearing both fields ends this entry/exit pair: a later exit without a new entry hits the
    // null check above, and the method type cannot leak into the next call.
    attachment = null;
    methodType = 0;
  }

  /**
   * Writes the pool-specific fields and then the fields from the master record; fast access is
   * switched on only for the duration of these writes.
   */
  private void fillAttachment(
      AttachmentBuilder attachment,
      int serialNo,
      boolean hasSqlMethodType) {

    attachment.enableFastAccess();
    try {
      if (hasSqlMethodType) {
        attachment.setInt(AttachmentConstants.CONNECTION_POOL_METHOD_TYPE, 0);
      } else {
        attachment.setInt(AttachmentConstants.CONNECTION_POOL_METHOD_TYPE, methodType);
      }

      fillAttachmentFromIcd(attachment, serialNo, masterIcd);

      int poolSize = -1;
      attachment.setInt(AttachmentConstants.CONNECTION_POOL_SIZE, poolSize);

      final String poolUserName = SqlStringUtils.makeUnknownIfNull(null);
      attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_POOL_USERNAME, poolUserName);

      final String path = SqlStringUtils.makeUnknownIfNull(null);
      attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_PATH, path);

      attachment.setInt(AttachmentConstants.CONNECTION_POOL_OCCUPIED_POOL_SIZE, currentOccupiedConnections);

      if (DebugFlags.debugJdbcAttachmentsJava) {
        String prefix = "[attcp]    ";
        Logger.logDebug("jdbc      ", "[attcp]  filling CP attachment for serialNo " + serialNo);
        Logger.logDebug("jdbc      ", prefix + "method_type " + methodType);
        Logger.logDebug("jdbc      ", prefix + "pool size " + poolSize);
        Logger.logDebug("jdbc      ", prefix + "pool user name " + poolUserName);
        Logger.logDebug("jdbc      ", prefix + "path " + path);
        Logger.logDebug("jdbc      ", prefix + "occupied " + currentOccupiedConnections);
      }
    }
    finally {
      // In finally so fast access is switched off even when a setter or logging call throws.
      attachment.disableFastAccess();
    }
  }

  /**
   * Returns the state to empty between uses; the occupied-connection count becomes -1, not the 0 a
   * new instance starts with.
   */
  public void reset() {
    methodType = 0;
    currentOccupiedConnections = -1;
    hasEntryAttachmentBeenAdded = false;
    attachment = null;

    masterIcd.clear();
    signedupIcds.clear();
    dataSourcesForLazyBruteForce.clear();
    dbUrlsForLazyParsing.clear();
  }

  public void setHasEntryAttachmentBeenAdded() {
    hasEntryAttachmentBeenAdded = true;
  }

  public boolean getHasEntryAttachmentBeenAdded() {
    return hasEntryAttachmentBeenAdded;
  }

  /**
   * Runs only outside a suppression root; inside one, nothing is merged and the queued URLs and
   * data sources stay in place. Order matters: signed-up data first, then URLs (confidence 70),
   * then DataSources (60), then fallbacks (40 down to 0) so they only fill gaps, and finally the
   * merged result is copied back to every signed-up record.
   */
  public void consolidateSignedupIcds() {
    if (suppressionEntryPointTracker.isEntered()) {
      if (DebugFlags.debugJdbcPropagationJava) {
        Logger.logDebug("jdbc      ", "[icd] NOT consolidating ICDs (inside suppressionRoot)");
      }
    }
    else {
      if (DebugFlags.debugJdbcPropagationJava) {
        Logger.logDebug("jdbc      ", "[icd] consolidating ICDs; signed up count: " + signedupIcds.size());
      }

      mergeSignedUpIcdsToMaster(masterIcd, signedupIcds);

      parseUrls(masterIcd, dbUrlsForLazyParsing);

      getDataFromDataSourceProperties(masterIcd, dataSourcesForLazyBruteForce);

      applyFallbacks(masterIcd);

      distributeMasterToSignedUpIcds(masterIcd, signedupIcds);

      if (DebugFlags.debugJdbcPropagationJava) {
        logIcd(masterIcd);
      }

      if (DebugFlags.debugJdbcEnableIcdStatsAndLoggingJava) {
        icdStatsLogger.addRecord(masterIcd, System.currentTimeMillis());
      }
    }
  }

  /**
   * The record is kept by reference, so consolidation later writes the merged values into that
   * same object.
   */
  public void signupIcd(ConnectionData copy) {
    if (DebugFlags.debugJdbcPropagationJava) {
      Logger.logDebug("jdbc      ", "[icd] signup/update, owner " + copy.carrierClassname + " " + copy.hashCode());
    }

    signedupIcds.add(copy);
  }

  /**
   * Only the first API found is kept: once knownDriverApi is set, later classes are ignored. The
   * API's display name is offered as the driver name with confidence 30.
   */
  public void addInvolvedApiFromClassname(final Class<?> subclass) {
    if (masterIcd.knownDriverApi == null) {
      final KnownDriverApi api = ClassValues.Shared.knownDriverApi.get(subclass);
      if (api != null) {
        masterIcd.setKnownDriverApi(api);
        masterIcd.updateDbDriverName(new ConnectionProperty(api.prettyName, 30, "known api from class name"));
      }
    }
  }

  public MasterConnectionData getMasterIcd() {
    return masterIcd;
  }

  /**
   * The object is only stored here; its properties are read later, during consolidation.
   */
  public void addDataSource(Object dataSourceObj, final String source) {
    if (DebugFlags.debugJdbcPropagationJava) {
      Logger.logDebugF("jdbc      ", "adding DataSource for lazy eval, dataSourceObj=%s, source=%s",
          Reflection.getObjectId(dataSourceObj), source);
    }
    dataSourcesForLazyBruteForce.add(new DataSourceProperty(dataSourceObj, source));
  }

  /**
   * Null URLs are dropped. URLs are queued with confidence 70, the highest of the sources in this
   * class, and are parsed only at consolidation.
   */
  public void addDbUrlForLazyParsing(final String dbUrl, final String source) {
    if (dbUrl != null) {
      if (DebugFlags.debugJdbcPropagationJava) {
        Logger.logDebugF("jdbc      ", "adding DbUrl for lazy eval, dbUrl=\"%s\", source=%s",
            UrlParsingUtil.hidePassword(dbUrl), source);
      }
      dbUrlsForLazyParsing.add(new ConnectionProperty(dbUrl, 70, source));
    }
  }

  /**
   * Returns true only for the outermost entry, and only then records the root's class and method
   * names for debug output.
   */
  public boolean enterSuppressionRoot(int serialNo, String className, String methodName) {
    final boolean isOutermost = suppressionEntryPointTracker.tryToEnter(serialNo);
    if (isOutermost) {
      suppressionRootClassName = className;
      suppressionRootMethodName = methodName;
    }

    return isOutermost;
  }

  /**
   * Returns true only when the outermost root is left, and then clears the recorded names.
   */
  public boolean exitSuppressionRoot(int serialNo) {
    final boolean isOutermost = suppressionEntryPointTracker.tryToLeave(serialNo);
    if (isOutermost) {
      suppressionRootClassName = null;
      suppressionRootMethodName = null;
    }

    return isOutermost;
  }

  /**
   * Merges every signed-up ICD into the master ICD.
   * @param masterIcd to be filled with data
   * @param signedUpIcds to be merged into master
   */
  private static void mergeSignedUpIcdsToMaster(BaseConnectionData masterIcd, List<ConnectionData> signedUpIcds) {
    // Merges in list order; how conflicts between records are resolved is left to updateWith.
    for (int i = 0, length = signedUpIcds.size(); i < length; i++) {
      ConnectionData icd = signedUpIcds.get(i);
      masterIcd.updateWith(icd);
    }
  }

  private static void distributeMasterToSignedUpIcds(BaseConnectionData masterIcd, List<ConnectionData> signedUpIcds) {
    for (int i = 0, length = signedUpIcds.size(); i < length; i++) {
      ConnectionData icd = signedUpIcds.get(i);
      // Marks each record as having contributed before overwriting it with the merged values.
      icd.carrierHasMadeItsContribution = true;
      icd.overrideWith(masterIcd);
    }
  }

  /**
   * Each check reads dbName's confidence afresh, so a weaker fallback applies only when the name
   * is still below its threshold. Example: a name at confidence 10 with a URL whose subprotocol
   * parses becomes that subprotocol at 40, which is not below 30, 20 or 0, so no later name
   * fallback runs.
   */
  private static void applyFallbacks(MasterConnectionData masterIcd) {
    // initialize values with implicit information in case no value is known explicitly

    if (masterIcd.dbName.confidence < 40) {
      if (masterIcd.dbUrl.data != null) {
        final String subprotocol = UrlParsingUtil.parseSubProtocolFromUrl(masterIcd.dbUrl.data);
        if (subprotocol != null) {
          masterIcd.setDbName(new ConnectionProperty(subprotocol, 40,
              "fallback: url subprotocol"));
        }
      }
    }

    // Both the known API and its database type must be non-null.
    if (masterIcd.dbName.confidence < 30
        && (masterIcd.knownDriverApi != null && masterIcd.knownDriverApi.dbType != null)) {
      masterIcd.setDbName(new ConnectionProperty(masterIcd.knownDriverApi.dbType, 30,
          "fallback: known driver"));
    }

    if (masterIcd.dbName.confidence < 20
        && masterIcd.innermostConnectionClass != null) {
      masterIcd.setDbName(new ConnectionProperty(masterIcd.innermostConnectionClass,
          20, "fallback: connection class"));
    }

    if (masterIcd.dbName.confidence < 0
        && masterIcd.innermostJdbcClass != null) {
      masterIcd.setDbName(new ConnectionProperty(masterIcd.innermostJdbcClass, 0, "fallback: JDBC class"));
    }

    // Fills the database type from the known API only when no type has been set by the steps
    // before.
    if (masterIcd.dbType == null && masterIcd.knownDriverApi != null && masterIcd.knownDriverApi.dbType != null) {
      masterIcd.setDbType(masterIcd.knownDriverApi.dbType);
    }
  }

  private static void parseUrls(BaseConnectionData masterIcd, List<ConnectionProperty> toParse) {
    for (ConnectionProperty data : toParse) {
      parseOneUrl(masterIcd, data);
    }
  }

  /**
   * Unpacks a queued property into the URL, confidence and source parsed below.
   */
  private static void parseOneUrl(BaseConnectionData masterIcd, ConnectionProperty dbUrlProps) {
    parseOneUrl(masterIcd, dbUrlProps.data, dbUrlProps.confidence, dbUrlProps.source);
  }

  /**
   * Parses the URL only if at least one field would improve: a field is replaced only when the
   * given confidence is strictly higher than the one stored, while type and topology are filled
   * only when still unset (null or 0). Example: at confidence 70 with dbName stored at 80 and
   * dbHost at 0, the URL is parsed but only the host, and any unset type or topology, is written.
   */
  private static void parseOneUrl(BaseConnectionData masterIcd, final String dbUrl, final int confidence, final String source) {
    if (dbUrl == null) {
      return;
    }

    final boolean hasBetterName = confidence > masterIcd.dbName.confidence;
    final boolean hasBetterHost = confidence > masterIcd.dbHost.confidence;
    final boolean hasBetterPort = confidence > masterIcd.dbPort.confidence;
    final boolean hasBetterInstanceName = confidence > masterIcd.dbInstanceName.confidence;
    final boolean hasBetterType = masterIcd.dbType == null;
    final boolean hasBetterTopology = masterIcd.dbTopology == 0;

    final boolean shouldParse =
        hasBetterName
            || hasBetterHost
            || hasBetterPort
            || hasBetterInstanceName
            || hasBetterType
            || hasBetterTopology;

    if (DebugFlags.debugJdbcPropagationJava) {
      Logger.logDebug("jdbc      ", "url " + UrlParsingUtil.hidePassword(dbUrl) + " ; should parse: " + shouldParse);
    }

    if (!shouldParse) {
      return;
    }

    // A null result from the parser leaves the master record unchanged.
    final UrlParserResult parsingResult = URLParsingHelper.parseUrl(dbUrl);
    if (parsingResult != null) {
      if (hasBetterName) {
        masterIcd.updateDbName(new ConnectionProperty(parsingResult.dbName, confidence, source));
      }

      if (hasBetterHost) {
        masterIcd.updateDbHost(new ConnectionProperty(parsingResult.dbHost, confidence, source));
      }

      if (hasBetterPort) {
        // A result of -1 means the port text did not parse; the port is then left alone and only
        // logged.
        final int portAsInt = PrimitiveUtils.parseUnsignedInt(parsingResult.dbPort);
        if (portAsInt == -1) {
          if (DebugFlags.debugJdbcPropagationJava) {
            Logger.logDebug("jdbc      ", "Cannot parse port from " + parsingResult.dbPort);
          }
        }
        else {
          masterIcd.updateDbPort(new IntConnectionProperty(portAsInt, confidence, source));
        }
      }

      if (hasBetterInstanceName) {
        masterIcd.updateDbInstanceName(new ConnectionProperty(parsingResult.dbInstanceName, confidence, source));
      }

      if (hasBetterType) {
        masterIcd.updateDbType(parsingResult.dbType);
      }

      if (hasBetterTopology) {
        masterIcd.updateDbTopology(parsingResult.dbTopology);
      }
    }
  }

  /**
   * The improvement flags are computed once, before the loop, at confidence 60, so every
   * DataSource in the list is handled with the same choices; if no field would improve, none of
   * them is inspected.
   */
  private static void getDataFromDataSourceProperties(
      BaseConnectionData masterIcd,
      List<DataSourceProperty> dataSources) {

    if (DebugFlags.debugJdbcPropagationJava) {
      Logger.logDebug("jdbc      ", "processing " + dataSources.size() + " datasources: ");
    }

    final int confidence = 60;

    final boolean hasBetterType = masterIcd.dbType == null;
    final boolean hasBetterName = confidence > masterIcd.dbName.confidence;
    final boolean hasBetterHost = confidence > masterIcd.dbHost.confidence;
    final boolean hasBetterPort = confidence > masterIcd.dbPort.confidence;
    final boolean hasBetterUser = confidence > masterIcd.dbUser.confidence;
    final boolean hasBetterPoolName = confidence > masterIcd.poolName.confidence;
    final boolean hasBetterUrl = confidence > masterIcd.dbUrl.confidence;

    if (hasBetterType
        || hasBetterName
        || hasBetterHost
        || hasBetterPort
        || hasBetterUser
        || hasBetterPoolName
        || hasBetterUrl) {

      for (DataSourceProperty dataSource : dataSources) {
        final DataSourceProperties dsProps = DataSourceProperties
            .getDataSourcePropertiesBruteForce(dataSource.dataSourceObj);

        // The type derived from the driver class is passed on whenever it is known, whether or not
        // hasBetterType is set.
        final String driverClass = dsProps.getDriverClass();
        final String dbType = KnownApis.getDbTypeForDriver(driverClass);
        if (dbType != null) {
          masterIcd.updateDbType(dbType);
        }

        if (hasBetterName) {
          masterIcd.updateDbName(new ConnectionProperty(dsProps.getDatabaseName(), confidence, dataSource.source));
        }

        if (hasBetterHost) {
          masterIcd.updateDbHost(new ConnectionProperty(dsProps.getServerName(), confidence, dataSource.source));
        }

        if (hasBetterPort) {
          // only a positive port is trusted
          final int portConfidence = dsProps.getPort() > 0 ? confidence :
              0;
          masterIcd.updateDbPort(new IntConnectionProperty(dsProps.getPort(), portConfidence, dataSource.source));
        }

        if (hasBetterUser) {
          masterIcd.updateDbUser(new ConnectionProperty(dsProps.getUser(), confidence, dataSource.source));
        }

        if (hasBetterPoolName) {
          masterIcd.updatePoolName(new ConnectionProperty(dsProps.getPoolName(), confidence, dataSource.source));
        }

        if (hasBetterUrl) {
          final String url = dsProps.getUrl();
          masterIcd.updateDbUrl(new ConnectionProperty(url, confidence, dataSource.source));
          // The DataSource's URL is also parsed, at confidence 50, below the 60 used for the
          // properties above; parseOneUrl compares 50 against the master's confidences as they
          // stand after the updates above.
          parseOneUrl(masterIcd, url, 50, dataSource.source);
        }
      }
    }

    if (DebugFlags.debugJdbcPropagationJava) {
      Logger.logDebug("jdbc      ", "done with datasources");
    }
  }

  /**
   * Debug dump of one record together with the current thread.
   */
  private static void logIcd(BaseConnectionData icd) {
    Logger.logDebug("jdbc      ", "[icd] " + icd.hashCode() + " " + Thread.currentThread());
    Logger.logDebug("jdbc      ", "[icd] ICD instance");
    Logger.logDebug("jdbc      ", "   sds version " + SEMANTIC_VERSION.getNumericValue());
    Logger.logDebug("jdbc      ", "   owner: " + icd.carrierClassname);
    Logger.logDebug("jdbc      ", "   db host: " + icd.dbHost);
    Logger.logDebug("jdbc      ", "   db port: " + icd.dbPort);
    Logger.logDebug("jdbc      ", "   db instance name: " + icd.dbInstanceName);
    Logger.logDebug("jdbc      ", "   db type: " + icd.dbType);
    Logger.logDebug("jdbc      ", "   db user: " + icd.dbUser);
    Logger.logDebug("jdbc      ", "   pool type: " + icd.poolType);
    Logger.logDebug("jdbc      ", "   pool name: " + icd.poolName);
    Logger.logDebug("jdbc      ", "   db name " + icd.dbName);
    Logger.logDebug("jdbc      ", "   db user " + icd.dbUser);
    Logger.logDebug("jdbc      ", "   db url " + icd.dbUrl);
  }

  /**
   * Writes the fields of any connection record into an attachment; besides fillAttachment it is
   * public. Missing URL, type, user and pool name are written through makeUnknownIfNull and a
   * missing name through makeEmptyIfNull, while a null host or instance name is written as an
   * unavailable string.
   */
  public static void fillAttachmentFromIcd(AttachmentBuilder attachment, int serialNo, BaseConnectionData icd) {
    String dbUrl = SqlStringUtils.makeUnknownIfNull(icd.dbUrl.data);
    String dbName = SqlStringUtils.makeEmptyIfNull(icd.dbName.data);
    String dbHost = icd.dbHost.data;
    String dbInstanceName = icd.dbInstanceName.data;
    String dbType = SqlStringUtils.makeUnknownIfNull(icd.dbType);
    String dbUser = SqlStringUtils.makeUnknownIfNull(icd.dbUser.data);
    String poolName = SqlStringUtils.makeUnknownIfNull(icd.poolName.data);
    int poolType = icd.poolType;
    int dbPort = icd.dbPort.data;

    if (dbHost == null) {
      attachment.setUnavailableString(AttachmentConstants.CONNECTION_POOL_DBHOST);
    } else {
      attachment.setHostname(AttachmentConstants.CONNECTION_POOL_DBHOST, dbHost);
    }

    if (dbInstanceName == null) {
      attachment.setUnavailableString(AttachmentConstants.CONNECTION_POOL_INSTANCENAME);
    } else {
      attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_INSTANCENAME, dbInstanceName);
    }

    attachment.setInt(AttachmentConstants.CONNECTION_POOL_AGGREGATION_MECHANISM, AggregationConstants.DB_AGGREGATION_MECHANISM_JDBC);
    // The password is hidden before the URL is stored, and again before it is logged below.
    attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_URL, UrlParsingUtil.hidePassword(dbUrl));
    attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DB, dbName);
    attachment.setInt(AttachmentConstants.CONNECTION_POOL_DBPORTNO, dbPort);
    attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DBTYPE, dbType);
    attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_USERNAME, dbUser);
    // Topology is written as stored; parseOneUrl treats 0 as unset.
    attachment.setInt(AttachmentConstants.CONNECTION_POOL_TOPOLOGY, icd.dbTopology);
    attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_NAME, poolName);
    attachment.setInt(AttachmentConstants.CONNECTION_POOL_TYPE, poolType);

    if (DebugFlags.debugJdbcAttachmentsJava) {
      String prefix = "[attcp]    ";
      Logger.logDebug("jdbc      ", "[attcp] filling CP attachment, ICD, for serialNo " + serialNo);
      Logger.logDebug("jdbc      ", prefix + "sds version " + SEMANTIC_VERSION.getNumericValue());
      Logger.logDebug("jdbc      ", prefix + "db url " + UrlParsingUtil.hidePassword(dbUrl));
      Logger.logDebug("jdbc      ", prefix + "db name " + dbName);
      Logger.logDebug("jdbc      ", prefix + "db host " + dbHost);
      Logger.logDebug("jdbc      ", prefix + "db topology " + icd.dbTopology);
      Logger.logDebug("jdbc      ", prefix + "db port " + dbPort);
      Logger.logDebug("jdbc      ", prefix + "db instance name " + dbInstanceName);
      Logger.logDebug("jdbc      ", prefix + "db type " + dbType);
      Logger.logDebug("jdbc      ", prefix + "db user " + dbUser);
      Logger.logDebug("jdbc      ", prefix + "pool name " + poolName);
      Logger.logDebug("jdbc      ", prefix + "pool type " + poolType);
    }
  }
}
