package com.dynatrace.agent.introspection.span.opentelemetry;

/** Name and version of the instrumentation library a tracer was obtained for; the version may be null. */
public class InstrumentationLibrary {

	/**
	 * Without equals and hashCode, two instances with the same name and version are different map
	 * keys.
	 */
	private final String name;
	private final String version;

	public InstrumentationLibrary(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "InstrumentationLibrary{name=" + name + ", version=" + version + '}';
	}
}
