/*
 * Builds a ClassWrapper after checking the class argument, a check the constructor repeats.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

public class ClassWrapperFactory {

    public ClassWrapper create(Class<?> clazz) {
        ArgUtils.requireNonNull(clazz, "clazz");

        return new ClassWrapper(clazz);
    }
}
