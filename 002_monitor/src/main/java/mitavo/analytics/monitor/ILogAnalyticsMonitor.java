/*
 * Log sink for messages and errors; both methods default to no-ops, so an empty implementation
 * stays silent.
 */
package mitavo.analytics.monitor;

/**
 * Preview: Receives the log events of a monitor. The default implementation is silent.
 */
public interface ILogAnalyticsMonitor {
	default void logMessage(String message) {
	}

	default void logError(String message) {
	}
}
