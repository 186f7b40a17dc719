package com.norvovio.core.cache;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Installs a {@link TlsSocketFactory} as the default SSLSocketFactory of HttpsURLConnection
 * if it has not already been installed.
 */
public class SslInstaller {

  private static volatile boolean installed = false;

  /**
   * Sets the process-wide default used by HttpsURLConnection instances created afterwards. The
   * flag is set only after this succeeds, so a thrown exception lets a later call try again.
   */
  public static void install() throws KeyManagementException, NoSuchAlgorithmException {
    if (!installed) {
      HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(null));
      installed = true;
    }
  }
}
