/*
 * Wraps a non-null Class and forwards each query to it unchanged; the package-private constructor
 * lets ClassWrapperFactory build instances.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

import java.security.ProtectionDomain;

public class ClassWrapper {

    private final Class<?> clazz;

    ClassWrapper(Class<?> clazz) {
        this.clazz = ArgUtils.requireNonNull(clazz, "clazz");
    }

    public Package getPackage() {
        // Class.getPackage can return null when no package information is defined for the class.
        return clazz.getPackage();
    }

    public String getName() {
        return clazz.getName();
    }

    public ProtectionDomain getProtectionDomain() {
        return clazz.getProtectionDomain();
    }

    public ClassLoader getClassLoader() {
        // Returns null for classes loaded by the bootstrap loader.
        return clazz.getClassLoader();
    }

    public boolean isPrimitive() {
        return clazz.isPrimitive();
    }

    public boolean isArray() {
        return clazz.isArray();
    }
}
