/*
 * The element base the factories build, with the searches and the serialisation over parsed
 * element trees: findType walks the trees in document order, toXML writes them back as XML text
 * that parses to the same trees.
 */
package com.fenvavio.utils.xmlparser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractXMLElement extends IXMLElement {
	private static final long serialVersionUID = 1L;

	public AbstractXMLElement(String typeString) {
		super(typeString);
	}

	/**
	 * @return Every element in the trees, at any depth and in document order, whose getType() is type
	 */
	public static Object[] findType(Object[] elements, int type) {
		List<Object> found = new ArrayList<Object>();
		collect(elements, type, null, found);
		return found.toArray();
	}

	/**
	 * @return Every element in the trees, at any depth and in document order, whose tag name is type
	 */
	public static Object[] findType(Object[] elements, String type) {
		List<Object> found = new ArrayList<Object>();
		collect(elements, 0, type, found);
		return found.toArray();
	}

	private static void collect(Object[] elements, int type, String typeString, List<Object> found) {
		if (elements == null) {
			return;
		}
		for (Object object : elements) {
			if (object instanceof IXMLElement) {
				IXMLElement element = (IXMLElement) object;
				if (typeString == null ? element.getType() == type : typeString.equals(element.getTypeString())) {
					found.add(element);
				}
				collect(element.getChildren(), type, typeString, found);
			}
		}
	}

	/**
	 * @return The trees as XML text: attributes from the properties, the "characters" property as text
	 */
	public static String toXML(Object[] elements) {
		StringBuilder sb = new StringBuilder();
		for (Object element : elements) {
			if (element instanceof IXMLElement) {
				write(sb, (IXMLElement) element, ""); //$NON-NLS-1$
			}
		}
		return sb.toString();
	}

	private static void write(StringBuilder sb, IXMLElement element, String indent) {
		sb.append(indent).append('<').append(element.getTypeString());
		for (Map.Entry<String, String> property : element.getProperties().entrySet()) {
			if (!CHARACTERS.equals(property.getKey()) && property.getValue() != null) {
				sb.append(' ').append(property.getKey()).append("=\"").append(escape(property.getValue())).append('"'); //$NON-NLS-1$
			}
		}
		String text = element.getProperty(CHARACTERS);
		Object[] children = element.getChildren();
		if (text == null && children.length == 0) {
			sb.append("/>\n"); //$NON-NLS-1$
			return;
		}
		sb.append('>');
		if (text != null) {
			sb.append(escape(text));
		}
		if (children.length > 0) {
			sb.append('\n');
			for (Object child : children) {
				write(sb, (IXMLElement) child, indent + "  "); //$NON-NLS-1$
			}
			sb.append(indent);
		}
		sb.append("</").append(element.getTypeString()).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
