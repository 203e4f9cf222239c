package com.dynatrace.agent.introspection.agentcore;

import java.util.jar.Attributes;

/**
 * Implementations receive manifest main attributes: checkManifest picks the matching manifest and
 * getVersion extracts the version. The Jetty and Netty implementations spell these attribute names
 * as literals, so changing a constant does not affect them.
 */
interface ManifestVersionDetectorPredicate {

	/** The key for looking up the manifest "Implementation-Version" string. */
	public static final String IMPLEMENTATION_VERSION = "Implementation-Version";
	/** The key for looking up the manifest "Implementation-Title" string. */
	public static final String IMPLEMENTATION_TITLE = "Implementation-Title";
	/** The key for looking up the manifest "Implementation-Vendor" string. */
	public static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";
	/** The key for looking up the manifest "Implementation-Vendor-Id" string. */
	public static final String IMPLEMENTATION_VENDOR_ID = "Implementation-Vendor-Id";
	/** The key for looking up the manifest "Bundle-Version". */
	public static final String BUNDLE_VERSION = "Bundle-Version";
	/** The key for looking up the manifest "Bundle-Name". */
	public static final String BUNDLE_NAME = "Bundle-Name";
	/** The key for looking up the manifest "Specification-Version". */
	public static final String SPECIFICATION_VERSION = "Specification-Version";
	/** The key for looking up the manifest "Specification-Title". */
	public static final String SPECIFICATION_TITLE = "Specification-Title";

	/**
	 * Determines whether a manifest in the current manifests is the "right one"
	 *
	 * @param attrs Attributes of the current manifest
	 * @return Whether the current manifest is the "right one"
	 */
	public boolean checkManifest(Attributes attrs);

	/**
	 * @param attrs Attributes of the current manifest
	 * @return Determined version or <code>null</code> if version could not be determined.
	 */
	public String getVersion(Attributes attrs);

}
