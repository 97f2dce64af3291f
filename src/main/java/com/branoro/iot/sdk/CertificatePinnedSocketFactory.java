/*
 * Builds an SSLSocketFactory that pins the server to the public key of one X.509 certificate read
 * from the app's assets through the SdkConfig context. The certificate is loaded and checked for
 * validity. It is then wrapped in a single X509TrustManager whose server check walks the presented
 * chain, and that manager is handed to createSslContext. Host names are checked by the platform's
 * default HttpsURLConnection verifier. Every failure, from the asset read to a null context, ends
 * in a null factory rather than an exception.
 */
package com.branoro.iot.sdk;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class CertificatePinnedSocketFactory extends TlsHostnameVerifier {

    private String assetFile = "";

    @Override
    public final boolean verify(String hostname, SSLSession sslSession) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }

    @Override
    public final SSLSocketFactory getSocketFactory() {
        InputStream caInput = null;

        try {
            AssetManager assetManager = SdkConfig.getInstance().context.getAssets();
            caInput = assetManager.open(assetFile);
            final Certificate certificate;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Reassigning caInput to the buffered wrapper makes the finally block close the
            // wrapper, which also closes the asset stream beneath it.
            caInput = new BufferedInputStream(caInput);
            certificate = cf.generateCertificate(caInput);

            if (certificate == null) {
                return null;
            }

            ((X509Certificate) certificate).checkValidity();
            final X509Certificate[] x509Certificates = {(X509Certificate) certificate};

            // Create a TrustManager that accepts a chain only if it is linked by signatures from the server certificate
            // up to a certificate carrying the bundled certificate's public key.
            TrustManager[] trustManagers = new X509TrustManager[1];
            trustManagers[0] = new X509TrustManager() {

                final private X509Certificate cert = (X509Certificate) certificate;

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    if (x509Certificates == null) {
                        throw new CertificateException("X509Certificate array is null");
                    }

                    if (!(x509Certificates.length > 0)) {
                        throw new CertificateException("X509Certificate is empty");
                    }

                    boolean isValidCert = false;

                    byte[] key = cert.getPublicKey().getEncoded();
                    // For a chain [leaf, intermediate, root] with the pinned key on the
                    // intermediate, step 0 finds the leaf valid and its key different, then
                    // verifies its signature with the intermediate's key; step 1 matches the key
                    // and accepts. An expired certificate or a failed signature stops the walk
                    // before any match, and so does reaching the last certificate without one.
                    for (int i = 0; i < x509Certificates.length; i++) {
                        X509Certificate x509Certificate = x509Certificates[i];
                        try {
                            x509Certificate.checkValidity();
                            byte[] publicKey = x509Certificate.getPublicKey().getEncoded();
                            if (Arrays.equals(publicKey, key)) {
                                isValidCert = true;
                                break;
                            }
                            if (i + 1 >= x509Certificates.length) {
                                break;
                            }
                            x509Certificate.verify(x509Certificates[i + 1].getPublicKey());
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    if (!isValidCert) {
                        throw new CertificateException("PublicKey is Invalid.");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Reports the bundled certificate as the only accepted issuer.
                    return x509Certificates;
                }
            };

            // Create an SSLContext that uses our TrustManager
            SSLContext context = createSslContext(trustManagers);
            // A null context from createSslContext falls through to the null return below.
            if (context != null) return context.getSocketFactory();

        } catch (CertificateException | IOException e) {
            // Also catches expiry of the bundled certificate, because the exceptions thrown by
            // checkValidity are CertificateException subclasses; the method then returns null.
            e.printStackTrace();
        } finally {
            try {
                if (caInput != null) {
                    caInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
