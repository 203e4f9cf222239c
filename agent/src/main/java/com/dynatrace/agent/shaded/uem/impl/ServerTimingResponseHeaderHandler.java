/*
 * Keeps the Server-Timing and Timing-Allow-Origin response headers consistent when both the agent
 * and the application write them. handlePathBlockingDetermined writes the agent's own values
 * first. The add/set methods then intercept the application's writes. They append the agent
 * snippet from config.responseHeaderBuilder() unless the value already contains dtSInfo, and they
 * pick setHeader or addHeader depending on who wrote last. The application's own Server-Timing
 * values are kept in serverTimings so that setServerTimings can rebuild every Server-Timing header
 * once the application writes Timing-Allow-Origin. With a null config, application values pass
 * through unchanged.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ServerTimingFeatureConfig;
import com.dynatrace.agent.util.StringUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for modifying/augmenting/setting the "Server-Timing" and "Timing-Allow-Origin" headers of the servlet
 * response.
 *
 * This class is used to make sure we don't overwrite existing "Server-Timing"/"Timing-Allow-Origin" response headers
 * and intermix our values properly into those already set by the application.
 */
public class ServerTimingResponseHeaderHandler {

	/**
	 * Records who last wrote a header. AGENT means the response still holds only the agent's
	 * value, which a later application add replaces instead of appending to.
	 */
	private enum Caller {
		AGENT,
		APP
	}

	/**
	 * May be null; the public methods then write application values unmodified and write no agent
	 * values.
	 */
	private final ServerTimingFeatureConfig config;
	private final boolean logDebug;

	/**
	 * Fed into every snippet built later, so each snippet reports the blocking decision given to
	 * handlePathBlockingDetermined.
	 */
	private boolean pathBlocked = false;
	/**
	 * Null means nobody has written the header yet. Comparisons against AGENT treat null like APP,
	 * while the != APP test in modifyServerTimingResponseHeader treats it like AGENT.
	 */
	private Caller serverTimingCaller = null;
	private Caller timingAllowOriginCaller = null;

	/**
	 * Application-supplied Server-Timing values without the agent metric, in call order.
	 * setServerTiming replaces the whole list, and setServerTimings replays it.
	 */
	private List<String> serverTimings = new ArrayList<>();

	public ServerTimingResponseHeaderHandler(ServerTimingFeatureConfig config, boolean logDebug) {
		this.config = config;
		this.logDebug = logDebug;
	}

	/**
	 * If this runs after the application has written headers, its setHeader calls replace those
	 * values.
	 */
	public void handlePathBlockingDetermined(boolean pathBlocked, HttpServletResponse response) {
		this.pathBlocked = pathBlocked;

		if (config != null) {
			if (config.shouldSetTimingAllowOriginHeader()) {
				response.setHeader(
						"Timing-Allow-Origin", config.timingAllowOriginValue);
				this.timingAllowOriginCaller = Caller.AGENT;
				if (logDebug) {
					Logger.logDebugF(
							"uem       ",
							Logger.Padding.INFO,
							"ServerTimingResponseHeaderHandler.handlePathBlockingDetermined(blocked: %b) - setHeader(Timing-Allow-Origin, %s)",
							new Object[]{pathBlocked, config.timingAllowOriginValue});
				}
			}

			// The snippet carries the TAO part only when the agent itself just wrote
			// Timing-Allow-Origin above.
			String val =
					config.responseHeaderBuilder()
							.pathBlocked(pathBlocked)
							.withTAO(this.timingAllowOriginCaller == Caller.AGENT)
							.build();

			response.setHeader("Server-Timing", val);
			if (logDebug) {
				Logger.logDebugF(
						"uem       ",
						Logger.Padding.INFO,
						"ServerTimingResponseHeaderHandler.handlePathBlockingDetermined(blocked: %b) - setHeader(Server-Timing, %s)",
						new Object[]{pathBlocked, val});
			}

			// Marking AGENT lets a later addServerTiming replace this agent-only header instead of
			// adding a second one beside it.
			this.serverTimingCaller = Caller.AGENT;
		}
	}

