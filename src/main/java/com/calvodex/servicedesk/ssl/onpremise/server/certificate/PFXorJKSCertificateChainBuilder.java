/*
 * Turns the uploaded files into a CertificateChainObject in three stages. It finds the private key
 * and the server certificate, gathers every candidate certificate into a pool, then follows issuer
 * links through the pool from the server certificate to build the chain. A keystore upload
 * supplies the key, the certificate and the pool at once. A certificate reply takes its key from a
 * PEM key file or another keystore and uses the first reply certificate that matches that key.
 * Read failures end as SyMException 81003, and a key that does not match its certificate as 81004.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Loads a PFX (PKCS12) or JKS keystore holding the server key, or a certificate reply (.cer, .crt,
 * .p7b) with its private key (a .key file or the keystore the request was made from) and the
 * intermediate certificate files, into a CertificateChainObject.
 * <p>
 * Properties: jksUpload / keystoreUpload ("true") mark the file as a JKS keystore; for a reply,
 * originalKeystoreOrPrivateKey is the path of the key or keystore and intermediateCertificateFile1
 * to intermediateCertificateFile4 the paths of the intermediates.
 */
public class PFXorJKSCertificateChainBuilder implements CertificateChainBuilder {

	private static Logger logger = Logger.getLogger(PFXorJKSCertificateChainBuilder.class.getName());

	private String certificateFilePath;
	/**
	 * One password serves both the uploaded keystore and the keystore the key comes from, and it
	 * also unlocks the keys inside them.
	 */
	private String password;
	private Properties importConfigurationProperties;

	public PFXorJKSCertificateChainBuilder(String certificateFilePath, String password, Properties importConfigurationProperties) {
		this.certificateFilePath = certificateFilePath;
		this.password = password;
		this.importConfigurationProperties = importConfigurationProperties;
	}

