package com.dynatrace.agent.introspection.casp.flawfinder.store;

/** Implemented by classes that can have taint info */
public interface TaintInfoAccessor {
    /**
     * obtain the {@link TaintInfo} for the given object.
     *
     * @param object the object to return the TaintInfo for
     * @return the {@link TaintInfo} for the object, null for non-tainted objects.
     */
    TaintInfo getTaintInfo(Object object);
}
