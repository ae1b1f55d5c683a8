/*
 * Gives one shared instance whose getExtension takes the extension from the last part of a path.
 */
package com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate;

/**
 * File helpers of the SSL certificate import page.
 */
public class CertificateUtil {

	private static CertificateUtil certificateUtil = null;

	private CertificateUtil() {
	}

	public static CertificateUtil getInstance() {
		if (certificateUtil == null) {
			certificateUtil = new CertificateUtil();
		}
		return certificateUtil;
	}

	/**
	 * The extension of a file name with its dot, for example ".crt" for "server.crt", or an empty
	 * string when the name has none.
	 */
	public String getExtension(String fileName) {
		// Both / and \ count as path separators, so a dot in a folder name is ignored:
		// "a.b/server" gives "".
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		// Only the last dot counts: "cert.tar.p7b" gives ".p7b", and "file." gives ".".
		return dot < 0 ? "" : name.substring(dot);
	}
}
