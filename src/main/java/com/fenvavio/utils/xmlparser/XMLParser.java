/*
 * A SAX parser driven by an element factory. Each supported tag becomes the factory's element,
 * its attributes become properties and its text (trimmed, when not blank) the property
 * "characters"; elements nest as in the document. Unsupported tags are a parse error unless the
 * factory ignores them. The result is the array of top-level elements, also given to the
 * factory's setRoot.
 */
package com.fenvavio.utils.xmlparser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser {

	/**
	 * Parses the file of this name.
	 */
	public Object[] parseXML(String fileName, IXMLElementFactory factory) {
		return parseXML(new File(fileName), factory);
	}

	/**
	 * @return The top-level elements, or null when the file cannot be read or parsed
	 */
	public Object[] parseXML(File file, IXMLElementFactory factory) {
		factory.setCurrentFile(file.getPath());
		try (InputStream in = new FileInputStream(file)) {
			return parseXML(in, factory);
		} catch (IOException | SAXException e) {
			return null;
		}
	}

	/**
	 * Parses the stream (through the factory's filterStream) into elements.
	 */
	public Object[] parseXML(InputStream in, final IXMLElementFactory factory) throws IOException, SAXException {
		final List<Object> roots = new ArrayList<Object>();
		final Deque<IXMLElement> open = new ArrayDeque<IXMLElement>();
		final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
		DefaultHandler handler = new DefaultHandler() {
			/** Depth inside a skipped element; 0 when not skipping */
			private int skipping;

			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				InputStream stream = factory.getStream(systemId);
				return new InputSource(stream != null ? stream : new ByteArrayInputStream(new byte[0]));
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				String name = factory.mapElementName(qName);
				if (skipping > 0 || factory.ignoreElement(name, atts)) {
					skipping++;
					return;
				}
				if (!factory.elementSupported(name)) {
					if (factory.ignoreUnsupported(name)) {
						skipping++;
						return;
					}
					throw new SAXException("Unsupported element: " + name); //$NON-NLS-1$
				}
				IXMLElement element = factory.newElement(name);
				IXMLElement parent = open.peek();
				for (int i = 0; i < atts.getLength(); i++) {
					element.setProperty(atts.getQName(i), atts.getValue(i));
					factory.expandAttribute(atts.getQName(i), element, parent);
				}
				open.push(element);
				texts.push(new StringBuilder());
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				if (skipping == 0 && !texts.isEmpty()) {
					texts.peek().append(ch, start, length);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (skipping > 0) {
					skipping--;
					return;
				}
				IXMLElement element = open.pop();
				String text = texts.pop().toString().trim();
				if (!text.isEmpty()) {
					element.setProperty(IXMLElement.CHARACTERS, text);
				}
				element = factory.postProcess(element);
				if (element != null) {
					if (open.isEmpty()) {
						roots.add(element);
					} else {
						open.peek().addChild(element);
					}
				}
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(factory.filterStream(in), handler);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new SAXException(e);
		}
		Object[] result = roots.toArray();
		factory.setRoot(result);
		return result;
	}

	/**
	 * Releases what the parser holds; subclasses that keep parsed data override it.
	 */
	public void dispose() {
	}
}
