/*
 * The public contract of one product's monitor, implemented by AnalyticsMonitor. It covers the
 * lifecycle calls, tracking of features, timed features, values and exceptions, installation info
 * and status.
 */
package mitavo.analytics.monitor;

import java.util.Map;

/**
 * Preview: A monitor that records the usage of one product while it is started. See
 * AnalyticsMonitorFacade for what each method does.
 */
public interface IAnalyticsMonitor {
	void start();

	void stop();

	/** @param timeoutSec Time in seconds to wait for the pending work of the monitor */
	void stop(int timeoutSec);

	/** Stops recording, like stop() */
	void close();

	void forceSync();

	void trackFeature(String name);

	void trackFeatures(String[] names);

	TimingScope trackFeatureStart(String name);

	/**
	 * Returns how many nested starts are left for the name; the timing ends when this reaches
	 * zero.
	 */
	int trackFeatureStop(String name);

	/**
	 * Drops the timing of a name without recording a value.
	 */
	void trackFeatureCancel(String name);

	void trackFeatureValue(String name, long value);

	void trackException(Throwable exception);

	void trackException(Throwable exception, String message);

	void trackException(Throwable exception, String message, Object... params);

	void trackExceptionRawMessage(String type, String logMessage, String stackTrace, String callingSite);

	void setInstallationInfo(String installationId);

	void setInstallationInfo(String installationId, Map<String, String> installationProperties);

	AnalyticsMonitorStatus getStatus();
}
