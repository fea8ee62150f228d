package vc.bjn.helios.common.marshal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlUtilsTest
{
	private static Document parse(final String xml, final boolean namespaceAware) throws Exception
	{
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void prefixTStandsForTheRootNamespaceWhicheverWayTheDocumentWasParsed() throws Exception
	{
		final String xml = "<Status xmlns=\"http://www.tandberg.com/XML/CUIL/2.0\"><Call status=\"Connected\"/>"
				+ "<SystemUnit><ProductId>Codec</ProductId></SystemUnit></Status>";
		for (final boolean namespaceAware : new boolean[] { true, false })
		{
			final Document document = parse(xml, namespaceAware);
			assertEquals(1, XmlUtils.findNodesByXPath(document, "/t:Status/t:Call[@status != 'Disconnected']", true).size());
			assertEquals("Codec", XmlUtils.findNodesByXPath(document, "/t:Status/t:SystemUnit/t:ProductId/text()", true).get(0).getTextContent());
		}
	}

	@Test
	void plainQueriesMatchDocumentsWithoutNamespace() throws Exception
	{
		final Document document = parse("<Configuration><Macros><Mode>On</Mode></Macros></Configuration>", true);
		assertEquals(1, XmlUtils.findNodesByXPath(document, "/Configuration/Macros/Mode[text() = 'On']", true).size());
		assertEquals(1, XmlUtils.findNodesByXPath(document, "/Configuration/Macros/Mode[text() = 'On']", false).size());
		assertTrue(XmlUtils.findNodesByXPath(document, "/Configuration/Macros/Mode[text() = 'Off']", false).isEmpty());
	}
}
