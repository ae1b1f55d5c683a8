/*
 * A plain holder that the chain builder fills and the import reads; its fields are public and set
 * directly.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A server certificate with its private key and its chain: the intermediates in order from the
 * server certificate upwards, and the root (the server certificate itself when self-signed).
 */
public class CertificateChainObject {

	public String certificateAlias;
	public PrivateKey serverKey;
	public Certificate serverCertificate;
	/**
	 * Starts as an empty array rather than null, so a chain with no intermediates needs no null
	 * check.
	 */
	public Certificate[] intermediateCertificate = new Certificate[0];
	public Certificate rootCACertificate;
}
