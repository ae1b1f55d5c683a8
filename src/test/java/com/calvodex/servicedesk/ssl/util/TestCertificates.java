/*
 * Builds throwaway X.509 certificates with Bouncy Castle for the SSL tests and runs small loopback
 * servers that present them. issue signs each new certificate with the issuer's key and appends
 * the issuer's chain, so an Issued holds everything keyStore needs for a key entry. tlsServer
 * loads that entry into a PKCS12 store for its SSLContext. Every server listens on an ephemeral
 * loopback port and passes accepted sockets, one at a time, to a handler on its own daemon thread;
 * closing the ServerSocket ends that loop.
 */
package com.calvodex.servicedesk.ssl.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificates, keystores and loopback TLS servers made at run time for the SSL tests: a root CA,
 * an intermediate CA and server certificates signed by it, and self-signed ones.
 */
public class TestCertificates {

	/**
	 * Milliseconds in one day, 86,400,000; validity periods in issue are counted in this unit.
	 */
	public static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * The private key in keyPair signs any certificate issued under this one; chain runs from this
	 * certificate up to the self-signed root.
	 */
	public static class Issued {
		public KeyPair keyPair;
		public X509Certificate certificate;
		public X509Certificate[] chain;
	}

	/**
	 * Starts at the current time and goes up by one per certificate, so every certificate made in
	 * a run gets its own serial.
	 */
	private static long serial = System.currentTimeMillis();

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * A certificate for the subject, signed by the issuer (self-signed when issuer is null), valid
	 * for the given days; sans are DNS names, or IP addresses when they start with a digit.
	 */
	public static Issued issue(String subject, Issued issuer, boolean ca, int days, String... sans) throws Exception {
		Issued issued = new Issued();
		issued.keyPair = keyPair();
		// A self-signed certificate names its own subject as issuer; otherwise the issuer name is
		// taken from the encoded subject of the issuer's certificate, so the two match byte for
		// byte.
		X500Name issuerName = issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.certificate.getSubjectX500Principal().getEncoded());
		// Backdated by a day so that small clock differences do not make the certificate not yet
		// valid.
		Date from = new Date(System.currentTimeMillis() - DAY);
		// Expiry is from + DAY + days * DAY + DAY / 2, which is now plus the given days plus
		// twelve hours; for days = 90 the certificate runs out 90.5 days from now.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++), from,
				new Date(from.getTime() + DAY + days * DAY + DAY / 2), new X500Name(subject), issued.keyPair.getPublic());
		// Critical basic constraints set cA only when ca is true, so path validation does not
		// accept leaf certificates as issuers.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		// With no sans the certificate has no subjectAlternativeName extension at all, which the
		// tests' noSan server depends on.
		if (sans.length > 0) {
			GeneralName[] names = new GeneralName[sans.length];
			for (int i = 0; i < sans.length; i++) {
				names[i] = new GeneralName(Character.isDigit(sans[i].charAt(0)) ? GeneralName.iPAddress : GeneralName.dNSName, sans[i]);
			}
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
		}
		KeyPair signer = issuer == null ? issued.keyPair : issuer.keyPair;
		issued.certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
		// The chain lists the leaf first, then the issuer's chain: a server under the intermediate
		// gets [server, intermediate, root], and a self-signed certificate gets only itself.
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(issued.certificate);
		if (issuer != null) {
			for (X509Certificate c : issuer.chain) {
				chain.add(c);
			}
		}
		issued.chain = chain.toArray(new X509Certificate[0]);
		return issued;
	}

	public static KeyStore keyStore(String type, Issued issued, String alias, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		// Loading from a null stream creates an empty store; setKeyEntry would throw
		// KeyStoreException on a store that was never loaded.
		keyStore.load(null, null);
		// The whole chain is stored with the key, so a key manager built on this store also sends
		// the intermediate.
		keyStore.setKeyEntry(alias, issued.keyPair.getPrivate(), password.toCharArray(), issued.chain);
		return keyStore;
	}

	public static File write(KeyStore keyStore, File file, String password) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, password.toCharArray());
		}
		return file;
	}

	/**
	 * Writes PEM objects (certificates or a private key) into the file.
	 */
	public static File writePem(File file, Object... objects) throws Exception {
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
			for (Object object : objects) {
				writer.writeObject(object);
			}
		}
		return file;
	}

	/**
	 * A loopback TLS server presenting the chain of issued; it completes handshakes until closed.
	 * With startTLS it first speaks SMTP up to STARTTLS.
	 */
	public static ServerSocket tlsServer(Issued issued, boolean startTLS) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The store password and the key password are both "secret" and must match the keyStore
		// call.
		kmf.init(keyStore("PKCS12", issued, "server", "secret"), "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// With startTLS the listening socket is plain, because TLS starts only after the SMTP
		// exchange; otherwise the server socket is TLS itself and handshakes at once.
		ServerSocket server = startTLS ? new ServerSocket(0, 5, InetAddress.getLoopbackAddress())
				: context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		serve(server, socket -> {
			Socket tls = socket;
			if (startTLS) {
				// The client's lines are read but never checked: greeting, then an EHLO reply that
				// advertises STARTTLS, then the go-ahead, with each readLine waiting for one
				// client line.
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				InputStream in = socket.getInputStream();
				out.print("220 localhost ESMTP test\r\n");
				out.flush();
				readLine(in);
				out.print("250-localhost\r\n250-8BITMIME\r\n250 STARTTLS\r\n");
				out.flush();
				readLine(in);
				out.print("220 Ready to start TLS\r\n");
				out.flush();
				// Layers TLS over the connected socket, and autoClose true means closing tls also
				// closes the plain socket. Sockets from this factory start in client mode, so
				// setUseClientMode(false) is needed before the handshake.
				tls = context.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
				((SSLSocket) tls).setUseClientMode(false);
			}
			((SSLSocket) tls).startHandshake();
			// Blocks until the client sends data, closes, or the ten-second timeout fires, which
			// keeps the connection open while the client looks at the handshake.
			tls.getInputStream().read();
		});
		return server;
	}

	/**
	 * A loopback server that accepts and closes at once, or answers with bytes that are not TLS.
	 */
	public static ServerSocket plainServer(boolean sendGarbage) throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		serve(server, socket -> {
			// Without sendGarbage the handler returns at once and serve closes the socket, so the
			// client sees the connection end before any TLS reply.
			if (sendGarbage) {
				socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
				socket.getOutputStream().flush();
				socket.getInputStream().read();
			}
		});
		return server;
	}

	interface Handler {
		void handle(Socket socket) throws Exception;
	}

	private static void serve(ServerSocket server, Handler handler) {
		// One thread serves connections in turn, so a slow handler holds up the next client until
		// it returns or its socket times out.
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				// Each socket is closed after its handler runs. Once the server socket is closed,
				// accept throws, the catch swallows the exception and the loop test ends the
				// thread.
				try (Socket socket = server.accept()) {
					socket.setSoTimeout(10000);
					handler.handle(socket);
				} catch (Exception e) {
					// the client ended the connection or rejected the certificate
				}
			}
		});
		// A daemon thread, so a server left open does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads bytes up to a newline or the end of the stream and drops the newline; a carriage
	 * return stays at the end of the line.
	 */
	private static String readLine(InputStream in) throws Exception {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.append((char) c);
		}
		return line.toString();
	}
}
