/*
 * An SSLSocketFactory that hands socket creation to a TLSv1.2 SSLContext and sets the enabled
 * protocols of every SSLSocket it returns to TLSv1.1 and TLSv1.2. Each of the five createSocket
 * overloads passes its arguments on unchanged and runs the result through enableTls12. Cipher
 * suite queries go straight to the delegate.
 */
package com.norvovio.core.cache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

  private final SSLSocketFactory delegate;

  public TlsSocketFactory(TrustManager[] pTrustManagers) throws KeyManagementException, NoSuchAlgorithmException {
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    // No key managers are given. A null trust manager array makes the context use the platform's
    // default trust managers.
    context.init(null, pTrustManagers, new SecureRandom());
    delegate = context.getSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    // This overload layers a socket over an existing one, and autoClose is passed on unchanged.
    return enableTls12(delegate.createSocket(socket, host, port, autoClose));
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
          throws IOException {
    return enableTls12(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
          throws IOException {
    return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
  }

  /**
   * Only the enabled protocol list changes, and it replaces whatever the delegate had enabled.
   * Null sockets and sockets that are not SSLSockets come back as they are.
   */
  private Socket enableTls12(Socket socket) {
    if (socket != null && (socket instanceof SSLSocket)) {
      ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
    }
    return socket;
  }
}
