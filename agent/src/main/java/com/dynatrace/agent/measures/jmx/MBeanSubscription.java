/*
 * Holds one MBean subscription: a query that selects ObjectNames, an optional list of splitting
 * providers, and the attribute and constant-value subscriptions read from matched MBeans.
 * Construction hands every child subscription a back-reference to this object, so the child lists
 * must be complete when the constructor runs. An empty splitting list is stored as null, and
 * equals, hashCode and toString all work on that normalised value.
 */
package com.dynatrace.agent.measures.jmx;

import java.util.Collections;
import java.util.List;

public final class MBeanSubscription {
    private final ObjectNameQuery objectNameQuery;
    private final List<MBeanSplittingProvider> splittingConfig;
    private final List<MBeanAttributeSubscription> attributeSubscriptions;
    private final List<MBeanConstantValueSubscription> constantValueSubscriptions;


    public MBeanSubscription(final ObjectNameQuery objectNameQuery,
                             List<MBeanSplittingProvider> splittingConfig,
                             List<MBeanAttributeSubscription> attributeSubscriptions) {

        // Callers without constant values get an immutable empty list, which the loop in the main
        // constructor simply skips.
        this(objectNameQuery,  splittingConfig,  attributeSubscriptions, Collections.emptyList());
    }

    public MBeanSubscription(final ObjectNameQuery objectNameQuery,
                             List<MBeanSplittingProvider> splittingConfig,
                             List<MBeanAttributeSubscription> attributeSubscriptions,
                             List<MBeanConstantValueSubscription> constantValueSubscriptions) {
        this.objectNameQuery = objectNameQuery;
        // Null and empty both become null, so getSplittingConfig never returns an empty list;
        // passing an empty ArrayList or passing null yields subscriptions that are otherwise
        // identical and compare equal.
        if((splittingConfig != null) && (!splittingConfig.isEmpty())) {
            this.splittingConfig = splittingConfig;
        } else {
            this.splittingConfig = null;
        }

        // Both child lists are stored as passed and must be non-null, since they are iterated
        // right away and iterating null throws NullPointerException.
        this.attributeSubscriptions = attributeSubscriptions;
        for(MBeanAttributeSubscription attributeSubscription : attributeSubscriptions) {
            attributeSubscription.setSubscription(this);
        }

        this.constantValueSubscriptions = constantValueSubscriptions;
        for (MBeanConstantValueSubscription constantValueSubscription : constantValueSubscriptions) {
            constantValueSubscription.setSubscription(this);
        }
    }

    public ObjectNameQuery getObjectNameQuery() {
        return this.objectNameQuery;
    }

    public List<MBeanSplittingProvider> getSplittingConfig() {
        return this.splittingConfig;
    }

    public List<MBeanAttributeSubscription> getAttributeSubscriptions() {
        return this.attributeSubscriptions;
    }

    public List<MBeanConstantValueSubscription> getConstantValueSubscriptions() {
        return constantValueSubscriptions;
    }

    /**
     * Combines the four fields with the usual multiply-by-31 scheme, treating a null field as 0,
     * so objects equal under equals get the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (attributeSubscriptions == null ? 0 : attributeSubscriptions.hashCode());
        result = prime * result + (constantValueSubscriptions == null ? 0 : constantValueSubscriptions.hashCode());
        result = prime * result + (objectNameQuery == null ? 0 : objectNameQuery.hashCode());
        result = prime * result + (splittingConfig == null ? 0 : splittingConfig.hashCode());
        return result;
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MBeanSubscription other = (MBeanSubscription) obj;
        // Lists are compared with List.equals, so element order matters.
        if (attributeSubscriptions == null) {
            if (other.attributeSubscriptions != null) {
                return false;
            }
        } else if (!attributeSubscriptions.equals(other.attributeSubscriptions)) {
            return false;
        }
        if (constantValueSubscriptions == null) {
            if (other.constantValueSubscriptions != null) {
                return false;
            }
        } else if (!constantValueSubscriptions.equals(other.constantValueSubscriptions)) {
            return false;
        }
        if (objectNameQuery == null) {
            if (other.objectNameQuery != null) {
                return false;
            }
        } else if (!objectNameQuery.equals(other.objectNameQuery)) {
            return false;
        }
        if (splittingConfig == null) {
            if (other.splittingConfig != null) {
                return false;
            }
        } else if (!splittingConfig.equals(other.splittingConfig)) {
            return false;
        }
        return true;
    }

    /**
     * Prints the query and, only when splitting is configured, appends ", splitBy=" and the list;
     * the query is dereferenced unconditionally, so it must be non-null here.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(objectNameQuery.toString());
        if (splittingConfig != null) {
            sb.append(", splitBy=");
            sb.append(splittingConfig);
        }
        return sb.toString();
    }
}
