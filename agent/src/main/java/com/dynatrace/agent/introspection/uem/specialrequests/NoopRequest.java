/*
 * A special request that does nothing. Handling returns false and flushing is turned off. The
 * preparation and healthcheck hooks are overridden with empty bodies, so none of the base class
 * behavior for them runs.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;

import java.io.IOException;

public class NoopRequest extends AbstractSpecialRequest {

    protected NoopRequest(UemServletRequestWrapperInterface request, UemState state) {
        super(request, state);
    }

    @Override
    protected boolean handleInternal(UemServletResponseWrapperInterface response) throws IOException {
        // Nothing is written, and false is returned for every request.
        return false;
    }

    @Override
    protected boolean shouldFlush() {
       return false;
    }

    @Override
    protected void prepareSpecialRequest() {
        // do nothing
    }

    @Override
    protected void handleHealthCheck(UemServletResponseWrapperInterface response) {
        // do nothing
    }

}
