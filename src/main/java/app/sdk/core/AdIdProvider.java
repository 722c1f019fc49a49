package app.sdk.core;

import com.android.sm.lib.network.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class AdIdProvider {

    /**
     * Close quietly, ignoring a null value and any failure to close.
     *
     * @param closeable The object to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the trust store file: the one javax.net.ssl.trustStore names, else the running Java's
     * lib/security/cacerts.
     *
     * @return The open file.
     * @throws IOException if the file cannot be opened
     */
    public static FileInputStream openKeyStoreFile() throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (TextUtils.ckIsEmpty(path)) {
            path = System.getProperty("java.home") + File.separator + "lib" + File.separator
                    + "security" + File.separator + "cacerts";
        }
        return new FileInputStream(path);
    }

    /**
     * Load the key store from the file, with javax.net.ssl.trustStorePassword when it is set.
     *
     * @param ks         The key store to load.
     * @param fileStream The trust store file.
     * @throws IOException              if the file cannot be read
     * @throws GeneralSecurityException if the store cannot be loaded
     */
    public static void loadKeyStore(KeyStore ks, FileInputStream fileStream)
            throws IOException, GeneralSecurityException {
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        ks.load(fileStream, password == null ? null : password.toCharArray());
    }

}
