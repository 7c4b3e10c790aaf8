package com.solmeno.id3.sdk.utils;

import android.content.Context;

import com.solmeno.id3.sdk.ID3Sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust material for the cloud's TLS connections (HTTPS and MQTT over SSL).
 */
public class CertificateUtils {

    /**
     * A BKS trust store with the server certificate, supplied at runtime as this file in the
     * app's files dir. It takes priority over the bundled R.raw trust stores.
     */
    public static final String SERVER_TRUSTED_CERTIFICATE_FILE = "server_trusted.bks";

    /**
     * The bytes of the runtime trust store, or null when none was supplied. (NoSuchProviderException
     * is part of the contract MQManager catches; reading the file does not raise it.)
     */
    public static byte[] getServerTrustedCertificate() throws IOException, NoSuchProviderException {
        Context context = ID3Sdk.getInstance().application;
        if (context == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), SERVER_TRUSTED_CERTIFICATE_FILE);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The X.509 trust manager of a BKS trust store; the stream is closed.
     */
    public static X509TrustManager getTrustManager(InputStream truststore, String password)
            throws GeneralSecurityException, IOException {
        KeyStore trustStore = KeyStore.getInstance("BKS");
        try {
            trustStore.load(truststore, password.toCharArray());
        } finally {
            truststore.close();
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }

    /**
     * A TLS socket factory that trusts only the given trust manager's certificates.
     */
    public static SSLSocketFactory getSSLSocketFactory(X509TrustManager trustManager) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        return sslContext.getSocketFactory();
    }
}
