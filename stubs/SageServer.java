// Stand-in for a SAGE server, for trying the library here: it receives usage events over UDP
// and TCP on one loopback port and prints each one. It stores and forwards nothing.
// Run: java stubs/SageServer.java [port]   (default 33124)

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SageServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 33124;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket tcp = new ServerSocket(port, 50, loopback);
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, port));
        System.out.println("SAGE server stand-in listening on " + loopback.getHostAddress() + ":" + port + " (udp, tcp)");

        Thread tcpThread = new Thread(() -> {
            while (true) {
                try (Socket s = tcp.accept(); InputStream in = s.getInputStream()) {
                    print("tcp", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    System.err.println("tcp: " + e);
                }
            }
        });
        tcpThread.start();

        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        while (true) {
            udp.receive(packet);
            print("udp", new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    private static synchronized void print(String protocol, String event) {
        System.out.println(protocol + " " + event);
    }
}
