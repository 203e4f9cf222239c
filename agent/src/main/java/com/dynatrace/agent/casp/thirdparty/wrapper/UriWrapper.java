/*
 * Wraps a non-null URI for conversion to a URL and for its string form.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class UriWrapper {

    private final URI uri;

    public UriWrapper(URI uri) {
        this.uri = ArgUtils.requireNonNull(uri, "uri");
    }

    public URL toURL() throws MalformedURLException {
        // URI.toURL throws IllegalArgumentException for a relative URI and MalformedURLException
        // when no protocol handler fits.
        return uri.toURL();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
