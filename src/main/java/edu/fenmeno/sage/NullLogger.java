package edu.fenmeno.sage;

import java.util.Map;

/**
 * A usage logger that does nothing.
 *
 */
final class NullLogger implements UsageLogger {


    /** {@inheritDoc} */
    public void logBegin(String appName) {
    }

    /** {@inheritDoc} */
    public void logBegin(String appName, Map<String, Object> data) {
    }

    /** {@inheritDoc} */
    public void logBegin(String appName, Object... data) {
    }

    /** {@inheritDoc} */
    public void logEnd(String appName) {
    }

    /** {@inheritDoc} */
    public void logEnd(String appName, Map<String, Object> data) {
    }

    /** {@inheritDoc} */
    public void logEnd(String appName, Object... data) {
    }

    /** {@inheritDoc} */
    public void logEvent(String appName, String event) {
    }

    /** {@inheritDoc} */
    public void logEvent(String appName, String event, Map<String, Object> data) {
    }

    /** {@inheritDoc} */
    public void logEvent(String appName, String event, Object... data) {
    }

    /** {@inheritDoc} */
    public void logError(String appName, Throwable t, int exitStatus)  {
    }


}
