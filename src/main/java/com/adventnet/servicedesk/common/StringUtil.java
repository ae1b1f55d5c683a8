/*
 * Sanitises or strips HTML through jsoup, behind a lazily made shared instance.
 */
package com.adventnet.servicedesk.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Text helpers for values that may hold HTML.
 */
public class StringUtil
{
	/**
	 * Created on the first getInstance call; the synchronized getter keeps two threads from each
	 * making one.
	 */
	private static StringUtil instance = null;

	private StringUtil()
	{
	}

	public static synchronized StringUtil getInstance()
	{
		if(instance == null)
		{
			instance = new StringUtil();
		}
		return instance;
	}

	/**
	 * The HTML with only safe markup left: scripts, styles, frames, event handlers and script
	 * links are removed, plain formatting and links are kept. Null stays null.
	 */
	public String getCleanHTML(String html)
	{
		if(html == null)
		{
			return null;
		}
		// prettyPrint(false) keeps the kept markup's own whitespace and layout instead of
		// reformatting it.
		return Jsoup.clean(html, "", Safelist.relaxed(), new Document.OutputSettings().prettyPrint(false));
	}

	/**
	 * The text of the HTML without its markup, cut to at most maxLength characters.
	 */
	public String getUnHTMLTrimmedString(String html, int maxLength)
	{
		if(html == null)
		{
			return null;
		}
		String text = Jsoup.parse(html).text();
		// The cut counts UTF-16 chars of the visible text, so "<b>Hello</b> world" with maxLength
		// 5 gives "Hello"; a negative maxLength makes substring throw
		// StringIndexOutOfBoundsException.
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}
}
