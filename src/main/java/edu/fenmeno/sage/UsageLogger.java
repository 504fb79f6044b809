package edu.fenmeno.sage;

import java.util.Map;

/**
 * Interface for sending usage messages.   Classes implementing this
 * interface should know how to send messages over whatever network
 * or device specified via its constructor.
 *
 */
public interface UsageLogger {

    /**
     * Logs a begin message.
     *
     * @param appName Name of the application. Always provide
     *        this for logging standards reasons, even though
     *        it might be available as metadata.
     */
    void logBegin(String appName);

    /**
     * Logs a begin message.
     *
     * @param appName Name of the application.  Always provide
     *        this for logging standards reasons, even though
     *        it might be available as metadata.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    void logBegin(String appName, Map<String, Object> data);


    /**
     * Logs a begin message.
     *
     * @param appName Name of the application. Always provide
     *        this for logging standards reasons, even though
     *        it might be available as metadata.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    void logBegin(String appName, Object... data);


    /**
     * Logs an end message.
     *
     * @param appName Name of the application.  Always provide
     *        this for logging standards reasons, even though
     *        it might be available as metadata.
     */
    void logEnd(String appName);


    /**
     * Logs an end message.
     *
     * @param appName Name of the application.  Always provide
     *        this for logging standards reasons, even though
     *        it might be available as metadata.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    void logEnd(String appName, Map<String, Object> data);


    /**
     * Logs an end message.
     *
     * @param appName Name of the application.  Always provide
     *        this for logging standards reasons, even though
     *        it might be available as metadata.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    void logEnd(String appName, Object... data);


    /**
     * Logs usage information.
     *
     * @param appName The name of the application or process.
     * @param event The usage event (e.g. START, END) or any string value
     *        as needed.
     */
    void logEvent(String appName, String event);


    /**
     * Logs usage information.
     *
     * @param appName The name of the application or process.
     * @param event The usage event (e.g. START, END) or any string value
     *        as needed.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    void logEvent(String appName,
                  String event,
                  Map<String, Object> data);


    /**
     * Logs usage information.
     *
     * @param appName The name of the application or process.
     * @param event The usage event (e.g. START, END) or any string value
     *        as needed.
     * @param data Additional name/value paired data
     *        to add to the log message.
     */
    void logEvent(String appName,
                  String event,
                  Object... data);


    /**
     * Log an error event.
     *
     * @param appName The name of the application.
     * @param t The throwable causing the error.
     * @param exitStatus The exit status (or error code) to use when exiting
     *        the application due to this error.
     */
    void logError(String appName,
                  Throwable t,
                  int      exitStatus);

}
