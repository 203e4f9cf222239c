/*
 * Creates a ProtectionDomainWrapper after checking the argument; the wrapper's constructor is
 * package-private, so code outside this package obtains wrappers here.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

import java.security.ProtectionDomain;

public class ProtectionDomainWrapperFactory {

    public ProtectionDomainWrapper from(ProtectionDomain protectionDomain) {
        ArgUtils.requireNonNull(protectionDomain, "protectionDomain");

        return new ProtectionDomainWrapper(protectionDomain);
    }
}
