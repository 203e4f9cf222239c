package com.dynatrace.agent.util.xml.nanoxml;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The NanoXML Lite element (library be.cyberelf.nanoxml:lite), with typed children and lookups
 * of an element or its content along a path of element names.
 */
public class XMLElement extends nanoxml.XMLElement {

	private static final long serialVersionUID = 1L;

	private final Hashtable<Object, Object> entities;
	private final boolean skipLeadingWhitespace;
	private final boolean ignoreCase;

	/**
	 * The same settings as the library's default element.
	 */
	public XMLElement() {
		this(new Hashtable<Object, Object>(), false, true, true);
	}

	private XMLElement(Hashtable<Object, Object> entities, boolean skipLeadingWhitespace,
			boolean fillBasicConversionTable, boolean ignoreCase) {
		super(entities, skipLeadingWhitespace, fillBasicConversionTable, ignoreCase);
		// Kept so createAnotherElement can give children the same settings.
		this.entities = entities;
		this.skipLeadingWhitespace = skipLeadingWhitespace;
		this.ignoreCase = ignoreCase;
	}

	/**
	 * Parsed children are of this class, as the library does it for its own.
	 */
	@Override
	protected nanoxml.XMLElement createAnotherElement() {
		// Children share the parent's entity table, which was already filled when the root was
		// built, so they skip filling it.
		return new XMLElement(entities, skipLeadingWhitespace, false, ignoreCase);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Vector<XMLElement> getChildren() {
		// The unchecked cast holds only while every child was made by createAnotherElement; a
		// child of the base class would throw ClassCastException when iterated.
		return super.getChildren();
	}

	/**
	 * Overridden so that this class stands on the stack of a failing read, where the ignored-frame
	 * rule XMLElement.readChar of SoftwareComponentExtractionExceptionFilter looks for it.
	 */
	@Override
	protected char readChar() throws IOException {
		return super.readChar();
	}

	/**
	 * @param path element names, the first being the name of this element, each next one the
	 *            name of a child of the element before
	 * @return the first element along the path, or null if there is none
	 */
	public XMLElement getElementByNamePath(List<String> path) {
		if (path == null || path.isEmpty() || !path.get(0).equals(getName())) {
			return null;
		}
		XMLElement current = this;
		for (int i = 1; i < path.size() && current != null; i++) {
			XMLElement next = null;
			for (XMLElement child : current.getChildren()) {
				// Takes the first child with the name. A later sibling with the same name is never
				// tried, so the lookup can return null even though a deeper match exists.
				if (path.get(i).equals(child.getName())) {
					next = child;
					break;
				}
			}
			current = next;
		}
		return current;
	}

	/**
	 * @return the content of {@link #getElementByNamePath(List)}, or null if there is no such
	 *         element
	 */
	public String getContentByNamePath(List<String> path) {
		XMLElement element = getElementByNamePath(path);
		return element == null ? null : element.getContent();
	}
}
