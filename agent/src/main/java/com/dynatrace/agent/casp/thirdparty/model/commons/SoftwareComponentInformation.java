package com.dynatrace.agent.casp.thirdparty.model.commons;

import com.dynatrace.agent.casp.thirdparty.codesource.CodeSource;
import com.dynatrace.agent.util.ArgUtils;

import java.util.Set;

/**
 * Represents a piece of information about a software component,
 * which at the very least always consists of a collection of pieces of evidence.
 * <p>
 * Can also contain a code source which points to where the evidence was found.
 */
public final class SoftwareComponentInformation {
    private final Set<Evidence> evidence;
    private final CodeSource codeSource;

    /**
     * The code source may be null, while the evidence set must not be. The set is kept as given,
     * not copied.
     */
    public SoftwareComponentInformation(CodeSource codeSource, Set<Evidence> evidence) {
        ArgUtils.requireNonNull(evidence, "evidence");

        this.codeSource = codeSource;
        this.evidence = evidence;
    }

    public Set<Evidence> getEvidence() {
        return evidence;
    }

    public CodeSource getCodeSource() {
        return codeSource;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("CodeSource:\n");

        // A null code source is appended as "null". No newline is added, so the code source's own
        // text decides where "Evidence:" starts.
        stringBuilder.append(codeSource);

        stringBuilder.append("Evidence:\n");

        for (Evidence currentEvidence : getEvidence()) {
            stringBuilder.append(" - ");
            stringBuilder.append(currentEvidence);
            stringBuilder.append("\n");
        }

        return stringBuilder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SoftwareComponentInformation that = (SoftwareComponentInformation) o;

        // Equality and hashing depend on the set's contents, so mutating the shared set after
        // storing this object in a hash container breaks lookups.
        if (!evidence.equals(that.evidence)) {
            return false;
        }
        return codeSource != null ? codeSource.equals(that.codeSource) : that.codeSource == null;

    }

    @Override
    public int hashCode() {
        int result = evidence.hashCode();
        result = 31 * result + (codeSource != null ? codeSource.hashCode() : 0);
        return result;
    }
}
