/*
 * Records one SQL database call as a traced node. When the base tracer starts the node,
 * createEntryAttachments writes an SQL attachment holding the statement. It also writes a
 * connection-pool attachment with the database name, the vendor and host details worked out by
 * EndpointParser. When the node ends, createExitAttachments adds the row and round-trip counts
 * that were set through the setters. The SQL attachment is kept in a field between the two
 * callbacks, so entry must run before exit. The tracer never starts a path itself and supplies no
 * uplink.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;

public final class DatabaseRequestTracerImpl
  extends AbstractTaggableTracer
{
  /**
   * Computed lazily and shared by all instances; getMethodHash reads it.
   */
  private static final LazyMethodHash databaseRequestMethodHash = new LazyMethodHash("OneAgent SDK", "Database request");
  private final String dbName;
  private final String vendorName;
  private final ProtobufEnums.CallChannelType channelType;
  private final String channelEndpoint;
  private final String sql;
  /**
   * -1 means "not set", and createExitAttachments skips any counter still at -1. A caller that
   * never calls the setter, or that passes -1 explicitly, leaves the field out of the attachment.
   */
  private int rowsReturned = -1;
  private int roundTripCount = -1;
  /**
   * Created on entry and written again on exit to append the counters, so it is null until
   * createEntryAttachments has run.
   */
  private AttachmentBuilder sqlAttachment;
  
  DatabaseRequestTracerImpl(OneAgentSdkImpl adkImpl, String dbName, String vendorName, ProtobufEnums.CallChannelType channelType, String channelEndpoint, String sql)
  {
    super(adkImpl);
    this.dbName = dbName;
    this.vendorName = vendorName;
    this.channelType = channelType;
    this.channelEndpoint = channelEndpoint;
    this.sql = sql;
  }
  
  protected void createEntryAttachments(TraceTag tag, int serial)
  {
    // Debug output prints a null channel type as "not set" and a null endpoint as "empty".
    if (DebugFlags.debugOneAgentSdkJava)
    {
      Logger.logDebug("sdk-db    ", "SqlDatabaseRequest");
      Logger.logDebugF("sdk-db    ", Logger.Padding.INFO, "sql=%s", new Object[] { this.sql });
      
      Logger.logDebugF("sdk-db    ", Logger.Padding.INFO, "vendor=%s", new Object[] { this.vendorName });
      
      Logger.logDebugF("sdk-db    ", Logger.Padding.INFO, "dbName=%s", new Object[] { this.dbName });
      
      Logger.logDebugF("sdk-db    ", Logger.Padding.INFO, "channelType=%s", new Object[] { this.channelType != null ? this.channelType.name() : "not set" });
      
      Logger.logDebugF("sdk-db    ", Logger.Padding.INFO, "channelEndpoint=%s", new Object[] { this.channelEndpoint != null ? this.channelEndpoint : "empty" });
    }
    this.sqlAttachment = tag.subPath.createNodeAttachment(serial, AttachmentConstants.ATTACHMENT_SQL_ID);
    // The enable/disable pair brackets the writes, and the finally block restores the builder even
    // if a setter throws.
    this.sqlAttachment.enableFastAccess();
    try
    {
      this.sqlAttachment.setInt(AttachmentConstants.SQL_METHOD_TYPE, AggregationConstants.DB_METHOD_TYPE_EXECUTE);
      this.sqlAttachment.setSqlString(AttachmentConstants.SQL_STATEMENT, this.sql, AttachmentConstants.SQL_STATEMENT_LIMIT_DEFAULT, true);
    }
    finally
    {
      this.sqlAttachment.disableFastAccess();
    }
    // The parser only does work for TCP_IP. For every other channel type its hostname is null and
    // its port is -1.
    EndpointParser epp = new EndpointParser(this.channelType, this.channelEndpoint, this.adkImpl, getSensor());
    
    AttachmentBuilder cpAttachment = tag.subPath.createNodeAttachment(serial, AttachmentConstants.ATTACHMENT_CONNECTION_POOL_ID);
    
    cpAttachment.enableFastAccess();
    try
    {
      cpAttachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DB, this.dbName);
      cpAttachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DBTYPE, this.vendorName);
      // Host selection has four cases. TCP_IP with a parsed host writes the host, plus the port if
      // there is one. TCP_IP without a host marks the host unavailable. Any other channel with an
      // endpoint stores the raw endpoint flagged as non-resolvable, e.g. NAMED_PIPE with "pipe1"
      // sets the flag and host "pipe1". No endpoint at all marks the host unavailable.
      if (this.channelType == ProtobufEnums.CallChannelType.TCP_IP)
      {
        if (epp.hasHostname())
        {
          cpAttachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DBHOST, epp.hostname);
          if (epp.hasPort())
          {
            cpAttachment.setInt(AttachmentConstants.CONNECTION_POOL_DBPORTNO, epp.remotePort);
          }
        }
        else
        {
          cpAttachment.setUnavailableString(AttachmentConstants.CONNECTION_POOL_DBHOST);
        }
      }
      else if (this.channelEndpoint != null)
      {
        cpAttachment.setBool(AttachmentConstants.CONNECTION_POOL_DBHOST_NON_RESOLVABLE, true);
        cpAttachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DBHOST, this.channelEndpoint);
      }
      else
      {
        cpAttachment.setUnavailableString(AttachmentConstants.CONNECTION_POOL_DBHOST);
      }
      int topo = mapSdkChannelTypeToDbTopology(this.channelType);
      // -1 means the channel type has no topology code, so the topology field is omitted rather
      // than written as -1.
      if (topo != -1) {
        cpAttachment.setInt(AttachmentConstants.CONNECTION_POOL_TOPOLOGY, topo);
      }
      cpAttachment.setInt(AttachmentConstants.CONNECTION_POOL_AGGREGATION_MECHANISM, AggregationConstants.DB_AGGREGATION_MECHANISM_SDK_SQL);
    }
    finally
    {
      cpAttachment.disableFastAccess();
    }
  }
  
  /**
   * Translates channel types to topology codes: TCP_IP gives 1, IN_PROCESS gives 2, NAMED_PIPE and
   * UNIX_DOMAIN_SOCKET both give 5, and OTHER gives 0. Any other constant falls through to -1.
   */
  private static int mapSdkChannelTypeToDbTopology(ProtobufEnums.CallChannelType channelType)
  {
    switch (channelType)
    {
    case TCP_IP: 
      return 1;
    case IN_PROCESS: 
      return 2;
    case NAMED_PIPE: 
    case UNIX_DOMAIN_SOCKET: 
      return 5;
    case OTHER: 
      return 0;
    }
    return -1;
  }
  
  protected void createExitAttachments(TraceTag tag, int serial)
  {
    // Writes into the attachment built on entry; it adds no new attachment of its own.
    if (this.rowsReturned != -1) {
      this.sqlAttachment.setInt(AttachmentConstants.SQL_NUM_ROWS_RETURNED, this.rowsReturned);
    }
    if (this.roundTripCount != -1) {
      this.sqlAttachment.setInt(AttachmentConstants.SQL_ROUND_TRIPS, this.roundTripCount);
    }
  }
  
  protected Object getUplink()
  {
    return null;
  }
  
  protected boolean notifySubpathAlreadyStarted()
  {
    return true;
  }
  
  protected boolean shouldStartPath()
  {
    // Returning false keeps this tracer from opening a new path, so a database call is only
    // recorded inside one that already exists.
    return false;
  }
  
  protected long getMethodHash()
  {
    return databaseRequestMethodHash.get();
  }
  
  public SdkSensorBase getSensor()
  {
    return DatabaseRequestSensor.get();
  }
  
  /**
   * Stored until exit; only a value other than -1 ends up in the attachment.
   */
  public void setRowsReturned(int rowsReturned)
  {
    this.rowsReturned = rowsReturned;
  }
  
  public void setRoundTripCount(int roundTripCount)
  {
    this.roundTripCount = roundTripCount;
  }
}
