/*
 * Value holder for one sink argument: its name, its tainted text and the source-derived ranges
 * within that text. All fields are final, and equals and hashCode both cover all three of them, so
 * two arguments built from equal values compare equal and hash alike.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol;

import java.util.Collections;
import java.util.List;

/**
 * One named argument of a sink call (e.g. "cmd" or "name") with the ranges of it that stem from
 * sources.
 */
public class ProtoSinkArgument {

    private final String name;
    private final String taintedString;
    private final List<ProtoSinkArgumentRange> ranges;

    public ProtoSinkArgument(String name, String taintedString, List<ProtoSinkArgumentRange> ranges) {
        this.name = name;
        this.taintedString = taintedString;
        // A null list is replaced by the shared empty list, so ranges is never null and equals,
        // hashCode and toString use it without a check. A non-null list is kept by reference, so
        // later changes to it show through here.
        this.ranges = ranges != null ? ranges : Collections.<ProtoSinkArgumentRange>emptyList();
    }

    public String getName() {
        return name;
    }

    public String getTaintedString() {
        return taintedString;
    }

    public List<ProtoSinkArgumentRange> getRanges() {
        return ranges;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProtoSinkArgument that = (ProtoSinkArgument) o;

        // Null-safe comparison: two null names count as equal, while a null name and a non-null
        // name do not.
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (taintedString != null ? !taintedString.equals(that.taintedString) : that.taintedString != null) {
            return false;
        }
        return ranges.equals(that.ranges);
    }

    @Override
    public int hashCode() {
        // A null string contributes 0, and each later field is added after multiplying by 31.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (taintedString != null ? taintedString.hashCode() : 0);
        result = 31 * result + ranges.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ProtoSinkArgument [name=" + name + ", taintedString=" + taintedString + ", ranges=" + ranges + "]";
    }
}
