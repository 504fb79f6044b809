/*
 * Tests the static Usage entry points and UsageLoggerBuilder against sockets on the loopback
 * address. Usage keeps its settings in static state, so every test starts from what clear() leaves
 * and must not depend on test order. The tests cover parsing of properties, rejection of bad
 * values without losing earlier ones, one datagram per event over UDP, and one connection per
 * event over TCP. They also cover the NullLogger used when no host is set, refusal of HTTPS by the
 * builder, and whether a failed send throws according to failOnError.
 */
package edu.fenmeno.sage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class UsageTest {

    @AfterEach
    void clear() {
        // Without this reset, a host or protocol set in one test would reach the next one.
        Usage.clear();
    }

    private static Properties props(String name, String value) {
        Properties p = new Properties();
        p.setProperty(name, value);
        return p;
    }

    /**
     * Checks both the exception type and that its message names the property, as the messages
     * built with String.format do.
     */
    private static void assertRejected(Executable call, String propName) {
        assertTrue(assertThrows(SagePropertyException.class, call).getMessage().contains(propName));
    }

    @Test
    void propertiesConfigureDefaultsAndBadValuesAreNotStored() {
        Properties p = props(Usage.SERVER_PROP_NAME, "localhost");
        // The spaces and mixed case check that values are trimmed and that the protocol and the
        // "FALSE" flag are read without regard to case.
        p.setProperty(Usage.PORT_PROP_NAME, " 1234 ");
        p.setProperty(Usage.PROTOCOL_PROP_NAME, " Tcp ");
        p.setProperty(Usage.FAIL_ON_ERROR_PROP_NAME, "FALSE");
        Usage.setProperties(p);
        assertEquals("localhost", Usage.getServerHost());
        assertEquals(1234, Usage.getServerPort());
        assertEquals(Protocol.TCP, Usage.getProtocol());
        assertFalse(Usage.getFailOnError());

        // Each bad value is applied on its own; a blank host, a non-integer, 65536 (one above the
        // upper bound) and an unknown protocol or flag must each throw.
        assertRejected(() -> Usage.setProperties(props(Usage.SERVER_PROP_NAME, " ")), Usage.SERVER_PROP_NAME);
        assertRejected(() -> Usage.setProperties(props(Usage.PORT_PROP_NAME, "abc")), Usage.PORT_PROP_NAME);
        assertRejected(() -> Usage.setProperties(props(Usage.PORT_PROP_NAME, "65536")), Usage.PORT_PROP_NAME);
        assertRejected(() -> Usage.setProperties(props(Usage.PROTOCOL_PROP_NAME, "ftp")), Usage.PROTOCOL_PROP_NAME);
        assertRejected(() -> Usage.setProperties(props(Usage.FAIL_ON_ERROR_PROP_NAME, "maybe")), Usage.FAIL_ON_ERROR_PROP_NAME);
        // These checks show that a rejected call to setProperties leaves the settings that were
        // stored before it unchanged.
        assertEquals("localhost", Usage.getServerHost());
        assertEquals(1234, Usage.getServerPort());
        assertEquals(Protocol.TCP, Usage.getProtocol());
        assertFalse(Usage.getFailOnError());
    }

    @Test
    void udpSendsOneDatagramPerEvent() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            // A five-second timeout makes receive fail instead of blocking forever if no datagram
            // arrives.
            server.setSoTimeout(5000);
            // No protocol is set, so this relies on the default protocol sending a UDP datagram.
            Usage.setServerHost("127.0.0.1");
            Usage.setServerPort(server.getLocalPort());
            Usage.logBegin("app", "k", "v");

            // The 65536-byte buffer is larger than any UDP payload, so a whole event fits in one
            // receive.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            server.receive(packet);
            JsonObject event = JsonParser.parseString(
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals("app", event.get(Usage.KEY_APP).getAsString());
            assertEquals(Usage.EVENT_BEGIN, event.get(Usage.KEY_EVENT).getAsString());
            assertEquals(System.getProperty("user.name"), event.get(Usage.KEY_USER).getAsString());
            assertTrue(event.get(Usage.KEY_MEM).getAsLong() > 0);
            assertEquals(ProcessHandle.current().pid(), event.get(Usage.KEY_PID).getAsLong());
            assertEquals("v", event.get("k").getAsString());
        }

        // Opening and closing a socket finds a port that is free, which the builder then gives to
        // the logger as its client port.
        int clientPort;
        try (DatagramSocket free = new DatagramSocket(0)) {
            clientPort = free.getLocalPort();
        }
        // The .invalid domain is reserved and never resolves, so the send fails and
        // failOnError(false) keeps it from throwing.
        UsageLogger unresolved = new UsageLoggerBuilder().serverHost("no-such-host.invalid").clientPort(clientPort)
                .failOnError(false).logger();
        unresolved.logEnd("app");
        // Binding the same port again succeeds only if the failed logger did not leave a socket
        // open on it.
        new DatagramSocket(new InetSocketAddress("0.0.0.0", clientPort)).close();
    }

    /**
     * readAllBytes waits for the client to close, so each event must come on its own connection,
     * closed after one JSON object is written.
     */
    private static JsonObject receive(ServerSocket server) throws Exception {
        try (Socket s = server.accept()) {
            return JsonParser.parseString(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    @Test
    void tcpSendsOneConnectionPerEvent() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            Usage.setServerHost("127.0.0.1");
            Usage.setServerPort(server.getLocalPort());
            Usage.setProtocol(Protocol.TCP);

            // The exception's message and the exit status 3 are expected under their own keys in
            // the error event.
            Usage.logError("app", new Exception("boom"), 3);
            JsonObject error = receive(server);
            assertEquals(Usage.EVENT_ERROR, error.get(Usage.KEY_EVENT).getAsString());
            assertEquals("boom", error.get(Usage.KEY_ERROR).getAsString());
            assertEquals(3, error.get(Usage.KEY_EXIT_STATUS).getAsInt());

            // Extra event data from the map is expected at the top level of the JSON, next to the
            // app name.
            Usage.logger().logEvent("app", "saved", Map.of("files", 2));
            JsonObject saved = receive(server);
            assertEquals("saved", saved.get(Usage.KEY_EVENT).getAsString());
            assertEquals(2, saved.get("files").getAsInt());
            assertEquals("app", saved.get(Usage.KEY_APP).getAsString());
        }
    }

    @Test
    void builderGivesNullLoggerWithoutServerAndRefusesHttps() {
        // After clear() there is no server host, so the builder returns a NullLogger, and logging
        // through it must not throw.
        assertInstanceOf(NullLogger.class, Usage.logger());
        Usage.logBegin("app");

        Usage.setServerHost("localhost");
        Usage.setProtocol(Protocol.HTTPS);
        // The builder hands HTTPS to the protocol's createLogger, which throws; an HTTPS logger
        // has to be built directly instead.
        assertThrows(RuntimeException.class, Usage::logger);
    }

    @Test
    void failedSendThrowsOnlyWhenFailOnError() throws Exception {
        int port;
        // Closing the socket right away leaves a port with no listener, so the TCP connect below
        // is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Usage.setServerHost("127.0.0.1");
        Usage.setServerPort(port);
        Usage.setProtocol(Protocol.TCP);
        // With the default failOnError the refused connection reaches the caller as a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> Usage.logEnd("app"));

        Usage.setFailOnError(false);
        Usage.logEnd("app");
    }
}
