/*
 * Parses small debug-configuration lists with XMLParser and DbgCfgFactory, from a string and from
 * a file. parse also checks that the returned array is the same object handed to the factory's
 * setRoot. LIST has one list root and two configuration children. The first has an escaped
 * ampersand, an href and text; the second is empty, so entity handling and the absence of text can
 * both be checked.
 */
package com.fenvavio.debugcommon.debugconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * The SAX parser driven by the first commit's DbgCfgFactory: elements, properties, text, nesting,
 * searches, serialisation and the unsupported-element error.
 */
class DbgCfgFactoryParseTest {

	private static final String LIST = "<debugconfiglist>\n"
			+ " <configuration name=\"A &amp; B\" vendor=\"NXP\" href=\"a.xml\">first</configuration>\n"
			+ " <configuration name=\"C\" vendor=\".*\"/>\n"
			+ "</debugconfiglist>";

	private static Object[] parse(String xml) throws Exception {
		DbgCfgFactory factory = new DbgCfgFactory();
		Object[] roots = new XMLParser().parseXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), factory);
		// XMLParser passes the array it returns to setRoot, so getRoot must be that very object,
		// not a copy.
		assertSame(roots, factory.getRoot());
		return roots;
	}

	@Test
	void parsesElementsWithAttributesTextAndChildren(@TempDir File dir) throws Exception {
		File file = new File(dir, "list.xml");
		Files.writeString(file.toPath(), LIST);
		Object[] roots = new XMLParser().parseXML(file.getPath(), new DbgCfgFactory());

		assertEquals(1, roots.length);
		DbgCfgElement root = (DbgCfgElement) roots[0];
		assertEquals(DbgCfgElement.IT_DEBUG_CONFIG_LIST, root.getType());
		Object[] configs = AbstractXMLElement.findType(roots, DbgCfgElement.IT_CONFIGURATION);
		assertEquals(2, configs.length);
		DbgCfgElement first = (DbgCfgElement) configs[0];
		assertEquals("A & B", first.getProperty(DbgCfgElement.SP_NAME));
		assertEquals("a.xml", first.getProperty(DbgCfgElement.SP_HREF));
		assertEquals("first", first.getProperty("characters"));
		assertSame(root, first.getParent());
		// A self-closing element has no text, so no characters property is set at all.
		assertNull(((DbgCfgElement) configs[1]).getProperty("characters"));
		// Finding by the literal tag name gives the same elements, in the same order, as finding
		// by the type constant.
		assertArrayEquals(configs, AbstractXMLElement.findType(roots, "configuration"));
	}

	@Test
	void toXmlParsesBackToTheSameTree() throws Exception {
		// Round trip: the tree serialised by toXML must parse again with the ampersand, the text
		// and the ".*" vendor intact.
		Object[] again = parse(AbstractXMLElement.toXML(parse(LIST)));
		Object[] configs = AbstractXMLElement.findType(again, DbgCfgElement.IT_CONFIGURATION);
		assertEquals(2, configs.length);
		assertEquals("A & B", ((DbgCfgElement) configs[0]).getProperty(DbgCfgElement.SP_NAME));
		assertEquals("first", ((DbgCfgElement) configs[0]).getProperty("characters"));
		assertEquals(".*", ((DbgCfgElement) configs[1]).getProperty(DbgCfgElement.SP_VENDOR));
	}

	@Test
	void unsupportedElementIsAnError(@TempDir File dir) throws Exception {
		String xml = "<debugconfiglist><other/></debugconfiglist>";
		// From a stream the unsupported element surfaces as a SAXException; the File overload
		// catches it and returns null instead.
		assertThrows(SAXException.class, () -> parse(xml));
		File file = new File(dir, "bad.xml");
		Files.writeString(file.toPath(), xml);
		assertNull(new XMLParser().parseXML(file, new DbgCfgFactory()));
	}
}
