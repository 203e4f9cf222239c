/*
 * Wraps a non-null URL; only its string form is exposed, through toString.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

import java.net.URL;

public class UrlWrapper {

    private final URL url;

    public UrlWrapper(URL url) {
        this.url = ArgUtils.requireNonNull(url, "url");
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
