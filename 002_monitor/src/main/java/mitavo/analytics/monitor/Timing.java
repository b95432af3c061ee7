/*
 * Gives the current calendar time and the time elapsed since this class was initialised.
 */
package mitavo.analytics.monitor;

import java.util.Calendar;

class Timing {
	/**
	 * Set once when the class is initialised, so Uptime counts from the first use of Timing, not
	 * from process start.
	 */
	private static final long s_loaded = System.currentTimeMillis();

	static Calendar Now() {
		return Calendar.getInstance();
	}

	/** Time since the monitor was loaded */
	static TimeSpan Uptime() {
		return TimeSpan.FromMilliseconds(System.currentTimeMillis() - s_loaded);
	}
}
