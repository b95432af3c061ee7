/*
 * Checks each server answer against the expected protocol version and stores any new cookie in the
 * shared policy.
 */
package mitavo.analytics.monitor;

import org.w3c.dom.Element;

/** Reads the server's answer: its protocol version and the installation's cookie */
class MessageReceiver {
	private final int m_version;
	private final ILogAnalyticsMonitor m_log;
	private final MonitorPolicy m_policy;

	MessageReceiver(int version, ILogAnalyticsMonitor log, MonitorPolicy policy) {
		m_version = version;
		m_log = log;
		m_policy = policy;
	}

	/** @return false, and logs, when the answer can't be read or its version differs */
	boolean Receive(byte[] answer) {
		try {
			Element root = XmlUtil.ReadRootElement(answer);
			// Versions are compared as text, so a missing ver attribute reads as an empty string
			// and fails.
			if (!Integer.toString(m_version).equals(root.getAttribute("ver"))) {
				m_log.logError(String.format("The server answered with protocol version '%s' instead of %d", root.getAttribute("ver"), m_version));
				return false;
			}
			// An empty or absent cookie keeps the cookie already held.
			if (!StringUtil.IsNullOrEmpty(root.getAttribute("cookie"))) {
				m_policy.Info.Cookie = root.getAttribute("cookie");
			}
			return true;
		} catch (Exception e) {
			m_log.logError("Failed to read the server's answer: " + e);
			return false;
		}
	}
}
