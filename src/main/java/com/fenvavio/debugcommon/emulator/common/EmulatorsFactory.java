/*
 * Adapts the generic XML parser to the emulator description. Only tags that Emulators accepts are
 * supported, and each one becomes a new Emulators element. Input is read as it stands: there is no
 * attribute expansion, stream filtering, included stream, element renaming, post-processing or
 * caching.
 */
package com.fenvavio.debugcommon.emulator.common;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.fenvavio.utils.xmlparser.AbstractXMLElementFactory;

import java.io.InputStream;

import org.xml.sax.Attributes;

/**
 * Element factory class for emulator XML elements
 * Parses the file and creates tree structure
 */
public class EmulatorsFactory extends AbstractXMLElementFactory {

	@Override
	public boolean elementSupported(String name) {
		return Emulators.isSupported(name);
	}

	@Override
	public boolean expandAttribute(String attribute,
			AbstractXMLElement attrDecl, AbstractXMLElement parent) {
		return false;
	}

	@Override
	public InputStream filterStream(InputStream source) {
		return source;
	}

	@Override
	public String getCurrentFile() {
		return null;
	}

	@Override
	public String getID() {
		return factoryID;
	}

	@Override
	public int getParserFlags() {
		return 0;
	}

	@Override
	public Object[] getRoot() {
		return root;
	}

	@Override
	public InputStream getStream(String href) {
		return null;
	}

	@Override
	public boolean ignoreElement(String name, Attributes atts) {
		return false;
	}

	@Override
	public boolean ignoreUnsupported(String name) {
		return false;
	}

	@Override
	public AbstractXMLElement newElement(String typeString) {
		return new Emulators(typeString);
	}

	@Override
	public AbstractXMLElement postProcess(AbstractXMLElement element) {
		return element;
	}

	@Override
	public void setCurrentFile(String filename) {
		// Do nothing
	}

	@Override
	public void setRoot(Object[] root) {
		// The array is stored as passed and returned by getRoot; root is null until setRoot is
		// called.
		this.root = root;
	}

	@Override
	public String mapElementName(String name) {
		return name;
	}

	@Override
	public boolean useCache() {
		return false;
	}

	private static final String factoryID = "com.fenvavio.config.emuelement"; //$NON-NLS-1$
	private Object[] root;
}
