// Example of the library's use: sends begin, a named event, an error and end for the
// application named by the first argument, to the SAGE server set by -DSAGE_SERVER, -DSAGE_PORT,
// -DSAGE_PROTOCOL and -DSAGE_FAIL_ON_ERROR, and, when -DHEC_URL is given, also to that HTTP event
// collector with -DHEC_TOKEN, -DHEC_INDEX and -DHEC_SOURCE.

import edu.fenmeno.sage.SplunkHttpsLogger;
import edu.fenmeno.sage.Usage;
import edu.fenmeno.sage.UsageLogger;

import java.util.Map;

public class Example {

    public static void main(String[] args) {
        String appName = args.length > 0 ? args[0] : "example";
        Usage.setProperties(System.getProperties());
        log(Usage.logger(), appName);

        String url = System.getProperty("HEC_URL");
        if (url != null) {
            log(new SplunkHttpsLogger(url,
                                      System.getProperty("HEC_INDEX"),
                                      System.getProperty("HEC_SOURCE"),
                                      System.getProperty("HEC_TOKEN"),
                                      Usage.getFailOnError()),
                appName);
        }
    }

    private static void log(UsageLogger logger, String appName) {
        logger.logBegin(appName, "ver", "1.0", "args", 0);
        logger.logEvent(appName, "file_saved", Map.of("files", 2, "bytes", 1024));
        logger.logError(appName, new IllegalStateException("example failure"), 2);
        logger.logEnd(appName);
    }
}
