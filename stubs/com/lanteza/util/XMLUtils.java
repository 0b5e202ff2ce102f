// Stand-in for the host's XML helpers: an XPath factory and an element's text.
package com.lanteza.util;

import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	public static String getNodeValue(Element element)
	{
		return element == null ? null : element.getTextContent();
	}
}
