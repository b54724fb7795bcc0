/*
 * Acts as the XML element factory for emulator descriptions: the parser asks elementSupported,
 * which defers to Emulators.isSupported, and newElement builds an Emulators for each accepted
 * name. Other hooks pass input through unchanged or switch features off: no attribute expansion,
 * no parser flags, no cache, and no included streams. The only state is the root array, which
 * setRoot stores for getRoot to return.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.utils.xmlparser.IXMLElement;
import com.fenvavio.utils.xmlparser.IXMLElementFactory;

import java.io.InputStream;

import org.xml.sax.Attributes;

class EmulatorsFactory implements IXMLElementFactory {

	private final static String factoryID = "com.fenvavio.config.emuelement";
	/**
	 * Set only through setRoot and null until then.
	 */
	private Object[] root;

	@Override
	public boolean elementSupported(String name) {
		return Emulators.isSupported(name);
	}

	@Override
	public boolean expandAttribute(String attribute, IXMLElement element,
			IXMLElement parent) {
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
		// Returning null offers no stream for any href.
		return null;
	}

	@Override
	public boolean ignoreElement(String name, Attributes attributes) {
		return false;
	}

	@Override
	public boolean ignoreUnsupported(String name) {
		return false;
	}

	@Override
	public String mapElementName(String name) {
		return name;
	}

	@Override
	public IXMLElement newElement(String name) {
		return new Emulators(name);
	}

	@Override
	public IXMLElement postProcess(IXMLElement element) {
		return element;
	}

	@Override
	public void setCurrentFile(String fileName) {
	}

	@Override
	public void setRoot(Object[] root) {
		this.root = root;
	}

	@Override
	public boolean useCache() {
		return false;
	}

}
