/*
 * Sends monitor messages to Android's log under one tag, ordinary lines at info level and errors
 * at error level.
 */
package mitavo.analytics.monitor;

import android.util.Log;

/**
 * Preview: Writes the log events of a monitor to android.util.Log
 */
public class TraceLog implements ILogAnalyticsMonitor {
	static final String Tag = "AnalyticsMonitor";

	@Override
	public void logMessage(String message) {
		Log.i(Tag, message);
	}

	@Override
	public void logError(String message) {
		Log.e(Tag, message);
	}
}
