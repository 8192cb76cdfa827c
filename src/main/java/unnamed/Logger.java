package unnamed;

/**
 * AnalyticsHelper's logging under the name Logger.
 */
public class Logger extends AnalyticsHelper {
}
