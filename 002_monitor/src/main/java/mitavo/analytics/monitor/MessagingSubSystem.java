/*
 * Joins the sender and the receiver for one server URI. A message counts as delivered only when it
 * was posted and its answer passed the receiver's checks.
 */
package mitavo.analytics.monitor;

import java.net.URI;

class MessagingSubSystem {
	private final MessageReceiver m_receiver;
	private final MessageSender m_sender;
	private final URI m_serverUri;

	MessagingSubSystem(MessageReceiver receiver, MessageSender sender, MonitorPolicy policy, URI serverUri, ILogAnalyticsMonitor log) {
		m_receiver = receiver;
		m_sender = sender;
		m_serverUri = serverUri;
	}

	/** @return whether the server took the message and its answer was accepted */
	boolean Send(MessagePayload payload) {
		byte[] answer = m_sender.Send(m_serverUri, payload.Data);
		// The receiver is skipped when the send returned null.
		return answer != null && m_receiver.Receive(answer);
	}
}
