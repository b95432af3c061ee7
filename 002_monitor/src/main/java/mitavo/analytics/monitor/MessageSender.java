/*
 * Posts one message body over HTTP and returns the reply bytes. A per-day byte counter, reset when
 * the day changes, refuses any send that would pass the policy's daily limit.
 */
package mitavo.analytics.monitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/** Posts messages to the server within the daily bandwidth limit */
class MessageSender {
	private final ILogAnalyticsMonitor m_log;
	private final MonitorPolicy m_policy;
	private long m_day;
	private long m_bytesToday;

	MessageSender(ILogAnalyticsMonitor log, MonitorPolicy policy) {
		m_log = log;
		m_policy = policy;
	}

	/** @return the server's answer, or null when the send failed or was refused */
	synchronized byte[] Send(URI serverUri, byte[] data) {
		// This counts whole days since the epoch in UTC, since 86400000 milliseconds make one day.
		long day = System.currentTimeMillis() / 86400000;
		if (day != m_day) {
			m_day = day;
			m_bytesToday = 0;
		}
		// Kilobytes become bytes in long arithmetic, so the default of 1024 KB gives 1048576
		// bytes.
		long limit = m_policy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB.Value() * 1024L;
		// With 1048000 bytes already used today, a 1000-byte message is refused, while 576 bytes
		// would still fit.
		if (m_bytesToday + data.length > limit) {
			m_log.logError(String.format("Sending %d bytes would pass the daily bandwidth limit of %d bytes, %d of which are used", data.length, limit, m_bytesToday));
			return null;
		}
		m_bytesToday += data.length;
		try {
			HttpURLConnection connection = (HttpURLConnection) serverUri.toURL().openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			try (OutputStream stream = connection.getOutputStream()) {
				stream.write(data);
			}
			int status = connection.getResponseCode();
			// Only status 200 counts as a success; every other code returns null.
			if (status != 200) {
				m_log.logError(String.format("The server %s answered with status %d", serverUri, status));
				return null;
			}
			try (InputStream stream = connection.getInputStream()) {
				return stream.readAllBytes();
			}
		} catch (Exception e) {
			m_log.logError(String.format("Failed to send to %s: %s", serverUri, e));
			return null;
		}
	}
}
