package edu.fenmeno.sage;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by {@link Usage} and the loggers: property parsing, the default event
 * attributes and the conversion of an event map to JSON bytes.
 */
final class UsageLoggerUtils {

    private static final Gson GSON = new Gson();

    private UsageLoggerUtils() {
    }

    /**
     * Parses the trimmed text as an int.
     *
     * @throws SagePropertyException naming the value and propName if the text is not an integer.
     */
    static int intFromString(String stringValue, String propName) throws SagePropertyException {
        try {
            return Integer.parseInt(stringValue.trim());
        } catch (NumberFormatException e) {
            throw new SagePropertyException(String.format("%s from %s should be an integer",
                                                          stringValue,
                                                          propName));
        }
    }

    /**
     * Parses "true" or "false", trimmed and in any case.
     *
     * @throws SagePropertyException naming the value and propName for any other text.
     */
    static boolean booleanFromString(String stringValue, String propName) throws SagePropertyException {
        String value = stringValue.trim();
        if (Boolean.TRUE.toString().equalsIgnoreCase(value) || Boolean.FALSE.toString().equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        throw new SagePropertyException(String.format("%s from %s should be true/false (case insensitive)",
                                                      stringValue,
                                                      propName));
    }

    /**
     * Turns key/value pairs (key, value, key, value, ...) into a new mutable map, keys as strings.
     *
     * @throws IllegalArgumentException if the number of elements is odd.
     */
    static Map<String, Object> arrayToMap(Object... data) {
        Preconditions.checkArgument(data.length % 2 == 0,
                                    "data should be key/value pairs but has %s elements", data.length);
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            m.put(String.valueOf(data[i]), data[i + 1]);
        }
        return m;
    }

    /** Returns the name of the user running the JVM. */
    static String getUsername() {
        return System.getProperty("user.name");
    }

    /** Returns the JVM's current heap size in bytes. */
    static long getHeapSize() {
        return Runtime.getRuntime().totalMemory();
    }

    /** Returns the id of this process. */
    static long getProcessID() {
        return ProcessHandle.current().pid();
    }

    /** Returns the map as one JSON object in UTF-8 bytes. */
    static byte[] mapToJsonByteArray(Map<String, Object> data) {
        return GSON.toJson(data).getBytes(StandardCharsets.UTF_8);
    }
}
