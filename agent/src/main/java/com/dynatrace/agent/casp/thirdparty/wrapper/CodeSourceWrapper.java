/*
 * Wraps a non-null CodeSource and forwards location lookups to it.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

import java.net.URL;
import java.security.CodeSource;

public class CodeSourceWrapper {

    private final CodeSource codeSource;

    CodeSourceWrapper(CodeSource codeSource) {
        this.codeSource = ArgUtils.requireNonNull(codeSource, "codeSource");
    }

    public URL getLocation() {
        // The location may be null when the code source records none.
        return codeSource.getLocation();
    }
}
