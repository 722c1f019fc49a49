/*
 * Provides one shared X509 trust manager that passes every check to the first X509TrustManager a
 * TrustManagerFactory yields. The constructor builds that factory from a JKS key store loaded
 * through AdIdProvider; if no JKS store type exists, it uses the default algorithm with the
 * default trust store. getInstance creates the shared instance lazily and returns null when
 * construction fails.
 */
package app.network.http;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.sdk.core.AdIdProvider;

/**
 * The X509 certificate trust manager.
 * <p>In order to enable the TLS, and verify the certificate,
 * use this trust manager to do verify.</p>
 */
public class CustomTrustManager implements X509TrustManager {

    /**
     * volatile makes the double-checked locking in getInstance safe, so no thread sees a partly
     * built instance.
     */
    public static volatile CustomTrustManager instance;
    /**
     * Set once in the constructor; all three overrides forward to it.
     */
    public X509TrustManager delegate;

    /**
     * Construction method.
     *
     * @throws Exception if no X509 trust manager can be found
     */
    public CustomTrustManager() throws Exception {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("JKS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starting empty means that a failed key store load leaves nothing to pick, which leads to
        // the exception at the end.
        TrustManager tms[] = new TrustManager[]{};
        if (ks != null) {
            FileInputStream fileStream = null;
            try {
                fileStream = AdIdProvider.openKeyStoreFile();
                AdIdProvider.loadKeyStore(ks, fileStream);
                TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(
                        "SunX509", "SunJSSE");
                tmFactory.init(ks);
                tms = tmFactory.getTrustManagers();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                AdIdProvider.closeQuietly(fileStream);
            }
        } else {
            // Exceptions from this default-store branch are not caught, so they propagate out of
            // the constructor.
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmFactory.init((KeyStore) null);
            tms = tmFactory.getTrustManagers();
        }
        // The first X509TrustManager in the factory's array is used and any later ones are
        // ignored.
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                this.delegate = (X509TrustManager) tms[i];
                return;
            }
        }
        throw new Exception("Couldn't initialize");
    }

    /**
     * Get the instance of this class.
     *
     * @return The instance.
     */
    public static CustomTrustManager getInstance() {
        if (instance == null) {
            synchronized (CustomTrustManager.class) {
                // The second check, made inside the lock, lets only one thread construct the
                // instance.
                if (instance == null) {
                    try {
                        instance = new CustomTrustManager();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The instance stays null, so a later call tries construction again
                        // instead of caching the failure.
                        instance = null;
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

}
