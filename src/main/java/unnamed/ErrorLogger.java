package unnamed;

/**
 * AnalyticsHelper's logging under the name ErrorLogger.
 */
public class ErrorLogger extends AnalyticsHelper {
}
