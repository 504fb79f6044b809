package edu.fenmeno.sage;

import com.google.common.base.Preconditions;

/**
 * Fluent builder of a {@link UsageLogger} for the UDP or TCP protocol. Without a server host it
 * builds a logger that does nothing.
 */
public final class UsageLoggerBuilder {

    private String serverHost = null;
    private int serverPort = Usage.PORT_DEFAULT;
    private String clientHost = "0.0.0.0";
    private int clientPort = 0;
    private Protocol protocol = Usage.PROTOCOL_DEFAULT;
    private boolean failOnError = Usage.FAIL_ON_ERROR_DEFAULT;

    /**
     * Sets the host name or ip address of the SAGE server. Null, the default, means no server,
     * and the built logger does nothing.
     *
     * @param inServerHost The server host, null or not blank.
     * @return this builder.
     * @throws SagePropertyException if the host is empty or blank.
     */
    public UsageLoggerBuilder serverHost(String inServerHost) throws SagePropertyException {
        if (inServerHost != null && inServerHost.trim().isEmpty()) {
            throw new SagePropertyException(String.format("'%s' from %s should not be blank",
                                                          inServerHost,
                                                          Usage.SERVER_PROP_NAME));
        }
        serverHost = inServerHost;
        return this;
    }

    /**
     * Sets the port of the SAGE server, {@link Usage#PORT_DEFAULT} by default.
     *
     * @param inServerPort The server port, 1 to 65535.
     * @return this builder.
     * @throws SagePropertyException if the port is out of range.
     */
    public UsageLoggerBuilder serverPort(int inServerPort) throws SagePropertyException {
        serverPort = checkPort(inServerPort, 1, Usage.PORT_PROP_NAME);
        return this;
    }

    /**
     * Sets the local address that the logger's sockets bind to. The default, the wildcard
     * address, lets the system choose.
     *
     * @param inClientHost The client host name or ip address.
     * @return this builder.
     */
    public UsageLoggerBuilder clientHost(String inClientHost) {
        clientHost = inClientHost;
        return this;
    }

    /**
     * Sets the local port that the logger's sockets bind to. The default, 0, lets the system
     * choose a free port.
     *
     * @param inClientPort The client port, 0 to 65535.
     * @return this builder.
     * @throws SagePropertyException if the port is out of range.
     */
    public UsageLoggerBuilder clientPort(int inClientPort) throws SagePropertyException {
        clientPort = checkPort(inClientPort, 0, "clientPort");
        return this;
    }

    /**
     * Sets the protocol, {@link Usage#PROTOCOL_DEFAULT} by default. {@link Protocol#HTTPS} is
     * accepted here, but {@link #logger()} then throws: build a {@link SplunkHttpsLogger} instead.
     *
     * @param inProtocol The protocol, not null.
     * @return this builder.
     */
    public UsageLoggerBuilder protocol(Protocol inProtocol) {
        Preconditions.checkNotNull(inProtocol);
        protocol = inProtocol;
        return this;
    }

    /**
     * Sets whether a failed send throws a RuntimeException to the caller (the default,
     * {@link Usage#FAIL_ON_ERROR_DEFAULT}) or is only logged and the event dropped.
     *
     * @param inFailOnError The failOnError flag.
     * @return this builder.
     */
    public UsageLoggerBuilder failOnError(boolean inFailOnError) {
        failOnError = inFailOnError;
        return this;
    }

    /**
     * Builds the logger.
     *
     * @return a {@link NullLogger} if no server host is set, else the protocol's logger.
     * @throws RuntimeException for {@link Protocol#HTTPS}.
     */
    public UsageLogger logger() {
        if (serverHost == null) {
            return new NullLogger();
        }
        return protocol.createLogger(serverHost, serverPort, clientHost, clientPort, failOnError);
    }

    private static int checkPort(int port, int min, String name) throws SagePropertyException {
        if (port < min || port > 65535) {
            throw new SagePropertyException(String.format("%d from %s should be between %d and 65535",
                                                          port,
                                                          name,
                                                          min));
        }
        return port;
    }
}
