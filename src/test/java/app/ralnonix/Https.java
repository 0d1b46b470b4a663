/*
 * Runs a local https server for tests that fetch over the network. The constructor has the JDK's
 * keytool make a one-day RSA key pair for 127.0.0.1. It loads that store as both key and trust
 * material and installs the resulting context as the default for every HttpsURLConnection in the
 * JVM. It then starts the server on a free port. Tests put bytes into files under a path, build
 * addresses with url, and stop the server with close.
 */
package app.ralnonix;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An https server on 127.0.0.1 with a certificate made for this run, which only this JVM's
 * https connections trust. It serves whatever bytes a test puts under a path.
 */
final class Https implements AutoCloseable {

  /**
   * Keyed by request path. It is a ConcurrentHashMap because the server's handler reads it on the
   * server's own thread while a test writes it.
   */
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final HttpsServer server;

  Https() throws Exception {
    File dir = Files.createTempDirectory("la-https").toFile();
    File store = new File(dir, "test.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
      "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1",
      "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
      "-keystore", store.getPath(), "-storepass", "testpass").inheritIO().start();
    if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      ks.load(in, "testpass".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "testpass".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // Installed before any test connection opens, since a connection takes the default factory
    // when it is created.
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

    // Port 0 lets the system pick a free port; url reads back the port actually bound.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", ex -> {
      byte[] body = files.get(ex.getRequestURI().getPath());
      // A length of -1 sends no body, so an unknown path gets an empty 404.
      ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
      ex.close();
    });
    server.start();
  }

  String url(String path) {
    return "https://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Override
  public void close() {
    // A delay of 0 stops at once without waiting for open exchanges.
    server.stop(0);
  }
}
