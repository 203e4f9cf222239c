/*
 * Keeps the Server-Timing and Timing-Allow-Origin response headers consistent when both the agent
 * and the application write them. handlePathBlockingDetermined writes the agent's own headers
 * first and marks them as agent-written. Later add and set calls from the application record who
 * wrote each header last, and rewrite each value so it carries the agent metric built by
 * config.responseHeaderBuilder(). Application Server-Timing values that lack the metric are
 * remembered, so that when the application later writes Timing-Allow-Origin, setServerTimings can
 * rebuild every Server-Timing header with the TAO flag worked out again. With a null config,
 * values are written unchanged.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ServerTimingFeatureConfig;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class ServerTimingResponseHeaderHandler {
  /**
   * Records who last wrote a header: AGENT means the agent may replace the header with setHeader,
   * APP means the application's value must be kept and only appended to.
   */
  private static enum Caller {
    // set by the agent
    AGENT,

    // set by the application / by another agent / by a servlet container
    APP
  }

  private final ServerTimingFeatureConfig config;
  private final boolean logDebug;
  /**
   * Passed into every header build; it stays false until handlePathBlockingDetermined runs.
   */
  private boolean pathBlocked = false;
  /**
   * Null until someone writes the header, and null is treated as neither AGENT nor APP, so a first
   * application add appends rather than replaces.
   */
  private Caller serverTimingCaller = null;
  /**
   * Null counts as not APP in modifyServerTimingResponseHeader, so the TAO part is still added
   * while no one has written this header.
   */
  private Caller timingAllowOriginCaller = null;
  /**
   * Application Server-Timing values without the agent metric, in write order; addServerTiming
   * appends one, setServerTiming replaces the whole list with one.
   */
  private List<String> serverTimings = new ArrayList<String>();

  public ServerTimingResponseHeaderHandler(ServerTimingFeatureConfig config, boolean logDebug) {
    this.config = config;
    this.logDebug = logDebug;
  }

  // only do something here if there is a server timing configuration
  public void handlePathBlockingDetermined(boolean pathBlocked, HttpServletResponse response) {
    // Stored before the null-config check, so later header rebuilds see the blocking state even if
    // this call writes nothing.
    this.pathBlocked = pathBlocked;

    if (config != null) {

      // set the Timing-Allow-Origin header if the config enables it
      if (config.shouldSetTimingAllowOriginHeader()) {
        response.setHeader("Timing-Allow-Origin", config.timingAllowOriginValue);
        // Marking the header as agent-written lets a later addTimingAllowOrigin replace it instead
        // of adding a second value.
        timingAllowOriginCaller = Caller.AGENT;
        if (logDebug) {
          Logger.logDebugF("uem       ", Logger.Padding.INFO,
              "ServerTimingResponseHeaderHandler.handlePathBlockingDetermined(blocked: %b)"
                  + " - setHeader(Timing-Allow-Origin, %s)",
              new Object[]{pathBlocked, config.timingAllowOriginValue});
        }
      }

      // now set the serverTiming header (add Timing-Allow-Origin value to this if necessary)
      String val = config
          .responseHeaderBuilder()
          .pathBlocked(pathBlocked)
          .withTAO(timingAllowOriginCaller == Caller.AGENT)
          .build();
      // withTAO is true only when the agent itself set Timing-Allow-Origin, and setHeader drops
      // any Server-Timing value already on the response.
      response.setHeader("Server-Timing", val);
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.INFO,
            "ServerTimingResponseHeaderHandler.handlePathBlockingDetermined(blocked: %b)"
                + " - setHeader(Server-Timing, %s)",
            new Object[]{pathBlocked, val});
      }

      // Lets the application's first addServerTiming replace this agent-only header instead of
      // appending next to it.
      serverTimingCaller = Caller.AGENT;
    }
  }

  public void addServerTiming(String headerValue, HttpServletResponse response) {
    if (logDebug) {
      Logger.logDebugF(
          "uem       ",
          Logger.Padding.INFO,
          "ServerTimingResponseHeaderHandler.addServerTiming(%s)", new Object[]{headerValue});
    }

    // The value is remembered before it is written, so a later Timing-Allow-Origin change can
    // rebuild it; values already containing dtSInfo are not remembered.
    addServerTiming(headerValue);

    if (config != null) {
      // replace the header if the agent set it itself, otherwise append to the existing ones
      String modifiedHeaderValue = modifyServerTimingResponseHeader(headerValue);
      // Example: the agent wrote its header, then the application adds "db;dur=5"; the header
      // becomes "db;dur=5, <agent metric>" via setHeader, so the metric appears once, and a second
      // add appends because the caller is then APP.
      if (serverTimingCaller == Caller.AGENT) {
        response.setHeader("Server-Timing", modifiedHeaderValue);
        if (logDebug) {
          Logger.logDebugF("uem       ", Logger.Padding.INFO,
              "ServerTimingResponseHeaderHandler.addServerTiming"
                  + " - setHeader(Server-Timing, %s)", new Object[]{modifiedHeaderValue});
        }
      } else {
        response.addHeader("Server-Timing", modifiedHeaderValue);
        if (logDebug) {
          Logger.logDebugF("uem       ", Logger.Padding.INFO,
              "ServerTimingResponseHeaderHandler.addServerTiming"
                  + " - addHeader(Server-Timing, %s)", new Object[]{modifiedHeaderValue});
        }
      }
    } else {
      response.addHeader("Server-Timing", headerValue);
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.INFO,
            "ServerTimingResponseHeaderHandler.addServerTiming"
                + " - addHeader(Server-Timing, %s)", new Object[]{headerValue});
      }
    }

    // From here on, further application adds append instead of replacing.
    serverTimingCaller = Caller.APP;
  }

  public void setServerTiming(String headerValue, HttpServletResponse response) {
    if (logDebug) {
      Logger.logDebugF("uem       ", Logger.Padding.INFO,
          "ServerTimingResponseHeaderHandler.setServerTiming(%s)", new Object[]{headerValue});
    }

    // Replaces the remembered list with just this value, mirroring setHeader, which drops earlier
    // values.
    setServerTiming(headerValue);

    if (config != null) {
      String modifiedHeaderValue = modifyServerTimingResponseHeader(headerValue);
      response.setHeader("Server-Timing", modifiedHeaderValue);
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.INFO,
            "ServerTimingResponseHeaderHandler.setServerTiming"
                + " - setHeader(Server-Timing, %s)", new Object[]{modifiedHeaderValue});
      }
    } else {
      response.setHeader("Server-Timing", headerValue);
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.INFO,
            "ServerTimingResponseHeaderHandler.setServerTiming"
                + " - setHeader(Server-Timing, %s)", new Object[]{headerValue});
      }
    }

    serverTimingCaller = Caller.APP;
  }

  public void setTimingAllowOrigin(String headerValue, HttpServletResponse response) {
    if (logDebug) {
      Logger.logDebugF("uem       ", Logger.Padding.INFO,
          "ServerTimingResponseHeaderHandler.setTimingAllowOrigin(%s)", new Object[]{headerValue});
    }

    // The application's value overwrites any earlier one, and because TAO ownership changed the
    // Server-Timing headers are rebuilt below.
    response.setHeader("Timing-Allow-Origin", headerValue);
    timingAllowOriginCaller = Caller.APP;
    setServerTimings(response);
  }

  public void addTimingAllowOrigin(String headerValue, HttpServletResponse response) {
    if (logDebug) {
      Logger.logDebugF("uem       ", Logger.Padding.INFO,
          "ServerTimingResponseHeaderHandler.addTimingAllowOrigin(%s)", new Object[]{headerValue});
    }

    // replace the header if the agent set it itself, otherwise append to the existing ones
    if (config != null && config.shouldSetTimingAllowOriginHeader()) {
      // An agent-written Timing-Allow-Origin is replaced by the application's value rather than
      // left alongside it.
      if (timingAllowOriginCaller == Caller.AGENT) {
        response.setHeader("Timing-Allow-Origin", headerValue);
        if (logDebug) {
          Logger.logDebugF("uem       ", Logger.Padding.INFO,
              "ServerTimingResponseHeaderHandler.addTimingAllowOrigin"
                  + " - setHeader(Timing-Allow-Origin, %s)", new Object[]{headerValue});
        }
      } else {
        response.addHeader("Timing-Allow-Origin", headerValue);
        if (logDebug) {
          Logger.logDebugF("uem       ", Logger.Padding.INFO,
              "ServerTimingResponseHeaderHandler.addTimingAllowOrigin"
                  + " - addHeader(Timing-Allow-Origin, %s)", new Object[]{headerValue});
        }
      }
    } else {
      // With no config, or a config that does not set Timing-Allow-Origin, the agent never wrote
      // this header, so the value is simply appended.
      response.addHeader("Timing-Allow-Origin", headerValue);
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.INFO,
            "ServerTimingResponseHeaderHandler.addTimingAllowOrigin"
                + " - addHeader(Timing-Allow-Origin, %s)", new Object[]{headerValue});
      }
    }

    // the header is always treated as set by the application from here on
    timingAllowOriginCaller = Caller.APP;

    // Rebuilds Server-Timing so the agent metric no longer claims TAO now that the application
    // owns that header.
    setServerTimings(response);
  }

  // attaches the agent's metric to a Server-Timing header value unless it is already present
  private String modifyServerTimingResponseHeader(String given) {
    // assumes a single header value without embedded commas and adds only
    // one metric (dtSInfo) per header value
    given = StringUtils.nullToEmpty(given).trim();

    // Returning the value unchanged when it already contains dtSInfo keeps repeated calls from
    // stacking the metric.
    if (isAgentMetricAvailable(given)) {
      return given;
    }

    // TAO is included only if the config enables it and the application has not written
    // Timing-Allow-Origin; a null caller counts as allowed.
    String serverTimingWithResponseIdSnippet = config.responseHeaderBuilder()
        .pathBlocked(pathBlocked)
        .withTAO(timingAllowOriginCaller != Caller.APP && config.shouldSetTimingAllowOriginHeader())
        .build();

    // Null, empty or whitespace-only input yields just the agent snippet, because the value was
    // trimmed above.
    if (given.length() == 0) {
      return serverTimingWithResponseIdSnippet;
    }

    // Example: "a;dur=1," becomes "a;dur=1, X" and "a;dur=1" becomes "a;dur=1, X", where X is the
    // snippet.
    if (given.endsWith(",")) { // a trailing comma is kept, only a space is added
      return given + " " + serverTimingWithResponseIdSnippet;
    }
    return given + ", " + serverTimingWithResponseIdSnippet;
  }

  // simple check for the agent's metric name anywhere in the value
  private static boolean isAgentMetricAvailable(String headerValue) {
    // A plain substring test, so any value containing dtSInfo anywhere, even inside another metric
    // name, counts as already carrying the metric.
    return StringUtils.nullToEmpty(headerValue).contains("dtSInfo");
  }

  private void setServerTimings(HttpServletResponse response) {
    if (logDebug) {
      Logger.logDebug("uem       ", Logger.Padding.INFO, "ServerTimingResponseHeaderHandler.setServerTimings()");
      Logger.logDebug("uem       ", Logger.Padding.INFO,
          "ServerTimingResponseHeaderHandler.setServerTimings - serverTimings:");
      for (String serverTiming : serverTimings) {
        Logger.logDebugF("uem       ", Logger.Padding.INFO, "  %s", new Object[]{serverTiming});
      }
    }

    // Without a config nothing is rebuilt, and the Server-Timing headers stay as written.
    if (config == null) {
      return;
    }

    // the first remembered value replaces the header, the rest are appended
    if (serverTimings.size() > 0) {
      // setHeader with the first remembered value drops every existing Server-Timing value,
      // including an agent-only one, before the rest are appended.
      String timingModified = modifyServerTimingResponseHeader(serverTimings.get(0));
      response.setHeader("Server-Timing", modifyServerTimingResponseHeader(timingModified));
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.INFO,
            "ServerTimingResponseHeaderHandler.setServerTimings"
                + " - setHeader(Server-Timing, %s)", new Object[]{timingModified});
      }
    } else {
      // When the application never wrote a value without the metric, the header is rebuilt as the
      // agent metric alone, with TAO left out.
      String newVal = config
          .responseHeaderBuilder()
          .pathBlocked(pathBlocked)
          .withTAO(false)
          .build();
      response.setHeader("Server-Timing", newVal);
      if (logDebug) {
        Logger.logDebugF("uem       ", Logger.Padding.INFO,
            "ServerTimingResponseHeaderHandler.setServerTimings"
                + " - setHeader(Server-Timing, %s)", new Object[]{newVal});
      }
    }

    if (serverTimings.size() > 1) {
      // Each further value is appended with the metric added, so every resulting header value
      // carries dtSInfo.
      for (int i = 1; i < serverTimings.size(); i++) {
        String modifiedVal = modifyServerTimingResponseHeader(serverTimings.get(i));
        response.addHeader("Server-Timing", modifiedVal);
        if (logDebug) {
          Logger.logDebugF("uem       ", Logger.Padding.INFO,
              "ServerTimingResponseHeaderHandler.setServerTimings"
                  + " - addHeader(Server-Timing, %s)", new Object[]{modifiedVal});
        }
      }
    }
  }

  private void addServerTiming(String serverTiming) {
    // Values that already carry the metric are not remembered, so a rebuild will not duplicate
    // them.
    if (isAgentMetricAvailable(serverTiming)) {
      return;
    }
    serverTimings.add(serverTiming);
  }

  private void setServerTiming(String serverTiming) {
    if (isAgentMetricAvailable(serverTiming)) {
      return;
    }

    // A fresh list is assigned instead of clearing the old one.
    ArrayList<String> serverTimings = new ArrayList<String>(1);
    serverTimings.add(serverTiming);
    this.serverTimings = serverTimings;
  }
}
