/*
 * Wraps another X509TrustManager, passes every check to it, and keeps the last server chain it was
 * asked about. getCertificateChain is read after the handshake, and a later server check on the
 * same instance replaces the stored chain.
 */
package com.calvodex.servicedesk.setup.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that records the certificate chain a server presents and then lets the given
 * trust manager decide, so the chain can be read even when it is not trusted.
 */
public class SDPTrustManager implements X509TrustManager {

	private final X509TrustManager trustManager;
	private X509Certificate[] certificateChain;

	public SDPTrustManager(X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	/**
	 * Null until a server check has run.
	 */
	public X509Certificate[] getCertificateChain() {
		return this.certificateChain;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The chain is stored before the call to the wrapped manager, so it is kept even when that
		// manager throws CertificateException and the handshake fails.
		this.certificateChain = chain;
		this.trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.trustManager.getAcceptedIssuers();
	}
}
