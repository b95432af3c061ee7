/*
 * Implements the monitor by handing on every call. Recording calls go to the shared
 * StatisticsContainer, which counts only while started. Start, stop and sync go to the
 * MonitorCoordinator, which runs saving and sending on the timer's thread.
 */
package mitavo.analytics.monitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Preview: The monitor that AnalyticsMonitorFactory creates
 */
public class AnalyticsMonitor implements IAnalyticsMonitor {
	private final StatisticsContainer m_container;
	private final MonitorCoordinator m_coordinator;

	AnalyticsMonitor(StatisticsContainer container, MonitorCoordinator coordinator, ILogAnalyticsMonitor log, MonitorPolicy policy) {
		m_container = container;
		m_coordinator = coordinator;
	}

	public void start() {
		m_coordinator.Start();
	}

	/** Stops recording without waiting for the pending work */
	public void stop() {
		// A zero timeout makes the coordinator skip waiting on the queued work.
		stop(0);
	}

	public void stop(int timeoutSec) {
		m_coordinator.Stop(timeoutSec);
	}

	public void close() {
		// Closing stops without waiting, so the end of a try-with-resources block does not block
		// on pending sends.
		stop();
	}

	public void forceSync() {
		m_coordinator.ForceSync();
	}

	public void trackFeature(String name) {
		m_container.TrackFeature(name);
	}

	public void trackFeatures(String[] names) {
		// Each name is counted on its own, so a name listed twice counts twice.
		for (String name : names) {
			m_container.TrackFeature(name);
		}
	}

	public TimingScope trackFeatureStart(String name) {
		m_container.TrackFeatureStart(name);
		return new TimingScope(name, this);
	}

	public int trackFeatureStop(String name) {
		return m_container.TrackFeatureStop(name);
	}

	public void trackFeatureCancel(String name) {
		m_container.TrackFeatureCancel(name);
	}

	public void trackFeatureValue(String name, long value) {
		m_container.TrackFeatureValue(name, value);
	}

	public void trackException(Throwable exception) {
		// The exception's own message is used, and it may be null.
		trackException(exception, exception.getMessage());
	}

	/** The calling site is the method where the exception was thrown */
	public void trackException(Throwable exception, String message) {
		StringWriter stackTrace = new StringWriter();
		// printStackTrace writes the full trace, including any causes, into the string that is
		// stored with the exception.
		exception.printStackTrace(new PrintWriter(stackTrace));
		StackTraceElement[] frames = exception.getStackTrace();
		// The calling site is the class and method of the top frame, or an empty string when the
		// exception carries no frames; a throw in method pay of class x.Cart gives "x.Cart.pay".
		m_container.TrackException(exception.getClass().getName(), message, stackTrace.toString(),
				frames.length == 0 ? "" : frames[0].getClassName() + "." + frames[0].getMethodName());
	}

	public void trackException(Throwable exception, String message, Object... params) {
		// String.format fills in the message; a format that does not fit the params throws before
		// anything is recorded.
		trackException(exception, String.format(message, params));
	}

	public void trackExceptionRawMessage(String type, String logMessage, String stackTrace, String callingSite) {
		m_container.TrackException(type, logMessage, stackTrace, callingSite);
	}

	public void setInstallationInfo(String installationId) {
		// Passing no properties clears any properties set before.
		setInstallationInfo(installationId, null);
	}

	public void setInstallationInfo(String installationId, Map<String, String> installationProperties) {
		m_container.SetInstallationInfo(installationId, installationProperties);
	}

	public AnalyticsMonitorStatus getStatus() {
		return m_container.GetStatus();
	}
}
