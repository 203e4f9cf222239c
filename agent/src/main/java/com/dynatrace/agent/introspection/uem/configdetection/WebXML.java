/*
 * Parses web.xml text into an XML tree and derives path prefixes from its security constraints.
 * getSecurityConstraintPatterns takes constraints that name a role, and getAllowedPatterns takes
 * those without one. AppServerConfigDetectionRunner checks whether the first set is non-empty
 * before storing the second as secure paths. Constraint and role lists are built on first use and
 * cached in fields.
 */
package com.dynatrace.agent.introspection.uem.configdetection;

import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.xml.nanoxml.XMLElement;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parsed web.xml deployment descriptor.
 * 
 */
public final class WebXML {

	private final String fileContent;
	private final String filePath;
	private final XMLElement document;
	/**
	 * Both lists stay null until their getter first runs. They are also part of hashCode and
	 * equals.
	 */
	private List<SecurityRole> securityRoles = null;
	private List<SecurityConstraint> securityConstraints = null;

	/**
	 * C'Tor.
	 * 
	 * @param filePath
	 * @param fileContent
	 * @throws Exception
	 */
	private WebXML(String filePath, String fileContent) throws Exception {
		this.filePath = filePath;
		this.fileContent = fileContent;
		document = new XMLElement();
		// A parse error propagates from the constructor and so from parse.
		document.parseFromReader(new StringReader(fileContent));
		// The assert runs only when assertions are enabled. Otherwise the root name is first
		// checked when SecurityConstraint.fromDocument or SecurityRole.fromDocument asserts
		// "web-app", which throws WebXMLException.
		assert (document.getName().equals("web-app"));
	}

	public static WebXML parse(String filePath, String fileContent) throws Exception {
		return new WebXML(filePath, fileContent);
	}

	public final String getFileContent() {
		return fileContent;
	}

	public final String getFilePath() {
		return filePath;
	}

	public List<SecurityConstraint> getSecurityConstraints() throws WebXMLException {
		if (securityConstraints == null) {
			securityConstraints = SecurityConstraint.fromDocument(document);
		}

		return securityConstraints;
	}

	/**
	 * Builds a new set on each call. Only constraints with a role name contribute.
	 */
	public Set<String> getSecurityConstraintPatterns() throws WebXMLException {
		Set<String> ret = new HashSet<String>();

		for (SecurityConstraint securityConstraint : getSecurityConstraints()) {
			// Identity comparison against the sentinel, which works because AuthConstraint returns
			// UNAVAILABLE itself when no role-name is found.
			if (securityConstraint.getAuthConstraint() == AuthConstraint.UNAVAILABLE) {
				continue;
			}
			List<WebResourceCollection> webResourceCollections = securityConstraint.getWebResourceCollections();
			for (WebResourceCollection webResourceCollection : webResourceCollections) {
				addAllIfPathMapping(ret, webResourceCollection);
			}
		}

		return ret;
	}

	/**
	 * Takes the complement: only constraints without a role name contribute their path prefixes.
	 */
	public Set<String> getAllowedPatterns() throws WebXMLException {
		Set<String> ret = new HashSet<String>();

		for (SecurityConstraint securityConstraint : getSecurityConstraints()) {
			if (securityConstraint.getAuthConstraint() != AuthConstraint.UNAVAILABLE) {
				continue;
			}
			List<WebResourceCollection> webResourceCollections = securityConstraint.getWebResourceCollections();
			for (WebResourceCollection webResourceCollection : webResourceCollections) {
				addAllIfPathMapping(ret, webResourceCollection);
			}
		}

		return ret;
	}

	/**
	 * if the WebResourceCollection has no HTTP methods or a GET and/or POST method, and its URL pattern starts with "/" and ends with "/*", then we accept it.
	 */
	private static void addAllIfPathMapping(Set<String> target, WebResourceCollection webResourceCollection) {
		// A collection qualifies if it lists no methods or lists GET or POST. One limited to PUT
		// is skipped.
		if ((webResourceCollection.getHttpMethods().size() == 0) || webResourceCollection.hasHttpMethods(new String[] { "GET", "POST" })) {
			for (String urlPattern : webResourceCollection.getUrlPatterns()) {
				if (urlPattern.startsWith("/") && urlPattern.endsWith("/*")) {
					target.add(StringUtils.replace(urlPattern, "*", ""));
				}
			}
		}
	}

	public List<SecurityRole> getSecurityRoles() throws WebXMLException {
		if (securityRoles == null) {
			securityRoles = SecurityRole.fromDocument(document);
		}

		return securityRoles;
	}

	/**
	 * True when the root element has no children at all.
	 */
	public boolean isEmpty() {
		return document.getChildren().isEmpty();
	}

	/**
	 * The cached lists take part, so the hash depends on which getters have already run on this
	 * instance.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((document == null) ? 0 : document.hashCode());
		result = prime * result + ((fileContent == null) ? 0 : fileContent.hashCode());
		result = prime * result + ((filePath == null) ? 0 : filePath.hashCode());
		result = prime * result + ((securityConstraints == null) ? 0 : securityConstraints.hashCode());
		result = prime * result + ((securityRoles == null) ? 0 : securityRoles.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WebXML other = (WebXML) obj;
		if (document == null) {
			if (other.document != null) {
				return false;
			}
		} else if (!document.equals(other.document)) {
			return false;
		}
		if (fileContent == null) {
			if (other.fileContent != null) {
				return false;
			}
		} else if (!fileContent.equals(other.fileContent)) {
			return false;
		}
		if (filePath == null) {
			if (other.filePath != null) {
				return false;
			}
		} else if (!filePath.equals(other.filePath)) {
			return false;
		}
		// SecurityConstraint and SecurityRole do not override equals. Once loaded, lists from two
		// separate parses compare by element identity, and a loaded list never equals one that has
		// not been loaded yet.
		if (securityConstraints == null) {
			if (other.securityConstraints != null) {
				return false;
			}
		} else if (!securityConstraints.equals(other.securityConstraints)) {
			return false;
		}
		if (securityRoles == null) {
			if (other.securityRoles != null) {
				return false;
			}
		} else if (!securityRoles.equals(other.securityRoles)) {
			return false;
		}
		return true;
	}
}
