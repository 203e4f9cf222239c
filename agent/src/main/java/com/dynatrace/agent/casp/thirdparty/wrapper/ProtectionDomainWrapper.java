/*
 * Wraps a non-null ProtectionDomain and exposes only its code source.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

import java.security.CodeSource;
import java.security.ProtectionDomain;

public class ProtectionDomainWrapper {

    private final ProtectionDomain protectionDomain;

    ProtectionDomainWrapper(ProtectionDomain protectionDomain) {
        this.protectionDomain = ArgUtils.requireNonNull(protectionDomain, "protectionDomain");
    }

    public CodeSource getCodeSource() {
        // A protection domain may have no code source, in which case this returns null.
        return protectionDomain.getCodeSource();
    }

}
