package edu.fenmeno.sage;

import com.google.common.base.Preconditions;

/**
 * Enumeration of available options for protocol used to send messages to
 * SAGE server.
 *
 */
public enum Protocol {

    /**
     * User datagram protocol (UDP).   Described in RFC 768
     * (see <a href="https://www.ietf.org/rfc/rfc768.txt">https://www.ietf.org/rfc/rfc768.txt</a>).
     */
    UDP,

    /**
     * Transmission control protocol (TCP).  Described in RFC 793
     * (see <a href="https://tools.ietf.org/html/rfc793">https://tools.ietf.org/html/rfc793</a>).
     */
    TCP,

    /**
     * Secure Hypertext Transfer Protocol (HTTPS).  Described in RFC 2818
     * (see <a href="https://www.ietf.org/rfc/rfc2818.txt">https://www.ietf.org/rfc/rfc2818.txt</a>).
     * <b>NOTE!</b> the {@link Protocol} does not support creating a logger
     * for the https protocol.  Users must explicitly instantiate
     * {@link SplunkHttpsLogger} themselves.
     */
    HTTPS;



    /**
     * Creates protocol enumeration from a string value in a
     * case-insensitive manner
     *
     * @param protocolStringValue  The {@link String} representation of the protocol enumeration.
     * @param propName The name to use in the exception message if the protocolStringValue
     *        cannot be mapped to a protocol enum.
     *
     * @return the {@link Protocol} enumeration value based on the string.
     * @throws SagePropertyException if protocolStringValue is not valid.
     */
    public static Protocol protocolFromString(String protocolStringValue, String propName) throws SagePropertyException {
        // Null is rejected with NullPointerException, not SagePropertyException, so callers
        // catching only the latter will not see it.
        Preconditions.checkNotNull(protocolStringValue);

        // The value is trimmed and compared ignoring case, so " Tcp " maps to TCP. The checks test
        // distinct names, so their order does not matter.
        if (UDP.toString().equalsIgnoreCase(protocolStringValue.trim())) {
            return UDP;
        }

        if (TCP.toString().equalsIgnoreCase(protocolStringValue.trim())) {
            return TCP;
        }

        if (HTTPS.toString().equalsIgnoreCase(protocolStringValue.trim())) {
            return HTTPS;
        }

        // For input "ftp" from SAGE_PROTOCOL this gives "ftp from SAGE_PROTOCOL should be
        // udp/tcp/https (case insensitive)".
        String msg = String.format("%s from %s should be udp/tcp/https (case insensitive)",
                                   protocolStringValue,
                                   propName);
        throw new SagePropertyException(msg);

    }

    /**
     * Creates a {@link UsageLogger} for this protocol.
     *
     * <b>NOTE!</b> the {@link Protocol} does not support creating a logger
     * for the https protocol.  Users must explicitly instantiate
     * {@link SplunkHttpsLogger} themselves.
     *
     * @param serverHost See {@link UsageLoggerBuilder#serverHost} for
     *        documentation.
     * @param serverPort See {@link UsageLoggerBuilder#serverPort} for
     *        documentation.
     * @param clientHost See {@link UsageLoggerBuilder#clientHost} for
     *        documentation.
     * @param clientPort See {@link UsageLoggerBuilder#clientPort} for
     *        documentation.
     * @param failOnError See {@link UsageLoggerBuilder#failOnError} for
     *        documentation.
     *
     * @return a {@link UsageLogger} for this protocol.
     */
    UsageLogger createLogger(String serverHost,
                             int    serverPort,
                             String clientHost,
                             int    clientPort,
                             boolean failOnError) {
        // Only TCP and UDP are built here, because both take the same host, port and failOnError
        // arguments.
        switch(this) {
            case TCP:
                return new TcpLogger(serverHost, serverPort, clientHost, clientPort, failOnError);
            case UDP:
                return new UdpLogger(serverHost, serverPort, clientHost, clientPort, failOnError);
            // HTTPS needs a URL, index, source and token instead of host/port pairs, so asking for
            // it fails at once instead of returning a logger.
            case HTTPS:
                throw new RuntimeException(String.format("Programming Error: HTTPS protocol is not supported by Protocol.createLogger because it requires different parameters than the other protocols.   Please instantiate SplunkHttpsLogger directly. %s",
                                                         this));
            // Reached only if a constant is added to this enum without a case above.
            default:
                throw new RuntimeException(String.format("Programming Error: Need to handle protocol %s",
                                                         this));
        }
    }



}
