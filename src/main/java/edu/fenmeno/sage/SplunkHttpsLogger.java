/*
 * Sends usage events to a Splunk HTTP event collector over HTTPS. The overridden logEvent(Map)
 * nests the attribute map inside an envelope that carries sourcetype, source and index. sendData
 * then posts the JSON with a token Authorization header over a new connection for each event.
 * Non-200 responses and any exception are logged and, when failOnError is set, rethrown as a
 * RuntimeException.
 */
package edu.fenmeno.sage;

import static edu.fenmeno.sage.UsageLoggerUtils.mapToJsonByteArray;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.rmi.UnexpectedException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SplunkHttpsLogger extends JsonUsageLoggerBase {
    
    private static final Logger logger = LoggerFactory.getLogger(SplunkHttpsLogger.class);
    private static final int    SOCKET_TIMEOUT = 1000;

    private String serverUrl;
    private String indexName;
    private String splunkToken;
    private String source;
    private boolean failOnError;



    /**
     * Note the argument order: source comes before splunkToken, unlike the order of the fields.
     */
    public SplunkHttpsLogger(String serverUrl,
            String indexName,
            String source,
            String splunkToken,
            boolean failOnError) {

        this.serverUrl = serverUrl;
        this.indexName = indexName;
        this.splunkToken = splunkToken;
        this.source = source;
        this.failOnError = failOnError;
    }

    @Override
    void  logEvent(Map<String, Object> data) {
        // put into a wrapper object for the HTTP event collector
        Map<String, Object> wrapper = new HashMap<>();
        // The caller's attributes sit under "event" while the envelope keys stay beside it, so a
        // data key named "index" cannot change the target index.
        wrapper.put("event", data);
        wrapper.put("sourcetype", "_json");
        wrapper.put("source", this.source);
        wrapper.put("index", this.indexName);

        byte[] buffer = mapToJsonByteArray(wrapper);
        
        logger.debug(String.format("Logging event - message has length %d", buffer.length));
        sendData(buffer, 0, buffer.length);
    }
    
    
    public void sendData(byte[] data, int offset, int length) {
	try {
	    URL url = new URL(serverUrl);
	    // The URL must use https; any other scheme fails this cast and is handled like any other
	    // send failure below.
	    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
	    // Connecting and waiting for the response are each limited to 1000 ms.
	    con.setConnectTimeout(SOCKET_TIMEOUT);
	    con.setReadTimeout(SOCKET_TIMEOUT);
	    con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json; utf-8");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("Authorization", "Splunk " + this.splunkToken);
	    con.setDoOutput(true);

	    OutputStream out = con.getOutputStream();
	    out.write(data, offset, length);
	    out.flush();
	    out.close();

	    int status = con.getResponseCode();
	    // Only 200 counts as success; any other status, including other 2xx codes, takes the
	    // warning path.
	    if (status != 200) {
	    	// error statuses carry their body in the error stream
	    	InputStream errorStream = con.getErrorStream();
	    	// When the error stream is null, the body is read from the normal input stream
	    	// instead.
	    	BufferedReader br = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : con.getInputStream(),"utf-8"));
        	StringBuilder response = new StringBuilder();
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine.trim());
            }
            br.close();

	    	logger.warn(String.format("Unexpected response from splunk: %s", response));
	    	if (this.failOnError) {
		    	// This exception is caught by the catch below and wrapped, so callers always see a
		    	// RuntimeException whose cause is this one.
		    	throw new UnexpectedException(String.format("Unexpected response from splunk %s", response));
		    }
	    }	
        } catch (Exception e) { 
	    logger.error("Problem logging event. Details: " + e.getMessage()); 
	    
	    // With failOnError off, every failure ends here after logging and the event is dropped.
	    if (this.failOnError) {
		    throw new RuntimeException("The logger could not send event information to server " + 
			this.serverUrl + " index" + this.indexName, e);
        }
    }
}
}
