package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * configuration object for gzip detection of UEM J2EEInjection.<br>
 * Contains information about known gzipping servlets or filters and gzip
 * pattern matching.
 *
 */
final public class GzipDetectionConfig implements Reference.ReferenceChangeListener<UemConfiguration> {
	/**
	 * Upper bound on remembered gzipping class names; once 50 distinct names are stored, further
	 * names are rejected until the list is cleared on a configuration change.
	 */
	private static final int MAX_FQN_SIZE = 50;

	// service classes have to comply with these patterns (all in lower cases) to
	// be considered gzip servlets or filters
	private final String[] servletOrFilterClassNamePatterns;

	// http response classes have to comply with these patterns (all in lower
	// cases) to be considered already gzipped
	private final String[] httpResponseClassNamePatterns;

	// list of services, which have been identified as gzipping filters or servlets
	private final Collection<String> gzippingServletOrFilters = new ArrayList<String>();

	private GzipDetectionConfig() {
		// Default patterns are lower case because matching lower-cases the class name first; an
		// upper-case pattern here would never match.
		this(new String[] { "gzip", "compression", "zipfilter", "compressingfilter" }, new String[] { "gzip" });
	}

	/**
	 * The arrays are kept as given, not copied, and must not be null or hold null entries, since
	 * matching walks them and calls indexOf with each entry.
	 */
	public GzipDetectionConfig(String[] classNamePatterns, String[] httpResponseClassNamePatterns) {
		this.servletOrFilterClassNamePatterns = classNamePatterns;
		this.httpResponseClassNamePatterns = httpResponseClassNamePatterns;
	}

	/**
	 * add a new servlet or filter fully qualified name to the set of known gzippers
	 *
	 * @param servletFQN
	 *            fully qualified name
	 * @return true if adding was successful (fqn not already present and capacity
	 *         sufficient), false otherwise
	 */
	public boolean addGzippingServletOrFilter(String servletFQN, boolean isDebug) {
		if (StringUtils.isNullOrEmpty(servletFQN)) {
			if (isDebug) {
				Logger.logDebug("uem       ", "Fully qualified name of gzipping servlet or filter not available");
			}
			return false;
		}

		// Names are stored lower case so that lookups, which also lower-case, ignore case;
		// "com.Foo.GzipFilter" and "com.foo.gzipfilter" count as one entry.
		final String gzippingServletOrFilterLowerCase = servletFQN.toLowerCase();

		// here: check size of gzipping servlet/filters list
		if (!this.gzippingServletOrFilters.contains(gzippingServletOrFilterLowerCase)) {
			if (this.gzippingServletOrFilters.size() < MAX_FQN_SIZE) {
				this.gzippingServletOrFilters.add(gzippingServletOrFilterLowerCase); // added new gzipping servlet or
																						// filter
				if (isDebug) {
					Logger.log(Logger.LogLevel.INFO, "uem       ", "added servlet/filter '" + gzippingServletOrFilterLowerCase + "' to known gzippers");
				}
				return true;
			}

			if (isDebug) {
				Logger.log(Logger.LogLevel.INFO, "uem       ", "could not add gzipping servlet/filter '" + gzippingServletOrFilterLowerCase + "' to known gzippers. max. capacity of "
						+ MAX_FQN_SIZE + " entries reached.");
			}
			return false; // no room for more
		}

		// servlet or filter already known
		return false;
	}

	public static GzipDetectionConfig createDefault() {
		return new GzipDetectionConfig();
	}

	/**
	 * <li>checks if the servletOrFilter matches one of the patterns</li> <li>known
	 * gzipping servlets or filters</li><br>
	 * if true, then try to inject here (before the Servlet/Filter)
	 *
	 * @param servletOrFilter
	 *            the servlet or filter
	 * @param depth
	 *            the depth (for debugging)
	 * @param isDebug
	 * @return true if object classname matches pattern, false otherwise
	 */
	public boolean servletOrFilterMatchesPatterns(Object servletOrFilter, int depth, boolean isDebug) {
		// Throws NullPointerException on a null argument; the runtime class is used, so a subclass
		// with a gzip-like name matches even if the declared type does not.
		return servletOrFilterMatchesPatterns(servletOrFilter.getClass().getName(), depth, isDebug);
	}

