/*
 * Holds one sink call's description: its type, its arguments, its stack trace and its optional SQL
 * properties. A null argument list becomes an empty list, so equals and hashCode can use the list
 * without null checks. The other three fields may be null and are compared null-safely. The list
 * is stored as given rather than copied, so later changes by the caller show through. Two sinks
 * are equal only when they are of exactly the same class and all four fields match.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol;

import com.dynatrace.agent.util.StackTrace;

import java.util.Collections;
import java.util.List;

/**
 * The description of a sink call that FlawFinderNative hands to the host: the sink type, its
 * arguments with their tainted ranges, the stack trace of the call and, for SQL sinks, the
 * database properties.
 */
public class ProtoSink {

    private final ProtobufEnums.SINK_TYPE type;
    private final List<ProtoSinkArgument> arguments;
    private final StackTrace stackTrace;
    private final ProtoSqlSinkProperties sqlSinkProperties;

    public ProtoSink(ProtobufEnums.SINK_TYPE type, List<ProtoSinkArgument> arguments, StackTrace stackTrace,
                     ProtoSqlSinkProperties sqlSinkProperties) {
        this.type = type;
        // This keeps arguments non-null, which equals and hashCode rely on.
        this.arguments = arguments != null ? arguments : Collections.<ProtoSinkArgument>emptyList();
        this.stackTrace = stackTrace;
        this.sqlSinkProperties = sqlSinkProperties;
    }

    public ProtobufEnums.SINK_TYPE getType() {
        return type;
    }

    public List<ProtoSinkArgument> getArguments() {
        return arguments;
    }

    public StackTrace getStackTrace() {
        return stackTrace;
    }

    /**
     * @return the SQL properties, or null for sinks other than SQL
     */
    public ProtoSqlSinkProperties getSqlSinkProperties() {
        return sqlSinkProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance is never equal
        // to a plain ProtoSink.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProtoSink that = (ProtoSink) o;

        // Enum constants are single instances, so != is enough to compare types.
        if (type != that.type || !arguments.equals(that.arguments)) {
            return false;
        }
        if (stackTrace != null ? !stackTrace.equals(that.stackTrace) : that.stackTrace != null) {
            return false;
        }
        return sqlSinkProperties != null ? sqlSinkProperties.equals(that.sqlSinkProperties) : that.sqlSinkProperties == null;
    }

    @Override
    public int hashCode() {
        // Fields are folded with the multiplier 31. For example, a sink with a null type, no
        // arguments and no other fields gives 0, then 31*0+1 = 1 (an empty list hashes to 1), then
        // 31*1+0 = 31, then 31*31+0 = 961.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + arguments.hashCode();
        result = 31 * result + (stackTrace != null ? stackTrace.hashCode() : 0);
        result = 31 * result + (sqlSinkProperties != null ? sqlSinkProperties.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ProtoSink [type=" + type + ", arguments=" + arguments + ", stackTrace=" + stackTrace
                + ", sqlSinkProperties=" + sqlSinkProperties + "]";
    }
}
