/*
 * Makes a self-signed key with the running JDK's keytool, serves HTTPS on a loopback port with it,
 * and checks the request that SplunkHttpsLogger posts. The handler stores the Authorization header
 * and body in two fields, which the assertions read once the log call returns. It answers 200 only
 * for the expected token and 403 otherwise, which lets one server test both outcomes of
 * failOnError. A socket that accepts connections but never answers checks that a send gives up
 * instead of hanging.
 */
package edu.fenmeno.sage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplunkHttpsLoggerTest {

    private String authorization;
    private String body;

    @Test
    void postsWrappedEventWithTokenAndFailsOnOtherAnswers(@TempDir Path dir) throws Exception {
        char[] password = "changeit".toCharArray();
        Path keystore = dir.resolve("test.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit status means no keystore was written, so the test stops here rather than
        // failing later while loading it.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store is the same keystore, so the generated certificate is the one anchor
        // that makes the server's chain trusted.
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This sets the process-wide default factory for HttpsURLConnection, and it stays set for
        // later tests in the same JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 makes the system pick a free port, which is read back through getAddress() to
        // build the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/services/collector", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "{\"text\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            // Only the exact header "Splunk tok" gets 200, so a logger built with "wrong" receives
            // 403.
            exchange.sendResponseHeaders("Splunk tok".equals(authorization) ? 200 : 403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "https://localhost:" + server.getAddress().getPort() + "/services/collector";
            // The assertions read the fields right after this call, so they depend on the call
            // having waited for the server's answer.
            new SplunkHttpsLogger(url, "main", "tests", "tok", true).logBegin("app", "k", "v");
            assertEquals("Splunk tok", authorization);
            JsonObject posted = JsonParser.parseString(body).getAsJsonObject();
            assertEquals("_json", posted.get("sourcetype").getAsString());
            assertEquals("tests", posted.get("source").getAsString());
            assertEquals("main", posted.get("index").getAsString());
            JsonObject event = posted.getAsJsonObject("event");
            assertEquals("app", event.get(Usage.KEY_APP).getAsString());
            assertEquals(Usage.EVENT_BEGIN, event.get(Usage.KEY_EVENT).getAsString());
            assertEquals(System.getProperty("user.name"), event.get(Usage.KEY_USER).getAsString());
            assertEquals(ProcessHandle.current().pid(), event.get(Usage.KEY_PID).getAsLong());
            assertEquals("v", event.get("k").getAsString());
            // Only checks that the memory member exists and is numeric, since getAsLong fails on a
            // missing or non-numeric member.
            event.get(Usage.KEY_MEM).getAsLong();

            assertThrows(RuntimeException.class,
                    () -> new SplunkHttpsLogger(url, "main", "tests", "wrong", true).logEnd("app"));
            // The same 403 answer must not throw when failOnError is false.
            new SplunkHttpsLogger(url, "main", "tests", "wrong", false).logEnd("app");

            // This socket accepts TCP connections into its backlog but never reads, so the TLS
            // handshake gets no reply, and the test passes only if the logger throws within ten
            // seconds.
            try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
                String silentUrl = "https://127.0.0.1:" + silent.getLocalPort() + "/services/collector";
                assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(RuntimeException.class,
                        () -> new SplunkHttpsLogger(silentUrl, "main", "tests", "tok", true).logEnd("app")));
            }
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
