/*
 * Identifies one statistic by method id and context; Object[] contexts are hashed and compared
 * element by element, so two separately built arrays with equal elements map to the same entry.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.statistics;

import java.util.Arrays;

class Key {

    private final long methodId;
    private final Object context;
    private String stringContext;
    private int hash;

    Key(long methodId, Object context) {
        this.methodId = methodId;
        this.context = context;
    }

    String getContext() {
        if (stringContext == null) {
            // Array elements are concatenated without separators, e.g. {"introspection(", "x",
            // ")"} gives "introspection(x)"; the result is cached.
            if (context.getClass() == Object[].class) {
                StringBuilder sb = new StringBuilder();
                for (Object o : (Object[]) context) {
                    sb.append(o);
                }
                stringContext = sb.toString();
            } else {
                stringContext = context.toString();
            }
        }
        return stringContext;
    }

    long getMethodId() {
        return methodId;
    }

    @Override
    public int hashCode() {
        // 0 marks the hash as not yet computed, so a key whose hash really is 0 recomputes it on
        // each call.
        if (hash == 0) {
            int h = Long.valueOf(methodId).hashCode() * 31;
            if (context.getClass() == Object[].class) {
                h += Arrays.hashCode((Object[]) context);
            } else {
                h += context.hashCode();
            }
            hash = h;
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Key)) {
            return false;
        }
        Key other = (Key) obj;
        if (methodId != other.methodId) {
            return false;
        }
        // Contexts of different classes never match, and only exactly Object[] gets element-wise
        // comparison; other types use their own equals.
        if (!context.getClass().equals(other.context.getClass())) {
            return false;
        }
        if (context.getClass() == Object[].class) {
            return Arrays.equals((Object[]) context, (Object[]) other.context);
        } else {
            return context.equals(other.context);
        }
    }
}
