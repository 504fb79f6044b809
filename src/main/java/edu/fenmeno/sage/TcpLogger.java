/*
 * Delivers each JSON usage event over a new TCP connection from the configured local host and port
 * to the server. It writes the bytes and closes without reading a reply. Any failure is logged
 * and, with failOnError set, rethrown wrapped in a RuntimeException.
 */
package edu.fenmeno.sage;

import java.net.InetAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TcpLogger 	extends JsonUsageLoggerBase 
			 {
    
    private static final Logger logger = LoggerFactory.getLogger(TcpLogger.class);
    private static final int    SOCKET_TIMEOUT = 1000;

    private String serverHost;
    private int    serverPort;
    private String clientHost;
    private int    clientPort;
    private boolean failOnError;

	TcpLogger(String serverHost, int serverPort, String clientHost, int clientPort, boolean failOnError)
	{
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.clientHost = clientHost;
		this.clientPort = clientPort;
		this.failOnError = failOnError;
	}

    public void sendData(byte[] data, int offset, int length)
    {
        // A client port of 0 lets the system choose a local port; try-with-resources closes the
        // socket after the write.
        try (Socket socket = new Socket(this.serverHost, this.serverPort, InetAddress.getByName(this.clientHost), this.clientPort)) {
            socket.setSoTimeout(SOCKET_TIMEOUT);

            socket.getOutputStream().write(data, offset, length);
        } catch (Exception e) {
            logger.error("Problem logging usage. Details: " + e.getMessage());

            if (this.failOnError) {
            	throw new RuntimeException("The logger could not send usage information to " + 
											this.serverHost + ":" + this.serverPort, e);
            }
        }
    }
}
