/*
 * Fixed long IDs for statistics counters: JS agent responses by HTTP status (200, 304, 204, 400,
 * 500) and beacon URL requests; the shown values skip 80203 and 80204.
 */
package com.dynatrace.agent.introspection.uem.constants;

public interface RUMStatisticsConstants {

    public static final long UEM_JS_AGENT_REQUESTS_RESPONDED_200 = 80200L;
    public static final long UEM_JS_AGENT_REQUESTS_RESPONDED_304 = 80201L;
    public static final long UEM_BEACON_URL_REQUESTS = 80202L;
    public static final long UEM_JS_AGENT_REQUESTS_RESPONDED_204 = 80205L;
    public static final long UEM_JS_AGENT_REQUESTS_RESPONDED_400 = 80206L;
    public static final long UEM_JS_AGENT_REQUESTS_RESPONDED_500 = 80207L;


}
