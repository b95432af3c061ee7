/*
 * The encoded message bytes that MessagingSubSystem posts, together with their header fields.
 */
package mitavo.analytics.monitor;

class MessagePayload {
	final byte[] Data;
	final MessageContent Content;

	MessagePayload(byte[] data, MessageContent content) {
		Data = data;
		Content = content;
	}
}