	/**
	 * <li>checks if the servletOrFilter matches one of the patterns</li> <li>known
	 * gzipping servlets or filters</li><br>
	 * if true, then try to inject here (before the Servlet/Filter)
	 *
	 * @param servletOrFilter
	 *            the class name of the servlet or filter
	 * @param depth
	 *            the depth (for debugging)
	 * @param isDebug
	 * @return true if object classname matches pattern, false otherwise
	 */
	public boolean servletOrFilterMatchesPatterns(String servletOrFilter, int depth, boolean isDebug) {
		// A null name throws NullPointerException when lower-cased below.
		String classname = servletOrFilter;

		// check if fqn already known gzipper
		if (gzippingServletOrFilters.size() > 0 && gzippingServletOrFilters.contains(classname.toLowerCase())) {
			if (isDebug) {
				Logger.logDebug("uem       ",
						String.format(
								"Found gzip filter (class %s) at depth %s, detected via servlet/filter exact fqn match. Will try to inject in next filter or servlet",
								classname, depth));
			}
			return true;
		}

		// if not a known servlet or filter, check for other patterns as configured

		// remove package prefix, if available
		{
			// Stripping the package keeps package names from matching; for "org.gzip.util.Foo" the
			// simple name "foo" does not match "gzip".
			int dotIndex = classname.lastIndexOf('.');
			if (dotIndex >= 0) {
				classname = classname.substring(dotIndex + 1);
			}
		}

		final String lowerCaseName = classname.toLowerCase();
		for (int i = 0; i < servletOrFilterClassNamePatterns.length; i++) {
			// Substring match: "MyGzipFilter" lowercases to "mygzipfilter", which contains "gzip"
			// and matches.
			if (lowerCaseName.indexOf(servletOrFilterClassNamePatterns[i]) != -1) {
				if (isDebug) {
					Logger.logDebug("uem       ", String.format(
							"Found gzip filter (class %s) at depth %s, detected via servlet/filter classname pattern '%s'. Will try to inject in next filter or servlet",
							classname, depth, servletOrFilterClassNamePatterns[i]));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * checks if httpResponse matches one of the configured patterns<br>
	 * if true, then WE JUST PASSED a gzip-decompressing filter or servlet
	 *
	 * @param httpResponse
	 *            the http response object
	 * @param depth
	 *            the depth (for debugging)
	 * @return true if object classname matches pattern, false otherwise
	 */
	public boolean httpResponseMatchesPatterns(Object httpResponse, int depth, boolean isDebug) {
		// Throws NullPointerException on a null argument.
		return httpResponseMatchesPatterns(httpResponse.getClass().getName(), depth, isDebug);
	}

	/**
	 * checks if httpResponse matches one of the configured patterns<br>
	 * if true, then WE JUST PASSED a gzip-decompressing filter or servlet
	 *
	 * @param httpResponse
	 *            the class name of the http response object
	 * @param depth
	 *            the depth (for debugging)
	 * @return true if object classname matches pattern, false otherwise
	 */
	public boolean httpResponseMatchesPatterns(String httpResponse, int depth, boolean isDebug) {
		// Unlike servlet matching, the package is kept here, so a "gzip" anywhere in the full
		// name, including the package, matches.
		final String classname = httpResponse.toLowerCase();
		for (int i = 0; i < httpResponseClassNamePatterns.length; i++) {
			if (classname.indexOf(httpResponseClassNamePatterns[i]) != -1) {
				if (isDebug) {
					Logger.logDebug("uem       ", String.format(
							"Found gzipped httpResponse (class %s) at depth %s, detected via http response classname pattern '%s'. Will try to inject in next filter or servlet",
							classname, depth, httpResponseClassNamePatterns[i]));

				}
				return true;
			}
		}
		return false;
	}

	/**
	 * forget about known servlets or filters, if configuration changed.
	 *
	 */
	public void onReferenceChanged(final UemConfiguration newUemConfiguration) {
		// forget about known servlets and filters, if configuration changed
		if (UemIntrospectionHelper.isDebug()) {
			Logger.logDebug("uem       ",
					String.format("clearing list of gzipping servlets or filters (currently %s elements)",
							this.gzippingServletOrFilters.size()));
		}
		// Clearing on every configuration change also frees room under the size cap. The list is a
		// plain ArrayList with no locking, so concurrent use of this listener and the add or match
		// methods is not guarded here.
		this.gzippingServletOrFilters.clear();
	}
}
