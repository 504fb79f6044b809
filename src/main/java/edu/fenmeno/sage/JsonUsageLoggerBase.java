/*
 * Turns each begin, end, generic or error call into one flat map of attributes, serializes it to
 * JSON bytes and passes the whole buffer to the subclass's sendData, which decides how the bytes
 * travel. Every public method builds its map with getDefaultAttributes, merges any caller data on
 * top, then funnels into the package-private logEvent(Map). Subclasses can override that method to
 * reshape the payload before sending. Begin and end calls differ from logEvent only in supplying a
 * fixed event name.
 */
package edu.fenmeno.sage;

import static edu.fenmeno.sage.Usage.EVENT_BEGIN;
import static edu.fenmeno.sage.Usage.EVENT_END;
import static edu.fenmeno.sage.Usage.EVENT_ERROR;
import static edu.fenmeno.sage.Usage.KEY_APP;
import static edu.fenmeno.sage.Usage.KEY_ERROR;
import static edu.fenmeno.sage.Usage.KEY_EVENT;
import static edu.fenmeno.sage.Usage.KEY_EXIT_STATUS;
import static edu.fenmeno.sage.Usage.KEY_MEM;
import static edu.fenmeno.sage.Usage.KEY_PID;
import static edu.fenmeno.sage.Usage.KEY_USER;
import static edu.fenmeno.sage.UsageLoggerUtils.arrayToMap;
import static edu.fenmeno.sage.UsageLoggerUtils.getHeapSize;
import static edu.fenmeno.sage.UsageLoggerUtils.getProcessID;
import static edu.fenmeno.sage.UsageLoggerUtils.getUsername;
import static edu.fenmeno.sage.UsageLoggerUtils.mapToJsonByteArray;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class JsonUsageLoggerBase implements UsageLogger {

    private static final Logger logger = LoggerFactory.getLogger(JsonUsageLoggerBase.class);

    /**
     * Final step shared by all public methods; a subclass that overrides it takes over
     * serialization and must still call sendData itself.
     */
    void logEvent(Map<String, Object> data) {

        // Convert to JSON bytes
        byte[] buffer = mapToJsonByteArray(data);
        logger.debug(String.format("Logging event - message has length %d", buffer.length));
        // Offset 0 and the full length send the entire serialized message in one call.
        sendData(buffer, 0, buffer.length);

    }


    /**
     * The varargs are turned into a map by arrayToMap. A call with exactly two Strings resolves to
     * logEvent(String, String) instead, because Java picks fixed-arity overloads before varargs
     * ones.
     */
    void logEvent(Object... data) {
        logEvent(arrayToMap(data));
    }


    @Override
    public void logBegin(String appName) {
        logger.info("Logging begin event");
        logEvent(appName, EVENT_BEGIN);
    }


    @Override
    public void logBegin(String appName, Map<String, Object> data) {
        logger.info("Logging begin event");
        logEvent(appName, EVENT_BEGIN, data);
    }


    @Override
    public void logBegin(String appName, Object... data) {
        logger.info("Logging begin event");
        logEvent(appName, EVENT_BEGIN, data);
    }


    @Override
    public void logEnd(String appName) {
        logger.info("Logging end event");
        logEvent(appName, EVENT_END);
    }


    @Override
    public void logEnd(String appName, Map<String, Object> data) {
        logger.info("Logging end event");
        logEvent(appName, EVENT_END, data);
    }


    @Override
    public void logEnd(String appName, Object... data) {
        logger.info("Logging end event");
        logEvent(appName, EVENT_END, data);
    }


    @Override
    public void logEvent(String appName, String event) {
        Map<String, Object> m = getDefaultAttributes(appName, event);
        logEvent(m);
    }


    @Override
    public void logEvent(String appName, String event, Map<String, Object> data) {
        Map<String, Object> m = getDefaultAttributes(appName, event);
        // Caller entries are merged after the defaults, so a key such as "user" in data replaces
        // the looked-up username.
        m.putAll(data);
        logEvent(m);
    }


    @Override
    public void logEvent(String appName, String event, Object... data) {
        Map<String, Object> m = getDefaultAttributes(appName, event);
        m.putAll(arrayToMap(data));
        logEvent(m);
    }


    @Override
    public void logError(String appName, Throwable t, int exitStatus) {
        Map<String, Object> m = getDefaultAttributes(appName, EVENT_ERROR);
        // The throwable's message, possibly null, is stored as the error value; t itself must not
        // be null.
        m.put(KEY_ERROR, t.getMessage());
        m.put(KEY_EXIT_STATUS, exitStatus);
        logEvent(m);
    }


    /**
     * Returns a new mutable map on every call, so callers can add entries without touching other
     * events; user, heap size and process id are sampled at call time.
     */
    private Map<String, Object> getDefaultAttributes(String appName, String event) {
        Map<String, Object> m = new HashMap<>();
        m.put(KEY_APP, appName);
        m.put(KEY_EVENT, event);
        m.put(KEY_USER, getUsername());
        m.put(KEY_MEM, getHeapSize());
        m.put(KEY_PID, getProcessID());
        return m;
    }


    /**
     * Send the contents of the buffer to the remote server as defined by the
     * implementation.
     *
     * @param data
     *        The byte[] content to send.
     * @param offset
     *        The starting offset.
     * @param length
     *        The number of bytes.
     */
    public abstract void sendData(byte[] data, int offset, int length);

}
