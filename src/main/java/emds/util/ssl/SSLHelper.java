package emds.util.ssl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Creates the SSL contexts of the cell connections.
 */
public class SSLHelper {

	/**
	 * the self-signed key that the server side uses when no key store is given
	 */
	private static final String DEFAULT_KEYSTORE = "cellcom.p12";

	private static final char[] DEFAULT_KEYSTORE_PASSWORD = "cellcom".toCharArray();

	/**
	 * @param keyStore - the key of this side, or null for none
	 * @param keyPassword - the password of that key
	 * @param trustStore - the certificates trusted, or null for the JDK's
	 * @param useTruststore - false: the peer's certificate is accepted without a trust store
	 */
	public SSLContext createClientContext(KeyStore keyStore, char[] keyPassword, KeyStore trustStore, boolean useTruststore)
			throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyStore == null ? null : keyManagers(keyStore, keyPassword).getKeyManagers(),
				useTruststore ? trustManagers(trustStore) : new TrustManager[] { new AcceptingTrustManager() }, null);
		return context;
	}

	/**
	 * @param keyStore - the key of the server side, or null for the shipped self-signed key
	 * @param useTruststore - true: the JDK's trusted certificates are used to check client certificates
	 */
	public SSLContext createServerContext(KeyStore keyStore, boolean useTruststore) throws Exception {
		char[] password = DEFAULT_KEYSTORE_PASSWORD;
		if (keyStore == null) {
			keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = SSLHelper.class.getResourceAsStream(DEFAULT_KEYSTORE)) {
				keyStore.load(in, password);
			}
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers(keyStore, password).getKeyManagers(), useTruststore ? trustManagers(null) : null, null);
		return context;
	}

	private KeyManagerFactory keyManagers(KeyStore keyStore, char[] password) throws Exception {
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, password);
		return factory;
	}

	private TrustManager[] trustManagers(KeyStore trustStore) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trustStore);
		return factory.getTrustManagers();
	}

	private static class AcceptingTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
