/*
 * Reads the transport guarantee of a security-constraint element, returning the shared UNAVAILABLE
 * instance when none is present.
 */
package com.dynatrace.agent.introspection.uem.configdetection;

import com.dynatrace.agent.util.xml.nanoxml.XMLElement;

public final class UserDataConstraint {

	public String getTransportGuarantee() {
		return transportGuarantee;
	}

	private final String transportGuarantee;

	/**
	 * Sentinel whose transport guarantee is null.
	 */
	public static final UserDataConstraint UNAVAILABLE = new UserDataConstraint(null);

	private UserDataConstraint(String transportGuarantee) {
		this.transportGuarantee = transportGuarantee;
	}

	public static UserDataConstraint fromSecurityConstraintNode(XMLElement node) throws WebXMLException {
		WebXMLException.assertName(node, "security-constraint");
		for (XMLElement securityConstraintChild : node.getChildren()) {
			if (securityConstraintChild.getName().equals("user-data-constraint")) {
				for (XMLElement xmlElement : securityConstraintChild.getChildren()) {
					if (xmlElement.getName().equals("transport-guarantee")) {
						// Returns on the first transport-guarantee child. A user-data-constraint
						// without one is skipped, and the search goes on to the next one.
						return new UserDataConstraint(xmlElement.getContent());
					}
				}
			}
		}

		return UNAVAILABLE;
	}
}
