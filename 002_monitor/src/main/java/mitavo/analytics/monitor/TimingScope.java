/*
 * Lets a feature timing end in try-with-resources: close stops the named feature, and with a null
 * monitor close does nothing.
 */
package mitavo.analytics.monitor;

import java.io.Closeable;

/**
 * Preview: The timing of a feature; closing it stops the feature
 */
public class TimingScope implements Closeable {
	private final String m_name;
	private final IAnalyticsMonitor m_monitor;

	public TimingScope(String name, IAnalyticsMonitor monitor) {
		m_name = name;
		m_monitor = monitor;
	}

	@Override
	public void close() {
		if (m_monitor != null) {
			m_monitor.trackFeatureStop(m_name);
		}
	}
}
