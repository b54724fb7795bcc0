/*
 * One parsed debug configuration: parseConfig reads its XML (text or URL) into TargetElements and
 * keeps them; the queries answer from the last document parsed: the replacement variables, the
 * scripts by kind, the configuration's name.
 */
package com.fenvavio.config.target;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.fenvavio.utils.xmlparser.AbstractXMLElementFactory;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.Attributes;

public class TargetElementDB extends XMLParser {
	private Object[] db = new Object[0];
	private String name;
	private String sourceId;

	/**
	 * @param xml The configuration's XML text
	 * @param sourceId Where the text comes from (a plug-in id or a launch attribute), for messages
	 * @param name The configuration's name; null takes the root element's name
	 * @param targetConfig The target it is parsed for
	 * @return The parsed elements (empty when the text does not parse)
	 */
	public Object[] parseConfig(String xml, String sourceId, String name, TargetConfig targetConfig) {
		return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), sourceId, name);
	}

	public Object[] parseConfig(URL url, String name, TargetConfig targetConfig) {
		try (InputStream in = url.openStream()) {
			return parse(in, url.toString(), name);
		} catch (Exception e) {
			return parse(null, url == null ? null : url.toString(), name);
		}
	}

	private Object[] parse(InputStream in, String sourceId, String name) {
		this.sourceId = sourceId;
		this.name = name;
		db = new Object[0];
		if (in != null) {
			try {
				db = parseXML(in, new Factory());
			} catch (Exception e) {
				// an unreadable document leaves the database empty
			}
		}
		if (this.name == null) {
			Object[] roots = AbstractXMLElement.findType(db, TargetElement.iT_DEBUG_CONFIGURATION);
			if (roots.length > 0) {
				this.name = ((TargetElement) roots[0]).getProperty(TargetElement.sP_NAME);
			}
		}
		return db;
	}

	public Object[] getDB() {
		return db;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return A copy of each replacement variable's properties, in document order
	 */
	public Properties[] getReplaceProperties() {
		Object[] vars = AbstractXMLElement.findType(db, TargetElement.iT_VAR);
		Properties[] result = new Properties[vars.length];
		for (int i = 0; i < vars.length; i++) {
			result[i] = new Properties();
			for (Map.Entry<String, String> property : ((TargetElement) vars[i]).getProperties().entrySet()) {
				result[i].setProperty(property.getKey(), property.getValue());
			}
		}
		return result;
	}

	/**
	 * @param type The script kind; null for the first script
	 * @return The property of the first script of that kind (null when it does not have it)
	 * @throws CoreException When there is no script of that kind
	 */
	public String getPropertyFromScript(String type, String property) throws CoreException {
		return findScript(type).getProperty(property);
	}

	/**
	 * @return The lines of the first script of that kind
	 * @throws CoreException When there is no script of that kind
	 */
	public String[] getScript(String type) throws CoreException {
		String text = findScript(type).getProperty(TargetElement.sP_SCRIPT);
		return text == null ? new String[0] : text.split("\\r?\\n"); //$NON-NLS-1$
	}

	private TargetElement findScript(String type) throws CoreException {
		for (Object script : AbstractXMLElement.findType(db, TargetElement.iT_SCRIPT)) {
			TargetElement element = (TargetElement) script;
			if (type == null || type.equals(element.getProperty(TargetElement.sP_TYPE))) {
				return element;
			}
		}
		throw new CoreException(new Status(IStatus.ERROR, "com.fenvavio.debugcommon", String.format("No %s script in debug configuration %s (%s)", type, name, sourceId))); //$NON-NLS-1$
	}

	/**
	 * Builds TargetElements for the debug-configuration tags.
	 */
	private static class Factory extends AbstractXMLElementFactory {
		private Object[] root;
		private String currentFile;

		public boolean elementSupported(String name) {
			return TargetElement.isSupported(name);
		}

		public boolean expandAttribute(String attribute, AbstractXMLElement element, AbstractXMLElement parent) {
			return false;
		}

		public InputStream filterStream(InputStream source) {
			return source;
		}

		public String getCurrentFile() {
			return currentFile;
		}

		public String getID() {
			return "com.fenvavio.config.targetelement"; //$NON-NLS-1$
		}

		public int getParserFlags() {
			return 0;
		}

		public Object[] getRoot() {
			return root;
		}

		public InputStream getStream(String href) {
			return null;
		}

		public boolean ignoreElement(String name, Attributes attributes) {
			return false;
		}

		public boolean ignoreUnsupported(String name) {
			return false;
		}

		public String mapElementName(String name) {
			return name;
		}

		public AbstractXMLElement newElement(String name) {
			return new TargetElement(name);
		}

		public void setCurrentFile(String fileName) {
			currentFile = fileName;
		}

		public void setRoot(Object[] root) {
			this.root = root;
		}

		public boolean useCache() {
			return false;
		}
	}
}
