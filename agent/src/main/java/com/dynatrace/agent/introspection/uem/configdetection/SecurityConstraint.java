/*
 * Wraps one security-constraint element of a web.xml tree. Its auth constraint, user data
 * constraint and web resource collections are each parsed on first request and then cached in
 * fields. WebXML gets instances through fromDocument and calls the getters to split constraints by
 * whether a role is required.
 */
package com.dynatrace.agent.introspection.uem.configdetection;

import com.dynatrace.agent.util.xml.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.List;

public final class SecurityConstraint {
	private final XMLElement node;

	// lazily initialized
	private AuthConstraint authConstraint;

	// lazily initialized
	private UserDataConstraint userDataConstraint;

	// lazily initialized
	private List<WebResourceCollection> webResourceCollections;

	/**
	 * Only direct children of web-app are collected, in document order; an empty list means the
	 * file has no constraints.
	 */
	public static List<SecurityConstraint> fromDocument(XMLElement webApp) throws WebXMLException {
		WebXMLException.assertName(webApp, "web-app");
		List<SecurityConstraint> securityConstraints = new ArrayList<SecurityConstraint>();
		for (XMLElement webAppChild : webApp.getChildren()) {
			if (webAppChild.getName().equals("security-constraint")) {
				securityConstraints.add(new SecurityConstraint(webAppChild));
			}
		}

		return securityConstraints;
	}

	/**
	 * fromDocument passes only matching elements, so this check fails only for other callers.
	 */
	private SecurityConstraint(XMLElement node) throws WebXMLException {
		WebXMLException.assertName(node, "security-constraint");
		this.node = node;
	}

	public AuthConstraint getAuthConstraint() throws WebXMLException {
		// The factory never returns null (it falls back to UNAVAILABLE), so the element is parsed
		// once.
		if (authConstraint == null) {
			authConstraint = AuthConstraint.fromSecurityConstraintNode(node);
		}

		return authConstraint;
	}

	public UserDataConstraint getUserDataConstraint() throws WebXMLException {
		if (userDataConstraint == null) {
			userDataConstraint = UserDataConstraint.fromSecurityConstraintNode(node);
		}

		return userDataConstraint;
	}

	public List<WebResourceCollection> getWebResourceCollections() throws WebXMLException {
		if (webResourceCollections == null) {
			// The factory always returns a list, possibly empty, so an empty result is cached too.
			webResourceCollections = WebResourceCollection.fromSecurityConstraintNode(node);
		}

		return webResourceCollections;
	}

}
