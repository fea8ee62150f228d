package vc.bjn.helios.common.marshal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath look-ups on DOM documents.
 */
public final class XmlUtils
{
	/** The prefix a query may use for the namespace of the document's root element. */
	public static final String ROOT_NAMESPACE_PREFIX = "t";

	/**
	 * Not instantiable; only the static look-up is offered.
	 */
	private XmlUtils()
	{
	}

	/**
	 * Runs an XPath query and returns the matching nodes, or an empty list when nothing matches.
	 *
	 * @param rootNamespace when true, the prefix {@code t:} in the query stands for the namespace
	 *            of the document's root element (e.g. {@code /t:Status/t:Call}); queries without a
	 *            prefix still match documents without a namespace
	 * @throws IllegalArgumentException when the query is not valid XPath
	 */
	public static List<Node> findNodesByXPath(final Document document, final String query, final boolean rootNamespace)
	{
		// A null document or one without a root element matches nothing instead of failing.
		if (document == null || document.getDocumentElement() == null)
		{
			return Collections.emptyList();
		}
		String expression = query;
		// A fresh XPath per call, since XPath objects are not thread-safe.
		final XPath xpath = XPathFactory.newInstance().newXPath();
		if (rootNamespace)
		{
			final Element root = document.getDocumentElement();
			// The look-behind drops t: only at the start of a name: /t:Status/t:Call becomes
			// /Status/Call, while at: or x.t: are left alone.
			if (root.getLocalName() == null)
			{
				// Parsed without namespace support: elements are matched by their plain names.
				expression = query.replaceAll("(?<![\\w.:-])" + ROOT_NAMESPACE_PREFIX + ":", "");
			}
			else
			{
				// A root without a namespace binds t to the empty namespace, so t: queries still
				// match unprefixed elements.
				final String namespace = root.getNamespaceURI() == null ? XMLConstants.NULL_NS_URI : root.getNamespaceURI();
				xpath.setNamespaceContext(new RootNamespaceContext(namespace));
			}
		}
		try
		{
			final NodeList nodes = (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
			final List<Node> result = new ArrayList<>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++)
			{
				result.add(nodes.item(i));
			}
			return result;
		}
		catch (final XPathExpressionException e)
		{
			// The message shows the query as given, not the rewritten expression.
			throw new IllegalArgumentException("Bad XPath query: " + query, e);
		}
	}

	/** Binds only the prefix {@code t} to the given namespace. */
	private static final class RootNamespaceContext implements NamespaceContext
	{
		private final String namespace;

		RootNamespaceContext(final String namespace)
		{
			this.namespace = namespace;
		}

		@Override
		public String getNamespaceURI(final String prefix)
		{
			// Unbound prefixes map to the empty namespace rather than null, as the
			// NamespaceContext contract asks.
			return ROOT_NAMESPACE_PREFIX.equals(prefix) ? namespace : XMLConstants.NULL_NS_URI;
		}

		@Override
		public String getPrefix(final String namespaceURI)
		{
			// namespace is never null here: the caller maps a null URI to the empty one.
			return namespace.equals(namespaceURI) ? ROOT_NAMESPACE_PREFIX : null;
		}

		@Override
		public Iterator<String> getPrefixes(final String namespaceURI)
		{
			final String prefix = getPrefix(namespaceURI);
			return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
		}
	}
}
