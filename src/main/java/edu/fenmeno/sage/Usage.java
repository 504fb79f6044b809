package edu.fenmeno.sage;

import static edu.fenmeno.sage.UsageLoggerUtils.booleanFromString;
import static edu.fenmeno.sage.UsageLoggerUtils.intFromString;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Properties;

/**
 * Class for logging usage information to a SAGE server that allows for the instantiation of a logger based on
 * default software configuration parameters.
 * 
 * The default parameters should be set before instantiation, e.g. by passing the properties as a method argument.
 * 
 */
public final class Usage {

    /** Field key for usage details JSON field  */
    public static final String KEY_APP = "app";

    /** Field key for usage details JSON field  */
    public static final String KEY_VER = "ver";

    /** Field key for usage details JSON field  */
    public static final String KEY_EVENT = "evt";

    /** Field key for usage details JSON field  */
    public static final String KEY_MEM = "mem";

    /** Field key for usage details JSON field  */
    public static final String KEY_USER = "user";

    /** Field key for usage details JSON field  */
    public static final String KEY_EXIT_STATUS = "exit_status";

    /** Field key for usage details JSON field  */
    public static final String KEY_ERROR = "error";

    /** Field key for usage details JSON field  */
    public static final String KEY_PID = "pid";

    /** Field key for usage details JSON field  */
    public static final String KEY_SESSION = "session";

    /** Event key for indicating the begin of an run, task, etc.   */
    public static final String EVENT_BEGIN = "EVENT_BEGIN";

    /** Event key for indicating the end of an run, task, etc.   */
    public static final String EVENT_END = "EVENT_END";

    /** Event key for indicating an error condition or state.  Should also include the KEY_EXIT_STATUS and KEY_ERROR keys/values.    */
    public static final String EVENT_ERROR = "ERROR";

    /**
     * Property name used to grab the server host name or ip address via
     * a properties parameter.
     */
    public static final String SERVER_PROP_NAME = "SAGE_SERVER";

    /**
     * Property name used to grab the server port number via
     * a properties parameter.
     */
    public static final String PORT_PROP_NAME = "SAGE_PORT";

    /**
     * Default value for the server port number if not specified
     * by the {@link #PORT_PROP_NAME} property.
     */
    public static final int PORT_DEFAULT = 33124;

    /**
     * Property name used to grab the protocol name via
     * a properties parameter.
     */
    public static final String PROTOCOL_PROP_NAME = "SAGE_PROTOCOL";

    /**
     * Default value for the protocol name if not specified
     * by the {@link #PROTOCOL_PROP_NAME} property.
     */
    public static final Protocol PROTOCOL_DEFAULT = Protocol.UDP;


    /**
     * Property name used to determine if exceptions should propagate up
     * or if processing continues if the logging pipeline fails for
     * some reason. Used if the property is provided via
     * a properties parameter.
     */
    public static final String FAIL_ON_ERROR_PROP_NAME = "SAGE_FAIL_ON_ERROR";

    /**
     * Default value for FailOnError if not specified
     * by the {@link #FAIL_ON_ERROR_PROP_NAME} property.
     */
    public static final boolean FAIL_ON_ERROR_DEFAULT = true;

    /**
     * Process-wide defaults read each time logger() runs, so a change affects every later call in
     * the process. serverHost stays null until set.
     */
    private static String serverHost = null;
    private static int serverPort = PORT_DEFAULT;
    private static Protocol protocol = PROTOCOL_DEFAULT;
    private static boolean failOnError = FAIL_ON_ERROR_DEFAULT;

    /**
     * Resets the default settings of this class.
     */
    public static void clear() {
        // Must match the field initializers above, or clear() and a fresh start would give
        // different defaults.
        serverHost = null;
        serverPort = PORT_DEFAULT;
        protocol = PROTOCOL_DEFAULT;
        failOnError = FAIL_ON_ERROR_DEFAULT;
    }


    /**
     * Sets the default server host name for logging.
     * 
     * @param inServer
     *            The default server host name.
     * @see UsageLoggerBuilder#serverHost
     */
    public static void setServerHost(String inServer)
    throws SagePropertyException {
        // Delegate for validation
        new UsageLoggerBuilder().serverHost(inServer);
        // The builder above only validates and is then discarded. It throws before this
        // assignment, so a rejected host leaves the previous default.
        serverHost = inServer;
    }

    /**
     * Returns the default server host name.
     * 
     * @return The default server host name.
     */
    public static String getServerHost() {
        return serverHost;
    }

    /**
     * Sets the server port to use for logging.
     * 
     * @param inPort
     *            The default server port.
     * @see UsageLoggerBuilder#serverPort
     */
    public static void setServerPort(int inPort)
    throws SagePropertyException {
        // Same pattern as setServerHost: a port the builder rejects throws here and leaves
        // serverPort unchanged.
        new UsageLoggerBuilder().serverPort(inPort);
        serverPort = inPort;
    }

    /**
     * Returns the default server port.
     * 
     * @return The default server port.
     */
    public static int getServerPort() {
        return serverPort;
    }

    /**
     * Sets the protocol to use for logging.
     *
     * @param inProtocol
     *            The default protocol to use for logging.
     */
    public static void setProtocol(Protocol inProtocol) {
        // Only null is rejected. HTTPS is stored here too, though Protocol.createLogger throws for
        // it.
        Preconditions.checkNotNull(inProtocol);
        protocol = inProtocol;
    }

    /**
     * Returns the default protocol used for logging.
     * 
     * @return The default protocol used for logging.
     */
    public static Protocol getProtocol() {
        return protocol;
    }


