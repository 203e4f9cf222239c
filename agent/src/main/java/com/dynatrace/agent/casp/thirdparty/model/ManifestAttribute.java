/*
 * Immutable pairing of an evidence Source with a manifest field name; both are required and
 * checked by ArgUtils when constructed, so neither getter returns null.
 */
package com.dynatrace.agent.casp.thirdparty.model;

import com.dynatrace.agent.casp.thirdparty.model.commons.Source;
import com.dynatrace.agent.util.ArgUtils;

public class ManifestAttribute {
    private final Source source;
    private final String fieldName;

    public ManifestAttribute(Source source, String fieldName) {
        this.source = ArgUtils.requireNonNull(source, "source");
        this.fieldName = ArgUtils.requireNonNull(fieldName, "fieldName");
    }

    public Source getSource() {
        return source;
    }

    public String getFieldName() {
        return fieldName;
    }
}
