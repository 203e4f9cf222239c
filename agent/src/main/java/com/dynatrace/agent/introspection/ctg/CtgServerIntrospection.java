package com.dynatrace.agent.introspection.ctg;

import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.Version;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Reads an optional correlation tag at the head of a CTG request stream and turns it into a path
 * start or custom links on the current trace tag.
 */
public final class CtgServerIntrospection
{
    private static final int APPMON_TRACETAG_SIZE = 30;
    private static final String LOGGING_PREFIX = "ctg       ";
    private static final int READ_CHUNK_SIZE = 8192;

    public CtgServerIntrospection()
    {
    }

    /** method to read tag from stream
     *
     * @param in
     *            input stream
     * @return the link as *byte[]*, or null if the stream carries no tag
     * @throws IOException
     */
    public Object readTagFromStream(DataInputStream in) throws IOException
    {
        // The mark must come before readInt so reset can put back the four magic bytes when no tag
        // is present; the limit of 4 covers exactly those bytes.
        in.mark(4);
        final int magic = in.readInt();
        try
        {
            // Only these two magic values are consumed; any other leading int is rolled back and
            // handed on untouched.
            if (magic == 1146703425)
            { // Dynatrace AppMon Link
                return readAppmonAgentLink(in);
            }
            else if (magic == 1330529612)
            { // OneAgent Magic in Datastream
                return readOneAgentLink(in);
            }
            else
            {
                if (DebugFlags.debugCTGIntrospectionJava)
                {
                    Logger.logDebug(LOGGING_PREFIX, "readTagFromStream: got request, no tag magic");
                }
                // Reset is reached only in this branch, so once a magic matched, a failed read
                // leaves the stream past the bytes already consumed.
                in.reset(); // roll back if no tag is included, so the
                            // rest of the stream can be consumed
            }

        }
        catch (Exception e)
        {
            // In case something goes wrong we don't want to break
            // functionality, therefore we log the problem and carry
            // on
            Logger.logException(Logger.LogLevel.WARNING, LOGGING_PREFIX, "readTagFromStream", e);
        }

        // Null is returned both for "no tag" and for a tag that failed to read, so callers cannot
        // tell the two apart.
        return null;
    }

    private Object readOneAgentLink(DataInputStream in) throws IOException
    {
        // The length comes from the stream; a negative value is rejected here because readBytes
        // would otherwise return an empty array and hide the bad input.
        final int length = in.readInt();
        if (length < 0)
        {
            throw new IOException("invalid link length: " + length);
        }
        final byte[] link = readBytes(in, length);
        if (DebugFlags.debugCTGIntrospectionJava)
        {
            Logger.logDebug(LOGGING_PREFIX,"readTagFromStream: readOneAgentLink: " + StringUtils.getCustomTagHexString(link) );
        }
        return link;
    }

    /**
     * Reads exactly length bytes, growing the result as data arrives instead of allocating length
     * up front, so a huge declared length cannot force one big allocation before any bytes exist.
     * A length of 0 yields an empty array.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException
    {
        // For example, length 20000 uses an 8192-byte buffer and three reads at least; length 10
        // uses a 10-byte buffer.
        final int chunk = Math.min(length, READ_CHUNK_SIZE);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        final byte[] buffer = new byte[chunk];
        int remaining = length;
        while (remaining > 0)
        {
            // read may return fewer bytes than asked, so the loop keeps going until remaining
            // reaches zero.
            final int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
            // A stream that ends early throws instead of returning a short link.
            if (n < 0)
            {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /** Read AppMon Link (Trace Tags)
     *
     * @param in
     *            input stream
     * @return raw byte array of the trace tag (30 bytes)
     * @throws IOException
     */
    private Object readAppmonAgentLink(DataInputStream in) throws IOException
    {
        // An AppMon tag is always a fixed 30 bytes with no length prefix; readFully throws
        // EOFException if fewer are available.
        final byte[] link = new byte[APPMON_TRACETAG_SIZE];
        in.readFully(link);
        if (DebugFlags.debugCTGIntrospectionJava)
        {
            Logger.logDebug(LOGGING_PREFIX,"readTagFromStream: readAppMonLink: " + StringUtils.getCustomTagHexString(link) );
            Logger.logDebug(LOGGING_PREFIX, "consumed AppMon link, but am in OneAgent mode");
        }
        return link;
    }