	public void addServerTiming(String headerValue, HttpServletResponse response) {
		if (logDebug) {
			Logger.logDebugF(
					"uem       ",
					Logger.Padding.INFO,
					"ServerTimingResponseHeaderHandler.addServerTiming(%s)",
					new Object[]{headerValue});
		}
		// Records the raw value first so setServerTimings can rebuild it later if
		// Timing-Allow-Origin changes.
		addServerTiming(headerValue);

		if (config != null) {
			String modifiedHeaderValue = modifyServerTimingResponseHeader(headerValue);

			// Replacing matters here: the existing header holds only the agent snippet, and the
			// modified value already carries a fresh snippet, so adding would duplicate it.
			if (this.serverTimingCaller == Caller.AGENT) {
				response.setHeader("Server-Timing", modifiedHeaderValue);
				if (logDebug) {
					Logger.logDebugF(
							"uem       ",
							Logger.Padding.INFO,
							"ServerTimingResponseHeaderHandler.addServerTiming - setHeader(Server-Timing, %s)",
							new Object[]{modifiedHeaderValue});
				}
			} else {
				response.addHeader("Server-Timing", modifiedHeaderValue);
				if (logDebug) {
					Logger.logDebugF(
							"uem       ",
							Logger.Padding.INFO,
							"ServerTimingResponseHeaderHandler.addServerTiming - addHeader(Server-Timing, %s)",
							new Object[]{modifiedHeaderValue});
				}
			}
		} else {
			response.addHeader("Server-Timing", headerValue);
			if (logDebug) {
				Logger.logDebugF(
						"uem       ",
						Logger.Padding.INFO,
						"ServerTimingResponseHeaderHandler.addServerTiming - addHeader(Server-Timing, %s)",
						new Object[]{headerValue});
			}
		}

		// From here on, further application adds append rather than replace.
		this.serverTimingCaller = Caller.APP;
	}

	public void setServerTiming(String headerValue, HttpServletResponse response) {
		if (logDebug) {
			Logger.logDebugF(
					"uem       ",
					Logger.Padding.INFO,
					"ServerTimingResponseHeaderHandler.setServerTiming(%s)",
					new Object[]{headerValue});
		}
		// A set discards all previously recorded application values, matching the single header
		// that setHeader leaves.
		setServerTiming(headerValue);

		if (config != null) {
			String modifiedHeaderValue = modifyServerTimingResponseHeader(headerValue);
			response.setHeader("Server-Timing", modifiedHeaderValue);
			if (logDebug) {
				Logger.logDebugF(
						"uem       ",
						Logger.Padding.INFO,
						"ServerTimingResponseHeaderHandler.setServerTiming - setHeader(Server-Timing, %s)",
						new Object[]{modifiedHeaderValue});
			}
		} else {
			response.setHeader("Server-Timing", headerValue);
			if (logDebug) {
				Logger.logDebugF(
						"uem       ",
						Logger.Padding.INFO,
						"ServerTimingResponseHeaderHandler.setServerTiming - setHeader(Server-Timing, %s)",
						new Object[]{headerValue});
			}
		}

		this.serverTimingCaller = Caller.APP;
	}

	/**
	 * Once the application sets Timing-Allow-Origin itself, setServerTimings rebuilds
	 * Server-Timing so the agent snippet no longer claims TAO.
	 */
	public void setTimingAllowOrigin(String headerValue, HttpServletResponse response) {
		if (logDebug) {
			Logger.logDebugF(
					"uem       ",
					Logger.Padding.INFO,
					"ServerTimingResponseHeaderHandler.setTimingAllowOrigin(%s)",
					new Object[]{headerValue});
		}
		response.setHeader("Timing-Allow-Origin", headerValue);
		this.timingAllowOriginCaller = Caller.APP;

		setServerTimings(response);
	}

	public void addTimingAllowOrigin(String headerValue, HttpServletResponse response) {
		if (logDebug) {
			Logger.logDebugF(
					"uem       ",
					Logger.Padding.INFO,
					"ServerTimingResponseHeaderHandler.addTimingAllowOrigin(%s)",
					new Object[]{headerValue});
		}
		// When the agent wrote Timing-Allow-Origin and nothing has written it since, the
		// application's value replaces the agent's instead of joining it.
		if (config != null && config.shouldSetTimingAllowOriginHeader()) {
			if (this.timingAllowOriginCaller == Caller.AGENT) {
				response.setHeader("Timing-Allow-Origin", headerValue);
				if (logDebug) {
					Logger.logDebugF(
							"uem       ",
							Logger.Padding.INFO,
							"ServerTimingResponseHeaderHandler.addTimingAllowOrigin - setHeader(Timing-Allow-Origin, %s)",
							new Object[]{headerValue});
				}
			} else {
				response.addHeader("Timing-Allow-Origin", headerValue);
				if (logDebug) {
					Logger.logDebugF(
							"uem       ",
							Logger.Padding.INFO,
							"ServerTimingResponseHeaderHandler.addTimingAllowOrigin - addHeader(Timing-Allow-Origin, %s)",
							new Object[]{headerValue});
				}
			}
		} else {
			response.addHeader("Timing-Allow-Origin", headerValue);
			if (logDebug) {
				Logger.logDebugF(
						"uem       ",
						Logger.Padding.INFO,
						"ServerTimingResponseHeaderHandler.addTimingAllowOrigin - addHeader(Timing-Allow-Origin, %s)",
						new Object[]{headerValue});
			}
		}
		this.timingAllowOriginCaller = Caller.APP;

		// Rebuilds Server-Timing for the same reason as setTimingAllowOrigin.
		setServerTimings(response);
	}

