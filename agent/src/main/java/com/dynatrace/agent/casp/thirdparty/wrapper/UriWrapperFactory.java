/*
 * Creates a UriWrapper, checking the URI first even though the public constructor checks it too.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

import java.net.URI;

public class UriWrapperFactory {

    public UriWrapper create(URI uri) {
        ArgUtils.requireNonNull(uri, "uri");
        return new UriWrapper(uri);
    }
}
