/*
 * Reads the role name from a security-constraint element of a web.xml tree. When there is none,
 * the shared UNAVAILABLE instance is returned, and WebXML compares against it by identity.
 */
package com.dynatrace.agent.introspection.uem.configdetection;

import com.dynatrace.agent.util.xml.nanoxml.XMLElement;

public final class AuthConstraint {
	/**
	 * Sentinel with a null role name; callers test for it with ==.
	 */
	public static final AuthConstraint UNAVAILABLE = new AuthConstraint(null);

	private final String roleName;

	private AuthConstraint(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleName() {
		return roleName;
	}

	public static AuthConstraint fromSecurityConstraintNode(XMLElement securityConstraintNode) throws WebXMLException {
		WebXMLException.assertName(securityConstraintNode, "security-constraint");
		for (XMLElement securityConstraintNodeChild : securityConstraintNode.getChildren()) {
			if (securityConstraintNodeChild.getName().equals("auth-constraint")) {
				for (XMLElement authConstraintChild : securityConstraintNodeChild.getChildren()) {
					if (authConstraintChild.getName().equals("role-name")) {
						// The first role-name found wins. An auth-constraint with no role-name
						// child is skipped, so an empty auth-constraint yields UNAVAILABLE.
						return new AuthConstraint(authConstraintChild.getContent());
					}
				}
			}
		}

		return UNAVAILABLE;
	}
}
