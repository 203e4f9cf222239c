/*
 * Models one web-resource-collection element: its name, URL patterns and HTTP methods.
 * fromSecurityConstraintNode builds one instance per matching child in document order, and WebXML
 * uses the methods and patterns to decide which paths to collect.
 */
package com.dynatrace.agent.introspection.uem.configdetection;

import com.dynatrace.agent.util.xml.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.List;

public final class WebResourceCollection {
	private final List<String> httpMethods;
	private final List<String> urlPatterns;
	private final String webResourceName;

	public static List<WebResourceCollection> fromSecurityConstraintNode(XMLElement node) throws WebXMLException {
		WebXMLException.assertName(node, "security-constraint");
		List<WebResourceCollection> ret = new ArrayList<WebResourceCollection>();
		for (XMLElement xmlElement : node.getChildren()) {
			if (xmlElement.getName().equals("web-resource-collection")) {
				ret.add(fromNode(xmlElement));
			}
		}
		return ret;
	}

	private static WebResourceCollection fromNode(XMLElement node) throws WebXMLException {
		WebXMLException.assertName(node, "web-resource-collection");

		String webResourceName = null;
		List<String> urlPatterns = new ArrayList<String>();
		List<String> httpMethods = new ArrayList<String>();

		for (XMLElement xmlElement : node.getChildren()) {
			if (xmlElement.getName().equals("web-resource-name")) {
				// With several web-resource-name children the last one wins. Without any it stays
				// null, and toString then returns null too.
				webResourceName = xmlElement.getContent();
			} else if (xmlElement.getName().equals("url-pattern")) {
				urlPatterns.add(xmlElement.getContent());
			} else if (xmlElement.getName().equals("http-method")) {
				// Methods are upper-cased so that hasHttpMethods matches in any case. For example,
				// <http-method>get</http-method> is stored as "GET" and matches
				// hasHttpMethods("GET", "POST").
				httpMethods.add(xmlElement.getContent().toUpperCase());
			}

		}

		return new WebResourceCollection(httpMethods, urlPatterns, webResourceName);
	}

	private WebResourceCollection(List<String> httpMethods, List<String> urlPatterns, String webResourceName) {
		this.httpMethods = httpMethods;

		this.urlPatterns = urlPatterns;
		this.webResourceName = webResourceName;
	}

	public List<String> getHttpMethods() {
		return httpMethods;
	}

	/**
	 * True as soon as any argument is in the stored list. No arguments gives false. The arguments
	 * themselves are not upper-cased, so they must be passed in upper case.
	 */
	public boolean hasHttpMethods(String... httpMethods) {
		for (String httpMethod : httpMethods) {
			if (getHttpMethods().contains(httpMethod)) {
				return true;
			}
		}

		return false;
	}

	public List<String> getUrlPatterns() {
		return urlPatterns;
	}

	public String getWebResourceName() {
		return webResourceName;
	}

	@Override
	public String toString() {
		return webResourceName;
	}
}
