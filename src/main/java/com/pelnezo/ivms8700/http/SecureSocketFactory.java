/*
 * Apache HttpClient SSL socket factory that pins trust to one certificate taken from a key store
 * by alias. A static block probes a default SSL socket once to collect the protocols whose names
 * lack SSL and, below Lollipop, a cipher list; every socket this factory creates gets those
 * settings. The constructor extracts and date-checks the certificate, then builds a TLS context
 * whose trust manager verifies each server certificate against the pinned certificate's public
 * key. Both createSocket variants produce their sockets from that context.
 */
package com.pelnezo.ivms8700.http;

import android.os.Build;
import android.util.Log;

import com.pelnezo.ivms8700.config.ApiConfig;
import com.loopj.android.http.AsyncHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory that trusts the certificate stored in the given key store
 * under the given alias.
 * 
 * 
 */
public class SecureSocketFactory extends SSLSocketFactory {
	private final SSLContext sslContext;
	private final X509Certificate[] trustedCertificates;
	/**
	 * Filled once by the static block and shared by all instances; a null value leaves the
	 * socket's own defaults in place.
	 */
	static String[] enabledProtocols = null;
	static String[] enabledCipherSuites = null;

	static {
	    SSLSocket socket = null;
		try {
			// A throwaway, unconnected socket from the default factory, used only to read the
			// supported and enabled protocols and ciphers; it is closed in finally.
			socket = (SSLSocket) getSocketFactory().createSocket();
			if (socket != null) {
				List<String> protocols = new LinkedList<String>();
				for (String protocol : socket.getSupportedProtocols()) {
					// Example: from TLSv1, TLSv1.1, TLSv1.2 and SSLv3, only the three TLS entries
					// remain, because the check upper-cases the name first.
					if (!protocol.toUpperCase().contains("SSL")) {
						protocols.add(protocol);
					}
				}
				enabledProtocols = protocols.toArray(new String[protocols
						.size()]);

				// On Lollipop and above, enabledCipherSuites stays null, so applyTlsSettings
				// leaves the cipher suites at the platform defaults.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					String[] ciphersDeaultSuites = new String[] {
							"TLS_RSA_WITH_AES_256_GCM_SHA384",
							"TLS_RSA_WITH_AES_128_GCM_SHA256",
							"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
							"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
							"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
							"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
							"TLS_ECHDE_RSA_WITH_AES_128_GCM_SHA256",
							"TLS_RSA_WITH_3DES_EDE_CBC_SHA",
							"TLS_RSA_WITH_AES_128_CBC_SHA",
							"TLS_RSA_WITH_AES_256_CBC_SHA",
							"TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
							"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
							"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
							"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA" };

					List<String> preferredCiphers = Arrays
							.asList(ciphersDeaultSuites);
					List<String> supportedCiphersList = Arrays.asList(socket
							.getSupportedCipherSuites());
					// The result is the union of the preferred suites that the socket supports and
					// the suites it already enables. Unsupported preferred names are dropped, and
					// because it is a HashSet, no preference order survives.
					HashSet<String> set = new HashSet<String>(preferredCiphers);
					set.retainAll(supportedCiphersList);
					set.addAll(new HashSet<String>(Arrays.asList(socket
							.getEnabledCipherSuites())));

					enabledCipherSuites = set.toArray(new String[set.size()]);
				}
			}
		} catch (IOException e1) {
            // An IO failure here fails class initialisation, so no instance can be created
            // afterward.
            throw new RuntimeException(e1);
		} finally {
		    if (socket != null) {
		        try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		    }
		}
	}

	/**
	 * trusted is the alias of the pinned certificate. super(keyStore) configures the Apache base
	 * class from the store, but the sockets this class returns come from sslContext.
	 */
	public SecureSocketFactory(KeyStore keyStore, String trusted)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException, CertificateException {
		super(keyStore);
		Certificate embedCertificate = keyStore.getCertificate(trusted);
		// Encoding and re-parsing produces an X509Certificate whatever type the key store
		// returned. For an unknown alias getCertificate returns null, and the getEncoded call then
		// throws.
		InputStream is = new ByteArrayInputStream(
				embedCertificate.getEncoded());
		CertificateFactory f = CertificateFactory.getInstance("X.509");
		X509Certificate embedded = (X509Certificate) f.generateCertificate(is);
		AsyncHttpClient.silentCloseInputStream(is);

		if (embedded == null) {
			throw new java.security.cert.CertificateException(
					"Embedded SSL certificate has expired.");
		}

		// Throws if the pinned certificate is expired or not yet valid, so construction fails
		// outside its validity window.
		embedded.checkValidity();
		X509Certificate[] calist = { embedded };
		trustedCertificates = calist;
		SSLContext.getDefault();
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain,
					String authType) {
				// Not validating client certificates.
			}

			@Override
			public void checkServerTrusted(X509Certificate chain[],
					String authType) throws java.security.cert.CertificateException {
				// ApiConfig.minVersion is parsed as a number: below 2.6 any chain is accepted with
				// no checks, and a non-numeric value throws NumberFormatException out of the
				// handshake.
				if(Double.valueOf(ApiConfig.minVersion)<2.6){
					//低于2.6版本不校验服务器证书
					return;
				}
				// Argument and signature problems are collected into one exception and rethrown at
				// the end as a CertificateException.
				Exception exception = null;

				if (chain == null || chain.length == 0) {
					exception = new CertificateException(
							"Certificate chain is invalid.");
				} else if (authType == null || authType.length() == 0) {
					exception = new CertificateException(
							"Authentication type is invalid.");
				} else {
					Log.i("SecureSocketFactory", "Chain includes "
					+ chain.length + " certificates.");
					try {
						for (X509Certificate cert : chain) {
							Log.i("SecureSocketFactory",
									"Server Certificate Details:");
							Log.i("SecureSocketFactory",
									"---------------------------");
							Log.i("SecureSocketFactory",
									"IssuerDN: "
											+ cert.getIssuerDN().toString());
							Log.i("SecureSocketFactory",
									"SubjectDN: "
											+ cert.getSubjectDN().toString());
							Log.i("SecureSocketFactory",
									"Serial Number: " + cert.getSerialNumber());
							Log.i("SecureSocketFactory",
									"Version: " + cert.getVersion());
							Log.i("SecureSocketFactory",
									"Not before: "
											+ cert.getNotBefore().toString());
							Log.i("SecureSocketFactory",
									"Not after: "
											+ cert.getNotAfter().toString());
							Log.i("SecureSocketFactory",
									"---------------------------");

							// Every certificate in the chain, not only the leaf, must be valid now
							// and signed by the pinned key. Failures from checkValidity and
							// CertificateExceptions from verify propagate directly and skip the
							// error log below.
							cert.checkValidity();
							cert.verify(embedCertificate.getPublicKey());

						}
					} catch (InvalidKeyException e) {
						exception = e;
					} catch (NoSuchAlgorithmException e) {
						exception = e;
					} catch (NoSuchProviderException e) {
						exception = e;
					} catch (SignatureException e) {
						exception = e;
					}
				}

				if (exception != null) {
					Log.e("SecureSocketFactory", "Certificate error", exception);
					throw new java.security.cert.CertificateException(exception);
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// Advertises only the pinned certificate as an accepted issuer.
				return trustedCertificates;
			}
		} }, null);

		// Strict hostname checking by default; a caller can replace the verifier afterwards, as
		// ApiClient does.
		setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	}

	/**
	 * Applied to every socket this factory returns. Cipher suites are overridden only below
	 * Lollipop, matching how the static block filled them.
	 */
	private void applyTlsSettings(SSLSocket socket) {
		if (enabledProtocols != null) {
			socket.setEnabledProtocols(enabledProtocols);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (enabledCipherSuites != null) {
				socket.setEnabledCipherSuites(enabledCipherSuites);
			}
		}
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// Runs before wrapping, so the underlying socket's address already carries the requested
		// host name when the SSL layer reads it.
		setHostNameOnSocket(socket, host);
		Socket ssl = sslContext.getSocketFactory().createSocket(socket, host,
				port, autoClose);
		if (ssl instanceof SSLSocket) {
			applyTlsSettings((SSLSocket) ssl);
		}
		return ssl;
	}

	@Override
	public Socket createSocket() throws IOException {
		Socket ssl = sslContext.getSocketFactory().createSocket();
		if (ssl instanceof SSLSocket) {
			applyTlsSettings((SSLSocket) ssl);
		}
		return ssl;
	}

	/**
	 * Setting the {@link java.net.InetAddress}'s field hostName to the
	 * target will allow for the HttpRequest send to the correct destination ip
	 * 
	 * @param socket
	 *            Socket to set the hostname
	 * @param hostname
	 *            Address of DNS name of the socket
	 */
	private void setHostNameOnSocket(Socket socket, String hostname) {
		try {
			// Build.VERSION.SDK is the API level as a string. A parse failure or reflection error
			// is swallowed, leaving the address unchanged.
			if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 4) {
				Field f = InetAddress.class.getDeclaredField("hostName");
				f.setAccessible(true);
				// Changing the value of the private field inside the
				// Java.net.InetAddress created object...
				f.set(socket.getInetAddress(), hostname);
			}
		} catch (Exception e) {
		}
	}

}