	/**
	 * Appends the agent snippet to an application value unless the value already carries the agent
	 * metric. It needs a non-null config, and every caller checks for that first. Example: "
	 * cache;dur=5 " becomes "cache;dur=5, " followed by the snippet, "a," becomes "a, " followed
	 * by the snippet, and an empty or null value becomes the snippet alone.
	 */
	private String modifyServerTimingResponseHeader(String given) {
		given = StringUtils.nullToEmpty(given).trim();

		if (isAgentMetricAvailable(given)) {
			return given;
		}

		// TAO is claimed only if the application has not written Timing-Allow-Origin and the
		// config asks the agent to set it.
		String serverTimingWithResponseIdSnippet =
				config
						.responseHeaderBuilder()
						.pathBlocked(pathBlocked)
						.withTAO(
								this.timingAllowOriginCaller != Caller.APP
										&& config.shouldSetTimingAllowOriginHeader())
						.build();

		if (given.length() == 0) {
			return serverTimingWithResponseIdSnippet;
		} else if (given.endsWith(",")) {
			return given + " " + serverTimingWithResponseIdSnippet;
		} else {
			return given + ", " + serverTimingWithResponseIdSnippet;
		}
	}

	/**
	 * A value containing dtSInfo is treated as already carrying the agent metric, and is neither
	 * recorded nor extended.
	 */
	private static boolean isAgentMetricAvailable(String headerValue) {
		return StringUtils.nullToEmpty(headerValue).contains("dtSInfo");
	}

	/**
	 * Rewrites every Server-Timing header from the recorded application values. The first value
	 * replaces the current header and the rest are added, each with the snippet appended. With no
	 * recorded values, only an agent snippet without TAO is written. Nothing is written without
	 * config.
	 */
	private void setServerTimings(HttpServletResponse response) {
		if (logDebug) {
			Logger.logDebug(
					"uem       ",
					Logger.Padding.INFO,
					"ServerTimingResponseHeaderHandler.setServerTimings()");
			Logger.logDebug(
					"uem       ",
					Logger.Padding.INFO,
					"ServerTimingResponseHeaderHandler.setServerTimings - serverTimings:");
			for (String serverTiming : this.serverTimings) {
				Logger.logDebugF("uem       ", Logger.Padding.INFO, "  %s", new Object[]{serverTiming});
			}
		}
		if (config == null) {
			return;
		}
		if (this.serverTimings.size() > 0) {
			String timingModified = modifyServerTimingResponseHeader(this.serverTimings.get(0));
			response.setHeader(
					"Server-Timing",
					modifyServerTimingResponseHeader(timingModified));
			if (logDebug) {
				Logger.logDebugF(
						"uem       ",
						Logger.Padding.INFO,
						"ServerTimingResponseHeaderHandler.setServerTimings - setHeader(Server-Timing, %s)",
						new Object[]{timingModified});
			}
		} else {
			// withTAO is false because this method is reached only from the two
			// Timing-Allow-Origin methods, after the application has written that header.
			String newVal =
					config.responseHeaderBuilder().pathBlocked(pathBlocked).withTAO(false).build();
			response.setHeader("Server-Timing", newVal);
			if (logDebug) {
				Logger.logDebugF(
						"uem       ",
						Logger.Padding.INFO,
						"ServerTimingResponseHeaderHandler.setServerTimings - setHeader(Server-Timing, %s)",
						new Object[]{newVal});
			}
		}

		if (this.serverTimings.size() > 1) {
			for (int i = 1; i < this.serverTimings.size(); i++) {
				String modifiedVal = modifyServerTimingResponseHeader(this.serverTimings.get(i));
				response.addHeader("Server-Timing", modifiedVal);
				if (logDebug) {
					Logger.logDebugF(
							"uem       ",
							Logger.Padding.INFO,
							"ServerTimingResponseHeaderHandler.setServerTimings - addHeader(Server-Timing, %s)",
							new Object[]{modifiedVal});
				}
			}
		}
	}

	/**
	 * Values already carrying the agent metric are skipped, so only application values are
	 * replayed.
	 */
	private void addServerTiming(String serverTiming) {
		if (isAgentMetricAvailable(serverTiming)) {
			return;
		}

		this.serverTimings.add(serverTiming);
	}

	/**
	 * If the value carries the agent metric, the previous list is left as is. Otherwise a new list
	 * holding only this value replaces it.
	 */
	private void setServerTiming(String serverTiming) {
		if (isAgentMetricAvailable(serverTiming)) {
			return;
		}

		List<String> serverTimings = new ArrayList<>(1);
		serverTimings.add(serverTiming);

		this.serverTimings = serverTimings;
	}
}
