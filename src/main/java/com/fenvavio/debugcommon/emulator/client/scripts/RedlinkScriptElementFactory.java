/*
 * Parser factory for the script XML that accepts every element, keeps element names unchanged and
 * builds each one as a RedlinkScriptElement. It passes the input stream through unfiltered, serves
 * no referenced files, uses no cache, sets no parser flags and tracks no current file. The parser
 * hands the parsed top-level objects back through setRoot, and getRoot returns them unchanged.
 */
package com.fenvavio.debugcommon.emulator.client.scripts;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.fenvavio.utils.xmlparser.AbstractXMLElementFactory;

import java.io.InputStream;

import org.xml.sax.Attributes;

public class RedlinkScriptElementFactory extends AbstractXMLElementFactory {

	private static final String factoryID = "com.fenvavio.debugcommon.redlink.script";
	private Object[] root;

	@Override
	public InputStream filterStream(InputStream source) {
		return source;
	}

	@Override
	public boolean elementSupported(String typeID) {
		// Every tag is supported, so any element in the file, not only script, becomes a
		// RedlinkScriptElement.
		return true;
	}

	@Override
	public boolean expandAttribute(String attribute, AbstractXMLElement element,
			AbstractXMLElement parent) {
		return false;
	}

	@Override
	public InputStream getStream(String referencedFile) {
		// Referenced files are never resolved, so the scripts must all sit in the one file.
		return null;
	}

	@Override
	public int getParserFlags() {
		return 0;
	}

	@Override
	public boolean useCache() {
		return false;
	}

	@Override
	public boolean ignoreElement(String localName, Attributes atts) {
		return false;
	}
	
	@Override
	public boolean ignoreUnsupported(String localName) {
		return false;
	}

	@Override
	public Object[] getRoot() {
		return root;
	}

	@Override
	public String mapElementName(String name) {
		return name;
	}

	@Override
	public AbstractXMLElement newElement(String type) {
		return new RedlinkScriptElement(type);
	}

	@Override
	public void setRoot(Object[] root) {
		this.root = root;
	}

	@Override
	public String getID() {
		return factoryID;
	}

	@Override
	public void setCurrentFile(String filename) {
	}

	@Override
	public String getCurrentFile() {
		return null;
	}

}
