/*
 * Converts objects to and from XML strings with JAXB, and builds a TLS SSLContext from JKS key and
 * trust stores read as classpath resources. createSSLContext loads both stores through
 * loadKeyStore and builds key and trust managers from them. It wraps the first X509 trust manager
 * in WrappingTrustManager, so a client presenting the certificate from an older key store is still
 * accepted. Checked failures from key setup are rethrown as KeyStoreException, so callers catch
 * fewer types.
 */
package com.obrivik.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public abstract class UpdateUtils {

	public static String marshalObject(final Object obj) throws JAXBException {
		// A new JAXBContext is built for the object's runtime class on each call, and the output
		// is indented XML.
		JAXBContext jc = JAXBContext.newInstance(obj.getClass());
		Marshaller m = jc.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		StringWriter sw = new StringWriter();
		m.marshal(obj, sw);
		return sw.toString();
	}

	public static <Type> Type unmarshalObject(final String xml, final Class<Type> type) throws JAXBException {
		StringReader sr = new StringReader(xml);
		JAXBContext jc = JAXBContext.newInstance(type);
		Unmarshaller u = jc.createUnmarshaller();
		// The cast is unchecked: if the XML root maps to another class, the failure shows up at
		// the caller's assignment, not here.
		@SuppressWarnings("unchecked")
		Type obj = (Type) u.unmarshal(sr);
		return obj;
	}

	/**
	 * Every check goes to the wrapped manager. The one exception is a failed client check, which
	 * is forgiven when the leaf certificate equals the one loaded from the older store.
	 */
	private static class WrappingTrustManager implements X509TrustManager {

		private final X509TrustManager fWrappedTrustManager;

		private Certificate fOldObriVikCertificate;

		public WrappingTrustManager(final X509TrustManager wrappedTrustManager) throws KeyStoreException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
			fWrappedTrustManager = wrappedTrustManager;
			// Certificate from the older key store, still accepted for clients
			KeyStore oldCertStore = UpdateUtils.loadKeyStore("com/obrivik/keystores/dq-obrivik1-keystore.jks");
			// The older store is read again for each wrapper, so every createSSLContext call that
			// has a trust store loads it once more.
			fOldObriVikCertificate = oldCertStore.getCertificate("dq-obrivik");
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			try {
				fWrappedTrustManager.checkClientTrusted(chain, authType);
			}
			catch (final Exception e) {
				// chain[0] is the peer's own certificate, so a chain that merely contains the
				// older certificate further up is still refused.
				if (!fOldObriVikCertificate.equals(chain[0])) {
					throw new CertificateException("Unknown certificate");
				}
			}
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			fWrappedTrustManager.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return fWrappedTrustManager.getAcceptedIssuers();
		}
	}

	public static SSLContext createSSLContext(final String ksPath, final String tsPath) throws NoSuchAlgorithmException, KeyStoreException, IOException {
		try {
			KeyManager keyMgrs[];
			if (ksPath != null) {
				KeyStore ks = loadKeyStore(ksPath);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, "<KEYSTORE_PASSWORD>".toCharArray());
				keyMgrs = kmf.getKeyManagers();
			}
			else {
				// An empty array gives the context no key material to present. Null trust managers
				// below instead let SSLContext.init use the platform default.
				keyMgrs = new KeyManager[0];
			}
			TrustManager trustMgrs[] = null;
			if (tsPath != null) {
				KeyStore ts = loadKeyStore(tsPath);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ts);
				trustMgrs = tmf.getTrustManagers();
				// Only the first manager is replaced; any others in the array pass through
				// unchanged.
				if (trustMgrs.length > 0 && trustMgrs[0] instanceof X509TrustManager) {
					trustMgrs[0] = new WrappingTrustManager((X509TrustManager) trustMgrs[0]);
				}
			}
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyMgrs, trustMgrs, null);
			return sslContext;
		}
		catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e);
		}
		catch (KeyManagementException e) {
			throw new KeyStoreException(e);
		}
	}

	public static KeyStore loadKeyStore(final String ksPath) throws IOException, KeyStoreException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		InputStream keyStoreInputStream = null;
		// With a null path the stream stays null, and KeyStore.load then yields an empty store.
		if (ksPath != null) {
			keyStoreInputStream = UpdateUtils.class.getClassLoader().getResourceAsStream(ksPath);
			if (keyStoreInputStream == null) {
				throw new IOException("KeyStore resource not found");
			}
		}
		try {
			keyStore.load(keyStoreInputStream, "<KEYSTORE_PASSWORD>".toCharArray());
		}
		catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException(e);
		}
		catch (CertificateException e) {
			throw new KeyStoreException(e);
		}
		finally {
			// The stream is closed whether or not loading succeeded, and exceptions from load
			// propagate after the close.
			if (keyStoreInputStream != null) {
				keyStoreInputStream.close();
			}
		}
		return keyStore;
	}
}
