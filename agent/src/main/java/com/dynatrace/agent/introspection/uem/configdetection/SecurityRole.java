/*
 * Collects the security-role elements directly under web-app and reads the role name of each.
 */
package com.dynatrace.agent.introspection.uem.configdetection;

import com.dynatrace.agent.util.xml.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.List;

public final class SecurityRole {
	public static List<SecurityRole> fromDocument(XMLElement webAppElement) throws WebXMLException {
		WebXMLException.assertName(webAppElement, "web-app");
		List<SecurityRole> securityRoles = new ArrayList<SecurityRole>();
		for (XMLElement securityRoleElement : webAppElement.getChildren()) {
			if (securityRoleElement.getName().equals("security-role")) {
				securityRoles.add(new SecurityRole(securityRoleElement));
			}
		}

		return securityRoles;
	}

	/**
	 * Stays the empty string when the element has no role-name child. With several role-name
	 * children, the last one is kept because the loop does not stop.
	 */
	private String roleName = "";

	private SecurityRole(XMLElement securityRoleElement) {
		for (XMLElement child : securityRoleElement.getChildren()) {
			if (child.getName().equals("role-name")) {
				this.roleName = child.getContent();
			}
		}
	}

	public String getRoleName() {
		return roleName;
	}

}
