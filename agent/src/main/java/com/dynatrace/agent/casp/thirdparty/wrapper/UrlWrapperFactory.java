/*
 * Creates a UrlWrapper, checking the URL before the constructor repeats the check.
 */
package com.dynatrace.agent.casp.thirdparty.wrapper;

import com.dynatrace.agent.util.ArgUtils;

import java.net.URL;

public class UrlWrapperFactory {

    public UrlWrapper create(URL url) {
        ArgUtils.requireNonNull(url, "url");
        return new UrlWrapper(url);
    }
}
