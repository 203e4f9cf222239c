/*
 * Maps the "pt" query parameter of a request to a platform type by exact string match against each
 * constant's value, "0", "1" or "2". A null request, a missing parameters object, an absent
 * parameter or an unmatched value all give null, so callers must handle null.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;

public enum PlatformType {
    MOBILE("0"),
    CUSTOM("1"),
    SESSION_REPLAY("2")
    ;

    private final String paramValue;

    private PlatformType(String paramValue) {
            this.paramValue = paramValue;
    }

    public static PlatformType fromRequest(UemServletRequestWrapperInterface request) {
        if (null == request || null == request.getQueryStringParameters()) {
            return null;
        }

        String parameterValue = request.getQueryStringParameters().getParameter("pt");
        for (PlatformType type : PlatformType.values()) {
            // Calling equals on the constant's value means a null parameter simply matches
            // nothing, instead of throwing.
            if (type.paramValue.equals(parameterValue)) {
                return type;
            }
        }

        return null;
    }
}
