/*
 * Builds one statistics message from a snapshot of the container and sends it; on success it marks
 * the OS info as sent and tells the container what went out.
 */
package mitavo.analytics.monitor;

/** Sends the container's statistics, and lets the container drop what was sent */
class Transmitter {
	private final MessagingSubSystem m_messaging;
	private final IMessageFactory m_messageFactory;
	private final ILogAnalyticsMonitor m_log;
	private final MonitorPolicy m_policy;

	Transmitter(MessagingSubSystem messaging, IMessageFactory messageFactory, ILogAnalyticsMonitor log, MonitorPolicy policy) {
		m_messaging = messaging;
		m_messageFactory = messageFactory;
		m_log = log;
		m_policy = policy;
	}

	/** On a failure nothing is dropped, so the data goes with the next sync */
	boolean Send(StatisticsContainer container, boolean force) {
		// The factory trims the statistics that it is given, so it is given a copy
		Statistics statistics = container.Copy();
		MessagePayload payload = m_messageFactory.BuildStatisticsMessage(new MessageContext(new StatisticsData(statistics, force), m_policy));
		if (payload == null || !m_messaging.Send(payload)) {
			return false;
		}
		// Set only after a successful send, so later messages leave out OSInfo, while a failed
		// send keeps OSInfo in the retry.
		m_policy.RuntimeStatus.HasSentOSInfo = true;
		// Sent gets the same copy the factory worked on, so it sees whatever the factory trimmed.
		container.Sent(statistics);
		m_log.logMessage(String.format("Sent the statistics of %d sessions (%d bytes)", statistics.Sessions.size(), payload.Data.length));
		return true;
	}
}
