/*
 * An immutable snapshot of whether the container was recording and when it last recorded a
 * successful send, built by StatisticsContainer.GetStatus.
 */
package mitavo.analytics.monitor;

import java.util.Calendar;

/**
 * Preview: Information about the current status of a monitor
 */
public class AnalyticsMonitorStatus {
	private final boolean m_started;
	/**
	 * This holds the same Calendar object that the container keeps.
	 */
	private final Calendar m_lastSent;

	AnalyticsMonitorStatus(boolean started, Calendar lastSent) {
		m_started = started;
		m_lastSent = lastSent;
	}

	/** @return whether the monitor is recording */
	public boolean isStarted() {
		return m_started;
	}

	/** @return when data was last sent to the server, or null if never */
	public Calendar getLastSuccessfulSend() {
		return m_lastSent;
	}
}
