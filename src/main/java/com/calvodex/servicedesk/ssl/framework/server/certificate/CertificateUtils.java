/*
 * Provides a static test of whether an X.509 certificate signs itself, which is how the chain
 * builder recognises a root.
 */
package com.calvodex.servicedesk.ssl.framework.server.certificate;

import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks on X.509 certificates used by the SSL certificate import.
 */
public class CertificateUtils {

	private static Logger logger = Logger.getLogger(CertificateUtils.class.getName());

	/**
	 * A certificate is self-signed when its issuer is its own subject and its signature verifies
	 * with its own public key.
	 */
	public static boolean isCertificateSelfSigned(X509Certificate certificate) {
		// The cheap name comparison rules out most certificates before the signature check.
		if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return false;
		}
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (Exception e) {
			// A certificate whose names match but whose signature fails counts as not self-signed;
			// the reason goes to the FINE log.
			logger.log(Level.FINE, "Certificate is not signed by its own key : {0}", e.getMessage());
			return false;
		}
	}
}
