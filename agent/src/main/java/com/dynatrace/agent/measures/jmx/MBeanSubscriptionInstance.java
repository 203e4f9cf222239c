package com.dynatrace.agent.measures.jmx;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.core.Dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the {@link MBeanReference}s for a specific {@link MBeanSubscription}.
 */
public final class MBeanSubscriptionInstance {
    /** The {@link MBeanSubscription} that references are stored here. */
    private final MBeanSubscription subscription;
    /** the {@link Dimension} used to identify the attribute values. */
    private final Dimension[] dimensions;
    /** Set of currently known {@link MBeanReference}s to this subscription. */
    private final Set<MBeanReference> matchingBeans;
    /** Flag if we've already logged a warning for clients that exceed the MBeans limit configured in {@code AgentOptions.optionMaxBeansPerSubscriptionJava}. */
    private boolean hasLoggedBeanLimitExceededWarning;

    /** all {@link MBeanAttributeSubscriptionInstance}s that belong to this {@link MBeanSubscriptionInstance}. */
    private final List<MBeanAttributeSubscriptionInstance> attributes;

    /** all {@link MBeanConstantValueSubscriptionInstance}s that belong to this {@link MBeanSubscriptionInstance}. */
    private final List<MBeanConstantValueSubscriptionInstance> constantValues;


    /**
     * Create a new instance that manages a set of {@link MBeanReference}.
     * 
     * @param subscription
     *            {@link MBeanSubscription} that references are stored here.
     * @param dimensions
     *            the {@link Dimension} used to identify the attribute values within this {@link MBeanSubscriptionInstance}.
     * @param attributeSubscriptions
     *            the {@link List} of {@link MBeanAttributeSubscription}s that belong to this {@link MBeanSubscriptionInstance}.
     * @param constantValueSubscriptions
     *            the {@link List} of {@link MBeanConstantValueSubscription}s that belong to this {@link MBeanSubscriptionInstance}.
     */
    public MBeanSubscriptionInstance(MBeanSubscription subscription, Dimension[] dimensions, List<MBeanAttributeSubscription> attributeSubscriptions,
        List<MBeanConstantValueSubscription> constantValueSubscriptions) {
        // Each instance keeps its own bean set and attribute instances, but all instances of one
        // subscription share the same MBeanSubscription object.
        this.subscription = subscription;
        this.dimensions = dimensions;
        matchingBeans = new HashSet<MBeanReference>();
        // An empty attribute list gets the shared immutable empty list, so nothing may add to the
        // attributes list after construction.
        if (attributeSubscriptions.isEmpty()) {
            attributes = Collections.emptyList();
        } else {
            attributes = new ArrayList<MBeanAttributeSubscriptionInstance>(attributeSubscriptions.size());
            for (MBeanAttributeSubscription asub : attributeSubscriptions) {
                // Every attribute instance holds a back reference to this instance, so one
                // subscription instance owns its attribute instances.
                attributes.add(new MBeanAttributeSubscriptionInstance(this, asub, asub.getMeType()));
            }
        }
        // As with attributes, an empty input gets an immutable empty list instead of a new
        // ArrayList.
        if (constantValueSubscriptions.isEmpty()) {
            constantValues = Collections.emptyList();
        } else {
            constantValues = new ArrayList<MBeanConstantValueSubscriptionInstance>();
            for (MBeanConstantValueSubscription csub : constantValueSubscriptions) {
                constantValues.add(new MBeanConstantValueSubscriptionInstance(this, csub));
            }
        }
    }

    /** @return the query of the subscription. */
    public ObjectNameQuery getQuery() {
        return subscription.getObjectNameQuery();
    }

    /** @return the {@link Dimension}s of {@link #matchingBeans}. */
    public Dimension[] getDimensions() {
        return dimensions;
    }

    /**
     * Add a bean to this subscription unless the bean limit has been reached.
     * 
     * @param newMBean
     *            The new {@link MBeanReference}.
     */
    public void addMBean(MBeanReference newMBean) {
 // The limit is checked before adding, so a set already at the limit rejects even a bean it
 // already holds; with a limit of 3, a fourth distinct bean is dropped.
 if (matchingBeans.size() < AgentOptions.optionMaxBeansPerSubscriptionJava) {
            matchingBeans.add(newMBean);
        } else if (!hasLoggedBeanLimitExceededWarning) {
            Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Exceeded MBean limit (max " + AgentOptions.optionMaxBeansPerSubscriptionJava + " beans) for subscription " + subscription);
            hasLoggedBeanLimitExceededWarning = true;
 }
    }

    /**
     * Remove bean from MBeans list.
     * 
     * @param mBean
     *            {@link MBeanReference}
     */
    public void removeMBean(MBeanReference mBean) {
        matchingBeans.remove(mBean);
    }

    /**
     * @return true if this instance managed no {@link MBeanReference}s.
     */
    public boolean isEmpty() {
        return matchingBeans.isEmpty();
    }

    /** @return the {@link Set} of {@link MBeanReference}s associated with attribute subscriptions of this {@link MBeanSubscriptionInstance}. */
    public Set<MBeanReference> getMBeans() {
        // This returns the live set and not a copy; the manager removes beans through its iterator
        // during cleanup and measurement.
        return matchingBeans;
    }

    /**
     * @return the {@link MBeanAttributeSubscriptionInstance}s that belong to this {@link MBeanSubscriptionInstance}.
     */
    public List<MBeanAttributeSubscriptionInstance> getAttributes() {
        return attributes;
    }

    /**
     * @return the {@link MBeanConstantValueSubscriptionInstance}s that belong to this {@link MBeanSubscriptionInstance}.
     */
    public List<MBeanConstantValueSubscriptionInstance> getConstantValues() {
        return constantValues;
    }

    /**
     * Check whether a {@link List} of {@link Dimension}s matches with the {@link #dimensions} array.
     * 
     * @param otherDimensions
     *            the {@link Dimension}s to match
     * @return true if both contain the same {@link Dimension}s
     */
    public boolean matches(List<Dimension> otherDimensions) {
        // A null dimensions array never matches, not even an empty list, so a splitting
        // subscription never reuses an instance that was created without dimensions.
        if (dimensions == null) {
            return false;
        }
        // The sizes must be equal before the containment check; without this, a longer list
        // holding all of these dimensions would also match.
        if (dimensions.length != otherDimensions.size()) {
            return false;
        }

        // Order does not count here: [a, b] matches [b, a]. With duplicates, [a, a] also matches
        // [a, b], because only containment is checked.
        for (Dimension dim : dimensions) {
            boolean matches = false;
            for (final Dimension otherdim : otherDimensions) {
                if (dim.equals(otherdim)) {
                    matches = true;
                    break;
                }
            }
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MBeanSubscriptionInstance[");
        sb.append(matchingBeans.size());
        sb.append(" beans");
        if (dimensions != null) {
            sb.append(", dimensions=");
            sb.append(Arrays.toString(dimensions));
        }
        sb.append("]");
        return sb.toString();
    }
}
