// Stand-in for an HTTP event collector, for trying SplunkHttpsLogger here: it serves HTTPS on a
// loopback port, accepts a POST that carries the right token and a JSON object with an "event"
// member, prints its body and answers 200; anything else gets a 4xx. It indexes nothing.
// Run: java stubs/EventCollector.java <port> <token> <keystore.p12> <storepass>
// The key is self-signed, made by keytool as the README shows.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EventCollector {

    private static final Pattern EVENT_OBJECT = Pattern.compile("\\A\\s*\\{.*\"event\"\\s*:.*\\}\\s*\\z", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        char[] password = args[3].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "only POST is accepted");
            } else if (!("Splunk " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 403, "invalid token");
            } else if (!EVENT_OBJECT.matcher(body).matches()) {
                answer(exchange, 400, "body should be a JSON object with an event member");
            } else {
                synchronized (EventCollector.class) {
                    System.out.println(body);
                }
                answer(exchange, 200, "ok");
            }
        });
        server.start();
        System.out.println("event collector stand-in listening on https://localhost:" + port + "/");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = ("{\"text\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
