/*
 * Holds static per-class member caches that every CachingReflector built through its public
 * constructors shares; each MemberMapClassValue gives a class its own CopyOnWriteHashMap from
 * member key to member or null marker.
 */
package com.dynatrace.agent.util.reflector;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.collections.CopyOnWriteHashMap;

import java.util.Map;

/**
 * Provides {@linkplain ClassValue} instances for reflective classes.
 */
@GraalNativeInitializeAtBuildTime
/* package */final class MemberMapClassValues {

    final static MemberMapClassValue METHOD = new MemberMapClassValue();
    /**
     * Public-only reflectors use separate caches, so a null cached for a private member by a
     * public-only lookup cannot hide that member from a full lookup.
     */
    final static MemberMapClassValue PUBLIC_METHOD = new MemberMapClassValue();
    final static MemberMapClassValue FIELD = new MemberMapClassValue();
    final static MemberMapClassValue PUBLIC_FIELD = new MemberMapClassValue();
    final static MemberMapClassValue CONSTRUCTOR = new MemberMapClassValue();
    final static MemberMapClassValue PUBLIC_CONSTRUCTOR = new MemberMapClassValue();

    static class MemberMapClassValue extends ClassValue<Map<CachingReflector.MemberKey, Object>> {

        @Override
        protected Map<CachingReflector.MemberKey, Object> initialize(Class<?> cls) {
            return new CopyOnWriteHashMap<CachingReflector.MemberKey, Object>();
        }
    }
}
