/*
 * Value object for one source-derived span of a sink argument. It links the span to its
 * ProtoSource, holds the span's offsets, and carries three flags: precise, malicious and
 * vulnerable. All fields are final, and equals and hashCode take in all six, so a changed flag
 * makes two otherwise equal ranges differ.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol;

/**
 * A part [start, end) of a sink argument that stems from a source, with the verdict of the managed
 * attack detector for that part.
 */
public class ProtoSinkArgumentRange {

    private final ProtoSource source;
    /**
     * The constructor does not check the offsets. Because end is exclusive, start 2 and end 5
     * covers three characters.
     */
    private final int start;
    private final int end;
    private final boolean precise;
    private final boolean malicious;
    private final boolean vulnerable;

    public ProtoSinkArgumentRange(ProtoSource source, int start, int end, boolean precise, boolean malicious, boolean vulnerable) {
        this.source = source;
        this.start = start;
        this.end = end;
        this.precise = precise;
        this.malicious = malicious;
        this.vulnerable = vulnerable;
    }

    public ProtoSource getSource() {
        return source;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isPrecise() {
        return precise;
    }

    public boolean isMalicious() {
        return malicious;
    }

    public boolean isVulnerable() {
        return vulnerable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProtoSinkArgumentRange that = (ProtoSinkArgumentRange) o;

        // The primitive fields are compared first, so the source comparison runs only when all
        // five of them match.
        if (start != that.start || end != that.end || precise != that.precise
                || malicious != that.malicious || vulnerable != that.vulnerable) {
            return false;
        }
        return source != null ? source.equals(that.source) : that.source == null;
    }

    @Override
    public int hashCode() {
        int result = source != null ? source.hashCode() : 0;
        result = 31 * result + start;
        result = 31 * result + end;
        // Each flag adds 1 or 0. For example, with a null source, start 2, end 5 and only precise
        // true, the hash becomes 2, then 67, then 2078, 64418 and finally 1996958.
        result = 31 * result + (precise ? 1 : 0);
        result = 31 * result + (malicious ? 1 : 0);
        result = 31 * result + (vulnerable ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ProtoSinkArgumentRange [start=" + start + ", end=" + end + ", precise=" + precise + ", malicious=" + malicious
                + ", vulnerable=" + vulnerable + ", source=" + source + "]";
    }
}
