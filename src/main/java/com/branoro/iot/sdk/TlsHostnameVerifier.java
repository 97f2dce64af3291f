/*
 * Base for hostname verifiers that also supply a socket factory. createSslContext builds a TLS
 * context from the given trust managers.
 */
package com.branoro.iot.sdk;

import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public abstract class TlsHostnameVerifier implements HostnameVerifier {

  public abstract SSLSocketFactory getSocketFactory();

  protected static SSLContext createSslContext(final TrustManager[] tm) {
    try {
      final SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, tm, null);
      return sslContext;

    } catch (GeneralSecurityException e) {
      e.printStackTrace();
    }
    // Reached only when getInstance or init throws, so callers must check the result for null.
    return null;
  }
}
