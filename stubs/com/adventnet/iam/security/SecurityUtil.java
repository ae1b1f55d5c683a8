// Stands in for the maker's security framework (com.adventnet.iam.security): request path of a
// request and an XML parser that resolves no external entities.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

	/** The request URI without the context path and without path parameters (;jsessionid=...). */
	public static String getRequestPath(HttpServletRequest request) {
		String uri = request.getRequestURI();
		int semicolon = uri.indexOf(';');
		if (semicolon >= 0) {
			uri = uri.substring(0, semicolon);
		}
		String context = request.getContextPath();
		if (context != null && !context.isEmpty() && uri.startsWith(context)) {
			uri = uri.substring(context.length());
		}
		return uri;
	}

	/** A DocumentBuilder that loads no external DTD or entity (XXE-safe). */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
}