    /**
     * Sets the failOnError flag for logging.
     *
     * @param inFailOnError
     *            The default failOnError flag.
     * @see UsageLoggerBuilder#failOnError
     */
    public static void setFailOnError(boolean inFailOnError) {
        // Any boolean is valid, so no builder check is needed.
        failOnError = inFailOnError;
    }

    /**
     * Returns the default failOnError flag.
     * 
     * @return The default failOnError flag.
     */
    public static boolean getFailOnError() {
        return failOnError;
    }


    /**
     * Sets the logging properties from a {@link Properties} object.   Only the
     * properties of interest are processed; any properties that don't match
     * the property name constants found in this class are ignored.
     *
     * @param properties  A {@link Properties} instance containing the properties of interest.
     * @throws SagePropertyException if the properties have any invalid values.
     */
    public static void setProperties(Properties properties)
    throws SagePropertyException {

        // Each property is optional, and a missing one keeps the current default instead of
        // resetting it. Properties are applied one at a time in this order. An invalid protocol
        // therefore throws after server and port have already changed.
        String serverValue = properties.getProperty(SERVER_PROP_NAME);
        if (serverValue != null) {
            setServerHost(serverValue);
        }

        String portStringValue = properties.getProperty(PORT_PROP_NAME);
        if (portStringValue != null) {
            // The text is parsed to an int first, then the port is checked by setServerPort.
            setServerPort(intFromString(portStringValue, PORT_PROP_NAME));
        }

        String protocolStringValue = properties.getProperty(PROTOCOL_PROP_NAME);
        if (protocolStringValue != null) {
            // Parsing trims and ignores case. An unknown name throws SagePropertyException naming
            // SAGE_PROTOCOL.
            setProtocol(Protocol.protocolFromString(protocolStringValue, PROTOCOL_PROP_NAME));
        }

        String failOnErrorStringValue = properties.getProperty(FAIL_ON_ERROR_PROP_NAME);
        if (failOnErrorStringValue != null) {
            // The flag is parsed from text by booleanFromString, which names this property if it
            // throws.
            setFailOnError(booleanFromString(failOnErrorStringValue, FAIL_ON_ERROR_PROP_NAME));
        }

    }


    /**
     * Creates a {@link UsageLogger} from the currently configured default properties.
     *
     * Usage is as follows:
     *
     * <code>
     * Usage.logger().logBegin("...");
     * </code>
     *
     * Or you can store the logger,  generally this would only be done in the main class:
     *
     * <code>
     * UsageLogger logger = Usage.logger();
     * logger.logBegin("..."):
     * logger.logEnd("..."):
     * </code>
     *
     * @return a {@link UsageLogger} with the default setting.
     */
    public static UsageLogger logger() {
        // A new logger is built on every call from the defaults in effect at that moment. A stored
        // logger keeps its settings even if the defaults change later.
        return new UsageLoggerBuilder()
                .serverHost(getServerHost())   // defaults to null
                .serverPort(getServerPort())
                .protocol(getProtocol())  // defaults to UDP
                // failOnError defaults to true, so a failed send throws to the caller unless it
                // is turned off.
                .failOnError(getFailOnError()) // defaults to true
                .logger();

    }

    /**
     * Logs a begin event using default providers and properties.
     *
     * @param appName Name of the application.
     */
    public static void logBegin(String appName) {
        // Each static method builds a fresh logger through logger(), so it always uses the current
        // defaults.
        logger().logBegin(appName);
    }


    /**
     * Logs a begin event using default providers and properties.
     *
     * @param appName Name of the application.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    public static void logBegin(String appName, Map<String, Object> data) {
        logger().logBegin(appName, data);
    }


    /**
     * Logs a begin event using default providers and properties.
     *
     * @param appName Name of the application.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    public static void logBegin(String appName, Object... data) {
        // Overload resolution passes the array itself, so the pairs are forwarded unchanged.
        logger().logBegin(appName, data);
    }

    /**
     * Logs an end event using default providers and properties.
     *
     * @param appName Name of the application.
     */
    public static void logEnd(String appName) {
        logger().logEnd(appName);
    }

    /**
     * Logs an end event using default providers and properties.
     *
     * @param appName Name of the application.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    public static void logEnd(String appName, Map<String, Object> data) {
        logger().logEnd(appName, data);
    }


    /**
     * Logs an end event using default providers and properties.
     *
     * @param appName Name of the application.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    public static void logEnd(String appName, Object... data) {
        // Same as the begin form: the array is forwarded as the varargs array, not wrapped.
        logger().logEnd(appName, data);
    }


    /**
     * Logs usage information using the default properties.
     *
     * @param appName The name of the application or process.
     * @param event The usage event (e.g. START, END) or any string value
     *        as needed.
     */
    public static void logEvent(String appName,
                                String event) {
        logger().logEvent(appName, event);
    }



    /**
     * Logs usage information using the default properties.
     *
     * @param appName The name of the application or process.
     * @param event The usage event (e.g. START, END) or any string value
     *        as needed.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    public static void logEvent(String appName,
                                String event,
                                Map<String, Object> data) {
        logger().logEvent(appName, event, data);
    }


    /**
     * Logs usage information using the default properties.
     *
     * @param appName The name of the application or process.
     * @param event The usage event (e.g. START, END) or any string value
     *        as needed.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    public static void logEvent(String appName,
                                String event,
                                Object... data) {
        // The array is forwarded unchanged to the logger's varargs logEvent.
        logger().logEvent(appName, event, data);
    }



    /**
     * Log an error event using the default properties.
     *
     * @param appName The name of the application.
     * @param t The throwable causing the error.
     * @param exitStatus The exit status (or error code) to use when exiting
     *        the application due to this error.
     */
    public static void logError(String appName,
                                Throwable t,
                                int      exitStatus) {
        // The exit status is only recorded in the event; this method does not end the process.
        logger().logError(appName,t, exitStatus);
    }


}
