/*
 * An immutable duration kept in milliseconds, which ThreadPoolTimer and Uptime read;
 * FromSeconds(90) holds 90000.
 */
package mitavo.analytics.monitor;

class TimeSpan {
	private final long m_milliSeconds;

	private TimeSpan(long milliSeconds) {
		m_milliSeconds = milliSeconds;
	}

	static TimeSpan FromMilliseconds(long milliSeconds) {
		return new TimeSpan(milliSeconds);
	}

	static TimeSpan FromSeconds(long seconds) {
		return new TimeSpan(seconds * 1000);
	}

	long getMilliSeconds() {
		return m_milliSeconds;
	}
}