    /** Append Java ServerVm string with dynatrace suffix
     *
     * @param strServerJVM
     *            original JvmIdentifier
     * @return the identifier with the agent version appended
     */
    public String appendInstrumentedFlag(String strServerJVM)
    {
        // A null input yields the text "null" followed by the suffix; the wrapper returns before
        // this call in that case.
        final String result = strServerJVM + " dynatrace-oneagent: " + Version.getVersion();
        if (DebugFlags.debugCTGIntrospectionJava)
        {
            Logger.logDebug(LOGGING_PREFIX,"appendInstrumentedFlag: " + result);
        }
        return result;
    }

    /** start new path (maybe use a custom link as uplink) */
    public IntrospectionResult startPath(TraceTag tag, int serialNo, Object customTagO, Object gatewayRequest)
    {
        // return off, if request is uninteresting
        if (!CtgUtil.isInterestingRequest(gatewayRequest))
        {
            // OFF here tells the caller not to trace this request at all.
            return IntrospectionResult.OFF;
        }

        // Without a tag, an existing path is continued; OFF is returned only when no sub path
        // could be started.
        if (customTagO == null)
        {
            // start a new path, but don't force a root path if there is
            // already one there
            if (!tag.ensureSubPathIsStarted(CtgSensor.get(), serialNo))
            {
                return IntrospectionResult.OFF;
            }
        }
        else if (customTagO instanceof byte[])
        {
            final byte[] link = (byte[]) customTagO;

            if (DebugFlags.debugCTGIntrospectionJava)
            {
                Logger.logDebug(LOGGING_PREFIX, Logger.Padding.SUCCESS, "startPath with link: " + StringUtils.getCustomTagHexString(link));
            }

            // Both AppMon and OneAgent links arrive here as byte[], so either is used as the
            // uplink.
            tag.startSubPathWithUplink(CtgSensor.get(), serialNo, link);
        }
        else // invalid customTagO
        {
            if (DebugFlags.debugCTGIntrospectionJava)
            {
                Logger.logDebug(LOGGING_PREFIX, "Invalid customTag: " + customTagO.getClass());
            }
        }

        // An unrecognised tag type still yields ON, but no path is started for it.
        return IntrospectionResult.ON;
    }

    /** Insert EXCI Link */
    public void insertEXCILink(TraceTag tag, String applIdIn, String applIdQualifier, String jobNameIn, long uowId) throws UnsupportedEncodingException
    {
        final String applId = CtgUtil.getApplId(applIdIn, StringUtils.trimSafe(jobNameIn));

        if (DebugFlags.debugCTGIntrospectionJava)
        {
            Logger.logDebugF(LOGGING_PREFIX, Logger.Padding.INFO, "insertEXCILink effective applId: %s applId: %s applIdQualifier: " + "%s" + " jobName: %s uowId: %d", applId, applIdIn, applIdQualifier, jobNameIn, uowId);
        }

        final byte[] link = CtgUtil.calcExciLink(applId, applIdQualifier, uowId);
        // A null link means no correlation data could be derived, so nothing is inserted.
        if (link == null)
        {
            if (DebugFlags.debugCTGIntrospectionJava)
            {
                Logger.logDebug(LOGGING_PREFIX, Logger.Padding.ABORT, "insertEXCILink: link is null");
            }
            return;
        }
        else
        {
            if (DebugFlags.debugCTGIntrospectionJava)
            {
                Logger.logDebug(LOGGING_PREFIX, Logger.Padding.SUCCESS, "insertEXCILink: " + StringUtils.getCustomTagHexString(link));
            }
            // link type is generic, because we don't know if we are
            // EXCI link or trans group id link
            tag.insertSyncCustomLink(CtgSensor.get().getSensorId(), link, CorrelationInterface.CustomLinkType.GENERIC);
        }
    }

    /** Insert Transgroup Id Link */
    public void insertTransGroupIdLink(TraceTag tag, byte[] link)
    {
        // link type is generic, because we don't know if we are EXCI link or
        // trans group id link
        tag.insertSyncCustomLink(CtgSensor.get().getSensorId(), link, CorrelationInterface.CustomLinkType.GENERIC);
    }
}
