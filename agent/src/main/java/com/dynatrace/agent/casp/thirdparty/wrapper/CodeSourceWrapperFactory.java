/*
 * Creates a CodeSourceWrapper after checking the argument; the wrapper's package-private
 * constructor keeps construction inside this package.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

import java.security.CodeSource;

public class CodeSourceWrapperFactory {

    public CodeSourceWrapper from(CodeSource codeSource) {
        ArgUtils.requireNonNull(codeSource, "codeSource");

        return new CodeSourceWrapper(codeSource);
    }
}
