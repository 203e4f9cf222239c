/*
 * Base for one browser-restriction rule evaluated against a request: subclasses supply the test in
 * matchesInternal, and matches wraps it with debug logging. matcherApplies tells the caller
 * whether a true or a false result counts as passing.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;

public abstract class BrowserMatcherV3 {
    abstract boolean matchesInternal(UemServletRequestWrapperInterface request);

    final boolean matches(UemServletRequestWrapperInterface request, boolean isDebug) {
        boolean ret;
        if (isDebug) {
            Logger.logDebugF("uem       ", Logger.Padding.INFO, "    checking rule '%s' - %s",
                    Reflection.getObjectId(this), toString());
        }

        ret = matchesInternal(request);

        if (isDebug) {
            Logger.logDebugF("uem       ", Logger.Padding.INFO,
                    "    rule '%s' match: %b", Reflection.getObjectId(this), ret);
        }

        return ret;
    }

    abstract boolean matcherApplies();
}
