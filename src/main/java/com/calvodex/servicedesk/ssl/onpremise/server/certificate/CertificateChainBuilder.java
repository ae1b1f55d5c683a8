/*
 * Declares the single step the certificate import calls to turn the uploaded files into a
 * CertificateChainObject; the step reports failure with a SyMException code.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;

/**
 * Reads the uploaded certificate material into a certificate chain.
 */
public interface CertificateChainBuilder {

	CertificateChainObject loadRequest() throws SyMException;
}
