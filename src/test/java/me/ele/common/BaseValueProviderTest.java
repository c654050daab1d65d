/*
 * Tests BaseValueProvider under Robolectric: process-wide ids that wrap, the last location saved
 * and read back, the channel, and an SSLSocketFactory whose trust can come from a certificate
 * carried in a PNG's "mtCt" chunk. setUp hands the Robolectric application to Application before
 * each test. The SSL test builds its own HTTPS server, PKCS12 trust store and PNG, and swaps the
 * app's Resources so any raw resource read returns that PNG.
 */
package me.ele.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import me.ele.foundation.Application;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BaseValueProviderTest {

    @Before
    public void setUp() {
        Application.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void idsStayWithinTheProcessAndWrapAfter10000() {
        // The start id is fixed for the process, so two reads agree, while nextId counts up by one
        // each call.
        assertEquals(BaseValueProvider.startId(), BaseValueProvider.startId());
        final int first = BaseValueProvider.nextId();
        assertEquals(first + 1, BaseValueProvider.nextId());

        // Forces the shared counter to its upper bound: the next id is 10000 itself and the one
        // after wraps to 0. The counter stays changed for later tests in the same process.
        ReflectionHelpers.<AtomicInteger>getStaticField(BaseValueProvider.class, "id").set(10000);
        assertEquals(10000, BaseValueProvider.nextId());
        assertEquals(0, BaseValueProvider.nextId());
    }

    @Test
    public void locationIsSavedAndReadBack() {
        BaseValueProvider.saveLocation(121.5f, 31.2f);
        // A zero delta demands the exact float back, with no rounding through another type.
        assertEquals(121.5f, BaseValueProvider.getLastLongitude(), 0f);
        assertEquals(31.2f, BaseValueProvider.getLastLatitude(), 0f);
    }

    @Test
    public void channelIsTheAppsAsset() {
        // Resets the cached flag so channel() reads the channel afresh instead of returning a
        // value cached by an earlier test.
        ReflectionHelpers.setStaticField(BaseValueProvider.class, "initChannel", false);
        assertEquals("example-channel", BaseValueProvider.channel());
    }

    @Test
    public void sslTrustsTheCertificateInTheLogoChunks() throws Exception {
        // A self-signed certificate for "localhost", so handshakes fail unless something trusts it
        // explicitly.
        final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        final MockWebServer server = new MockWebServer();
        // The false argument means the server does not act as a tunnelling proxy; it serves TLS
        // directly with the held certificate.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // One response is queued, though the test only performs TLS handshakes.
        server.enqueue(new MockResponse());
        server.start();
        try {
            // The placeholder logo holds no certificate, so the default trust applies, which lacks
            // this one until the default trust store holds it.
            try {
                handshake(server);
                fail("trusted without a certificate");
            } catch (SSLHandshakeException expected) {
            }
            // Second step: with the certificate in a PKCS12 file named by the
            // javax.net.ssl.trustStore properties, the factory's default trust accepts it.
            final File trustStore = File.createTempFile("trust", ".p12");
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // load(null) creates an empty keystore rather than reading one from a file.
            keyStore.load(null);
            keyStore.setCertificateEntry("test", certificate.certificate());
            try (OutputStream out = new FileOutputStream(trustStore)) {
                keyStore.store(out, "test".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "test");
            try {
                handshake(server);
            } finally {
                // Cleared in finally so later handshakes, and later tests, no longer see this
                // trust store.
                System.clearProperty("javax.net.ssl.trustStore");
                System.clearProperty("javax.net.ssl.trustStorePassword");
            }

            // Third step: Application now holds a Context whose raw resource is a PNG carrying the
            // certificate, and the handshake must succeed with the trust-store properties gone.
            Application.init(withLogo(pngWithCertificate(certificate.certificate().getEncoded())));
            handshake(server);
        } finally {
            server.shutdown();
        }
    }

    private static void handshake(MockWebServer server) throws IOException {
        // A certificate the factory does not trust makes startHandshake throw; the
        // peer-certificate check confirms a session was actually set up.
        try (SSLSocket socket = (SSLSocket) BaseValueProvider.sslSocketFactory().createSocket(server.getHostName(), server.getPort())) {
            socket.startHandshake();
            assertNotNull(socket.getSession().getPeerCertificates());
        }
    }

    /**
     * Builds a minimal PNG: the signature, one mtCt chunk holding the DER bytes, then an empty
     * IEND chunk, with both CRC fields written as zero and no IHDR chunk.
     */
    private static byte[] pngWithCertificate(byte[] der) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // The chunk length counts only the data bytes, not the type or CRC.
        out.writeInt(der.length);
        // The chunk type that SSL reads: "mtCt", a private ancillary chunk as PNG names them.
        out.writeBytes("mtCt");
        out.write(der);
        // CRC of the mtCt chunk.
        out.writeInt(0);
        // Length of the IEND chunk, which has no data.
        out.writeInt(0);
        out.writeBytes("IEND");
        // CRC of the IEND chunk.
        out.writeInt(0);
        return bytes.toByteArray();
    }

    /**
     * Overrides getApplicationContext to return the wrapper itself; Application.init calls
     * getApplicationContext, so without this it would unwrap to the plain app and lose the swapped
     * Resources.
     */
    private static Context withLogo(final byte[] png) {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // Any raw resource id returns the same PNG as a fresh stream on each call, so the
                // test does not depend on which id is opened.
                return new ByteArrayInputStream(png);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
