/*
 * Locates and writes the properties files of the text resources. Each customized file's name is
 * derived from the locale and portal, and the file is placed in the folder of the base file found
 * on the class path.
 */
package com.calvodex.servicedesk.i18n;

import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * The resource files holding the product's texts, with the customized translations beside them.
 * A language's file is {base}_{lang}.properties; customized texts of one portal go to
 * {base}_{lang}_common_{portal}.properties, those shared by all portals to {base}_{lang}_common
 * (portal below 0). English (US) uses the unsuffixed file. The files live in the class path folder
 * of the base file, where the product's resource bundles find them.
 */
public enum I18NResource
{
	APP_RES("ApplicationResources");

	private final String baseName;

	private I18NResource(String baseName)
	{
		this.baseName = baseName;
	}

	/**
	 * The folder of the base file, ending with the file separator.
	 */
	public String getPropsDir()
	{
		// Only a base file loaded from a plain folder is accepted; one inside a jar, or any other
		// non-file URL, fails with IllegalStateException.
		URL url = I18NResource.class.getClassLoader().getResource(baseName + ".properties");
		if(url == null || !"file".equals(url.getProtocol()))
		{
			throw new IllegalStateException(baseName + ".properties is not a file of the class path");
		}
		try
		{
			return new File(url.toURI()).getParent() + File.separator;
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Folder of " + url + " can't be read", e);
		}
	}

	/**
	 * Replaces the customized texts of the language (locale "fr_FR" form) for the portal with
	 * these properties.
	 */
	public void writeCustomPropsToFile(Properties props, Locale locale, Long portalId) throws IOException
	{
		// For example, locale fr_FR gives _fr_FR for portal 0, _fr_FR_common for portal -1 and
		// _fr_FR_common_12 for portal 12.
		String modifier = "_" + locale + (portalId == 0 ? "" : ("_common" + (portalId > 0 ? "_" + portalId : "")));
		// Only the portal-0 modifier can equal _en_US, which maps to the unsuffixed base file. The
		// modifier then goes through removeDirectoryTraversalChars before it becomes part of the
		// path.
		modifier = SecurityUtil.getInstance().removeDirectoryTraversalChars("_en_US".equals(modifier) ? "" : modifier);
		File file = new File(getPropsDir() + baseName + modifier + ".properties");
		// The file is truncated and rewritten, so texts absent from props are dropped from it.
		try(OutputStream out = new FileOutputStream(file))
		{
			props.store(out, "Customized texts");
		}
	}
}
