/*
 * Base of the parsed XML elements: the tag name, the properties (the element's attributes, and its
 * text under the property "characters"), the parent and the child elements in document order.
 * Subclasses name their supported tags in an array and answer getType with the tag's index there.
 */
package com.fenvavio.utils.xmlparser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class IXMLElement implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The property that holds the element's text */
	public static final String CHARACTERS = "characters"; //$NON-NLS-1$

	private final String typeString;
	private final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
	private final List<IXMLElement> children = new ArrayList<IXMLElement>();
	private IXMLElement parent;

	public IXMLElement(String typeString) {
		this.typeString = typeString;
	}

	/**
	 * @return Whether type is one of the supported tag names
	 */
	public static boolean isSupported(String[] supported, String type) {
		return indexOf(supported, type) >= 0;
	}

	private static int indexOf(String[] supported, String type) {
		for (int i = 0; i < supported.length; i++) {
			if (supported[i].equals(type)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return The index of this element's tag name in supported, or -1
	 */
	public int getType(String[] supported) {
		return indexOf(supported, typeString);
	}

	/**
	 * @return The index of this element's tag among those its class supports; -1 when the class
	 *         keeps no such list
	 */
	public int getType() {
		return -1;
	}

	/**
	 * @return The tag name
	 */
	public String getTypeString() {
		return typeString;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public String getProperty(String name, String defaultValue) {
		String value = properties.get(name);
		return value == null ? defaultValue : value;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * @return The properties in the order they were set (attributes in document order)
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public Object[] getChildren() {
		return children.toArray();
	}

	public IXMLElement getParent() {
		return parent;
	}

	public void addChild(IXMLElement child) {
		child.parent = this;
		children.add(child);
	}
}
