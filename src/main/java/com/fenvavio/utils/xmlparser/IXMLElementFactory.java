/*
 * What XMLParser asks of a document type: which tags become elements and of what class, how tag
 * names are mapped, which elements are skipped, how the input is filtered and where referenced
 * files (external entities) come from. The parser hands the top-level elements to setRoot.
 */
package com.fenvavio.utils.xmlparser;

import java.io.InputStream;

import org.xml.sax.Attributes;

public interface IXMLElementFactory {
	/** @return Whether the (mapped) tag becomes an element */
	boolean elementSupported(String name);

	/**
	 * Called for each attribute once it is stored as a property of element, so that a factory can
	 * expand it into further properties or children.
	 * @return Whether the factory expanded it
	 */
	boolean expandAttribute(String attribute, IXMLElement element, IXMLElement parent);

	/** @return The stream the parser reads instead of source */
	InputStream filterStream(InputStream source);

	String getCurrentFile();

	String getID();

	int getParserFlags();

	Object[] getRoot();

	/** @return The content of a referenced file, or null for none */
	InputStream getStream(String href);

	/** @return true to skip the element and everything inside it */
	boolean ignoreElement(String name, Attributes attributes);

	/** @return true to skip an unsupported element silently; false makes it a parse error */
	boolean ignoreUnsupported(String name);

	String mapElementName(String name);

	IXMLElement newElement(String name);

	/** @return The element to keep in the tree once it is complete; null drops it */
	IXMLElement postProcess(IXMLElement element);

	void setCurrentFile(String fileName);

	void setRoot(Object[] root);

	boolean useCache();
}
