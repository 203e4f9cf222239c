/*
 * Adapts a BaseStringPattern to the StringValueMatcher interface. matches takes its result
 * straight from the pattern and, when debug is set, logs the value, the pattern and the outcome.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;

class BaseStringPatternWrapper implements StringValueMatcher {

    final BaseStringPattern pattern;

    BaseStringPatternWrapper(BaseStringPattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean matches(final String value, final boolean debug) {
        final boolean ret = pattern.matches(value);

        if (debug) {
            Logger.logDebugF("uem       ", Logger.Padding.INFO, "[BaseStringPatternWrapper] - value '%s' matches pattern '%s' ==> %b", value, pattern, ret);
        }

        return ret;
    }

    @Override
    public String toString() {
        return pattern.toString();
    }
}
