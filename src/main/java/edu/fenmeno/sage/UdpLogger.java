/*
 * Delivers each JSON usage event as one UDP datagram from a socket bound to the configured local
 * host and port to the server host and port. Since nothing is acknowledged, failOnError can only
 * report failures seen locally, such as binding or sending.
 */
package edu.fenmeno.sage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class UdpLogger 	extends JsonUsageLoggerBase 
			 {
    
    private static final Logger logger = LoggerFactory.getLogger(UdpLogger.class);

    private String serverHost;
    private int    serverPort;
    private String clientHost;
    private int    clientPort;
    private boolean failOnError;

	UdpLogger(String serverHost, int serverPort, String clientHost, int clientPort, boolean failOnError)
	{
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.clientHost = clientHost;
		this.clientPort = clientPort;
		this.failOnError = failOnError;
	}

    public void sendData(byte[] data, int offset, int length)
    {
        // A new socket is bound for each event and closed afterwards; a client port of 0 lets the
        // system pick a free port.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(this.clientHost, this.clientPort))) {
            DatagramPacket packet = new DatagramPacket(data, offset, length, new InetSocketAddress(this.serverHost, this.serverPort));
            socket.send(packet);
        } catch (Exception e) {
            logger.error("Problem logging usage. Details: " + e.getMessage());

            if (this.failOnError) {
            	throw new RuntimeException("The logger could not send usage information to " + 
											this.serverHost + ":" + this.serverPort, e);
            }
        }
    }
}
