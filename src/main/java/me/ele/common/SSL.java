/*
 * Builds a TLS socket factory whose trust comes from X.509 certificates carried in chunks of a
 * bundled PNG raw resource, falling back to the platform default trust store. get() loads the key
 * store through loadKeyStore and hands it to loadSSLFactory. Failures in either step are swallowed
 * so that the fallback runs, and only a failure on the default path surfaces, as an
 * AssertionError.
 */
package me.ele.common;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import me.ele.foundation.Application;
import me.ele.foundation.R;
import me.ele.util.IOUtils;
import me.ele.util.MTPngReader;

public class SSL {

    /**
     * Chunk type compared against each block's type; only blocks with this type are parsed as
     * certificates.
     */
    private static final int MTCT = 1836335988;

    public static SSLSocketFactory get() {
        final Context context = Application.getApplicationContext();
        KeyStore keyStore = null;
        if (context != null) {
            try {
                // Catches Exception, not just the declared types, so a ClassCastException or any
                // runtime error from the reader also leads to the fallback.
                keyStore = loadKeyStore(context);
            } catch (Exception ignore) {
            }
        }

        SSLSocketFactory factory = null;
        if (keyStore != null) {
            try {
                factory = loadSSLFactory(keyStore);
            } catch (GeneralSecurityException ignore) {
            }
        }

        // Reached when there is no context, the resource could not be read or holds no valid
        // certificate, or the factory could not be built from it. A null key store makes the
        // TrustManagerFactory use the system default trust store.
        if (factory == null) {
            try {
                factory = loadSSLFactory(null);
            } catch (GeneralSecurityException e) {
                throw new AssertionError("no TLS");
            }
        }

        return factory;
    }

    private static SSLSocketFactory loadSSLFactory(KeyStore keyStore) throws GeneralSecurityException {
        final String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
        trustManagerFactory.init(keyStore);

        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        // Null key managers and a null random source let SSLContext use its defaults; trust is the
        // only part configured here.
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);

        return sslContext.getSocketFactory();
    }

    private static KeyStore loadKeyStore(Context context) throws GeneralSecurityException, IOException {
        MTPngReader reader = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, which is needed before entries can be
            // added.
            keyStore.load(null);
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");

            final InputStream inputStream = context.getResources().openRawResource(R.raw.foundation_logo);
            reader = new MTPngReader(inputStream);

            int index = 0;
            MTPngReader.ChunkBlock block;
            while (true) {
                // readBlock returns null at the end of the stream, which ends the loop.
                block = reader.readBlock();
                if (block == null) {
                    break;
                }
                if (block.type == MTCT) {
                    final X509Certificate ca = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(block.data));

                    try {
                        // Expired or not-yet-valid certificates are skipped before the index is
                        // incremented, so aliases stay consecutive: mt_0, mt_1, and so on.
                        ca.checkValidity();
                    } catch (CertificateException ignore) {
                        continue;
                    }

                    keyStore.setCertificateEntry("mt_" + (index++), ca);
                }
            }

            // A store without a valid certificate would trust nothing, so get() falls back to
            // default trust instead.
            return keyStore.size() > 0 ? keyStore : null;
        } finally {
            // Closes the reader even when parsing throws; the exception still propagates to get(),
            // which then falls back.
            IOUtils.closeQuietly(reader);
        }
    }
}
