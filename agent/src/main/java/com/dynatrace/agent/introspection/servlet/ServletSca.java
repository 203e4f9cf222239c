/*
 * Immutable holder for one configured attribute rule: the attribute id to report, the request
 * source (parameter, header or session attribute) and the name it reads, and how the value is
 * transformed. The builder in ServletSensorConfig creates one of these for each accepted rule.
 * ServletScaLookup files it by source type and name, and ServletState reads the getters when it
 * turns captured request data into values.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.introspection.shared.webrequest.WebRequestAttributeSourceType;

final class ServletSca {
	
    private final String attributeId;
    private final WebRequestAttributeSourceType sourceType;
    private final String sourceName;
    /**
     * Integer code from ScavTransformation.intTransformationTypeFromString. ServletState passes
     * it, together with the two strings, to ScavTransformation.extract, and it does so only for
     * session attributes.
     */
    private final int transformationType;
    private final String transformationString1;
    private final String transformationString2;

    public ServletSca(String attributeId, WebRequestAttributeSourceType sourceType, String sourceName, int transformationType, String transformationString1, String transformationString2) {
        this.attributeId = attributeId;
        this.sourceType = sourceType;
        this.sourceName = sourceName;
        this.transformationType = transformationType;
        this.transformationString1 = transformationString1;
        this.transformationString2 = transformationString2;
    }

    public String getAttributeId() {
        return attributeId;
    }

    public WebRequestAttributeSourceType getSourceType() {
        return sourceType;
    }

    public String getSourceName() {
        return sourceName;
    }

	public int getTransformationType() {
		return transformationType;
	}

	public String getTransformationString1() {
		return transformationString1;
	}

	public String getTransformationString2() {
		return transformationString2;
	}

}
