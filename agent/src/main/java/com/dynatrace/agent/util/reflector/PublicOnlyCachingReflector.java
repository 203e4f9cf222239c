package com.dynatrace.agent.util.reflector;

import com.dynatrace.agent.util.reflector.supplier.ReflectorSupplierInterface;

/**
 * A cached {@linkplain ReflectorInterface} accessing only public members. Lookups of private and package protected
 * members will lead to premature reflection failure.
 */
final class PublicOnlyCachingReflector extends CachingReflector {

    PublicOnlyCachingReflector(ReflectorSupplierInterface reflector) {
        // Uses the PUBLIC maps so its cached misses never mix with the full reflector's entries.
        super(reflector, MemberMapClassValues.PUBLIC_METHOD, MemberMapClassValues.PUBLIC_FIELD, MemberMapClassValues.PUBLIC_CONSTRUCTOR);
    }

    @Override
    public ReflectorInterface publicOnly() {
        // Already restricted, so it returns itself instead of building a second wrapper.
        return this;
    }
}