	@Override
	public CertificateChainObject loadRequest() throws SyMException {
		String alias = null;
		PrivateKey privateKey;
		X509Certificate serverCertificate = null;
		List<X509Certificate> pool = new ArrayList<X509Certificate>();
		try {
			// getExtension keeps the dot, so the lower-cased value is compared with ".pfx", ".key"
			// and so on; for example "CERT.PFX" gives ".pfx".
			String extension = CertificateUtil.getInstance().getExtension(this.certificateFilePath).toLowerCase();
			if (this.isKeystore(extension)) {
				KeyStore keyStore = this.loadKeystore(this.certificateFilePath, extension);
				alias = this.getKeyAlias(keyStore);
				// The key is read with the keystore's password. A key protected by a different
				// password makes getKey throw, and the import fails with 81003.
				privateKey = (PrivateKey) keyStore.getKey(alias, this.password.toCharArray());
				serverCertificate = (X509Certificate) keyStore.getCertificate(alias);
				// The pool is built from the keystore's own chains and certificates, so the chain
				// can only hold what the keystore holds.
				this.addCertificates(keyStore, pool);
			} else {
				String keyFilePath = this.importConfigurationProperties.getProperty("originalKeystoreOrPrivateKey");
				String keyExtension = CertificateUtil.getInstance().getExtension(keyFilePath).toLowerCase();
				// A .pem file is always read here as a key, never as a keystore.
				if (".key".equals(keyExtension) || ".pem".equals(keyExtension)) {
					privateKey = this.readPrivateKey(keyFilePath);
				} else {
					KeyStore keyStore = this.loadKeystore(keyFilePath, keyExtension);
					alias = this.getKeyAlias(keyStore);
					privateKey = (PrivateKey) keyStore.getKey(alias, this.password.toCharArray());
				}
				List<X509Certificate> replyCertificates = this.readCertificates(this.certificateFilePath);
				// The first reply certificate whose public key matches the private key becomes the
				// server certificate; later matches are ignored but stay in the pool.
				for (X509Certificate certificate : replyCertificates) {
					if (serverCertificate == null && this.isKeyPair(privateKey, certificate)) {
						serverCertificate = certificate;
					}
				}
				pool.addAll(replyCertificates);
				// Intermediate files 1 to 4 are each optional, and a gap does not stop the loop:
				// if only file 3 is set, file 3 is still read.
				for (int i = 1; i <= 4; i++) {
					String intermediatePath = this.importConfigurationProperties.getProperty("intermediateCertificateFile" + i);
					if (intermediatePath != null) {
						pool.addAll(this.readCertificates(intermediatePath));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to read the uploaded certificate files : {0}", e.getMessage());
			throw new SyMException(81003, e);
		}
		// For a keystore upload, this is the first time the certificate under the alias is tested
		// against the key. A reply with no matching certificate arrives here with
		// serverCertificate null.
		if (privateKey == null || serverCertificate == null || !this.isKeyPair(privateKey, serverCertificate)) {
			throw new SyMException(81004, new IllegalArgumentException("The private key does not belong to the certificate"));
		}
		CertificateChainObject chainObject = new CertificateChainObject();
		// A key read from a PEM file has no alias, so "sdp" is used.
		chainObject.certificateAlias = alias != null ? alias : "sdp";
		chainObject.serverKey = privateKey;
		chainObject.serverCertificate = serverCertificate;
		List<X509Certificate> chain = this.buildChain(serverCertificate, pool);
		// The chain always holds at least the server certificate, so top always exists. top
		// becomes the root even when no self-signed certificate was found.
		X509Certificate top = chain.get(chain.size() - 1);
		// Example: with [server, intermediate, root] and a self-signed root, the chain has one
		// intermediate. With [server, intermediate] and no self-signed end, that intermediate is
		// both the only intermediate and the root. A lone self-signed server certificate has no
		// intermediates and is its own root.
		if (chain.size() > 1 && CertificateUtils.isCertificateSelfSigned(top)) {
			chainObject.intermediateCertificate = chain.subList(1, chain.size() - 1).toArray(new Certificate[0]);
		} else {
			chainObject.intermediateCertificate = chain.subList(1, chain.size()).toArray(new Certificate[0]);
		}
		chainObject.rootCACertificate = top;
		return chainObject;
	}

	private boolean isKeystore(String extension) {
		// Either upload flag makes the file a keystore whatever its extension; without the flags
		// only .pfx and .p12 count as keystores.
		return "true".equals(this.importConfigurationProperties.getProperty("jksUpload")) || "true".equals(this.importConfigurationProperties.getProperty("keystoreUpload"))
				|| ".pfx".equals(extension) || ".p12".equals(extension);
	}

	private KeyStore loadKeystore(String path, String extension) throws Exception {
		// Only .pfx and .p12 load as PKCS12; every other extension, such as .jks, loads as JKS.
		KeyStore keyStore = KeyStore.getInstance(".pfx".equals(extension) || ".p12".equals(extension) ? "PKCS12" : "JKS");
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, this.password.toCharArray());
		}
		return keyStore;
	}

	private String getKeyAlias(KeyStore keyStore) throws Exception {
		// The first alias that holds a key is used, so when a keystore holds several keys, the
		// keystore's alias order decides which one.
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				return alias;
			}
		}
		throw new IllegalArgumentException("The keystore holds no private key");
	}

	private void addCertificates(KeyStore keyStore, List<X509Certificate> pool) throws Exception {
		for (String alias : Collections.list(keyStore.aliases())) {
			// A key entry adds its whole chain; a trusted certificate entry adds its single
			// certificate.
			Certificate[] chain = keyStore.getCertificateChain(alias);
			if (chain != null) {
				for (Certificate certificate : chain) {
					pool.add((X509Certificate) certificate);
				}
			} else if (keyStore.getCertificate(alias) != null) {
				pool.add((X509Certificate) keyStore.getCertificate(alias));
			}
		}
	}

	private List<X509Certificate> readCertificates(String path) throws Exception {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try (InputStream in = new FileInputStream(path)) {
			// generateCertificates reads DER or PEM input holding one or many certificates, as
			// well as PKCS#7 bundles such as .p7b, so one file can add several entries.
			for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				certificates.add((X509Certificate) certificate);
			}
		}
		return certificates;
	}

	private PrivateKey readPrivateKey(String path) throws Exception {
		try (PEMParser parser = new PEMParser(new FileReader(path))) {
			// Only the first PEM object is read, so the key must come first in the file.
			Object object = parser.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			// Traditional PEM keys parse as a key pair and PKCS#8 keys as PrivateKeyInfo.
			// Encrypted PEM keys parse as neither and are rejected.
			if (object instanceof PEMKeyPair) {
				return converter.getKeyPair((PEMKeyPair) object).getPrivate();
			} else if (object instanceof PrivateKeyInfo) {
				return converter.getPrivateKey((PrivateKeyInfo) object);
			}
			throw new IllegalArgumentException("No private key found in the key file");
		}
	}

	/**
	 * The key belongs to the certificate when a signature made with it verifies with the
	 * certificate's public key.
	 */
	private boolean isKeyPair(PrivateKey privateKey, X509Certificate certificate) {
		try {
			// Example: an RSA key gives SHA256withRSA and an EC key gives SHA256withECDSA; any
			// other algorithm name is used as it stands.
			String algorithm = "SHA256with" + ("EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm());
			byte[] data = "key-check".getBytes();
			Signature signature = Signature.getInstance(algorithm);
			signature.initSign(privateKey);
			signature.update(data);
			byte[] signed = signature.sign();
			signature.initVerify(certificate.getPublicKey());
			signature.update(data);
			return signature.verify(signed);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * From the server certificate upwards, each next certificate is the one whose subject is the
	 * current issuer and whose key verifies the current signature, until a self-signed one or
	 * none is found.
	 */
	private List<X509Certificate> buildChain(X509Certificate serverCertificate, List<X509Certificate> pool) {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(serverCertificate);
		X509Certificate current = serverCertificate;
		// The walk stops at a self-signed certificate, which is taken as the root.
		while (!CertificateUtils.isCertificateSelfSigned(current)) {
			X509Certificate issuer = null;
			for (X509Certificate candidate : pool) {
				// Skipping certificates already in the chain prevents loops and ignores repeated
				// pool entries. The name must match and the signature must verify, so a
				// certificate with the same name but another key is passed over.
				if (!chain.contains(candidate) && candidate.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && this.isSignedBy(current, candidate)) {
					issuer = candidate;
					break;
				}
			}
			// When no issuer is found in the pool, the chain ends at the current certificate
			// without a root.
			if (issuer == null) {
				break;
			}
			chain.add(issuer);
			current = issuer;
		}
		return chain;
	}

	private boolean isSignedBy(X509Certificate certificate, X509Certificate issuer) {
		try {
			certificate.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
