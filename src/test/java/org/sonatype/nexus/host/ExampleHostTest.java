package org.sonatype.nexus.host;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Starts the host with the example's wiring (example/host.properties, no firewall audit) on a free port and a temp
 * work folder, and downloads one asset of the maven2 proxy through the view chain.
 */
class ExampleHostTest
{
  private static final String JAR = "org/example/demo-lib/1.0/demo-lib-1.0.jar";

  @TempDir
  Path work;

  @Test
  void servesAProxiedAssetThroughTheViewChain() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    HostConfig config = HostConfig.load(Paths.get("example/host.properties"));
    config.getProperties().setProperty("port", String.valueOf(port));
    config.getProperties().setProperty("baseUrl", "http://127.0.0.1:" + port);
    config.getProperties().setProperty("workDir", work.toString());
    config.getProperties().setProperty("firewall.audit", "");
    // ExampleHost is in the unnamed package, which cannot be imported
    Host host = (Host) Class.forName("ExampleHost").getMethod("create", HostConfig.class).invoke(null, config);
    host.start();
    try {
      HttpClient http = HttpClient.newHttpClient();
      String base = "http://127.0.0.1:" + port + "/repository/maven-proxy/";
      HttpResponse<byte[]> found = http.send(HttpRequest.newBuilder(URI.create(base + JAR)).build(),
          HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, found.statusCode());
      assertArrayEquals(Files.readAllBytes(Paths.get("example/remote/maven2", JAR)), found.body());

      HttpResponse<byte[]> missing = http.send(HttpRequest.newBuilder(URI.create(base + "org/example/none.jar")).build(),
          HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(404, missing.statusCode());
    }
    finally {
      host.stop();
    }
  }
}
