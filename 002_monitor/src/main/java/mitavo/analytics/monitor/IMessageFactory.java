/*
 * Builds the bytes and header of a statistics message from the statistics and the policy.
 */
package mitavo.analytics.monitor;

interface IMessageFactory {
	/** Returns null when no message can be built */
	MessagePayload BuildStatisticsMessage(MessageContext context);

	int getMessageFactoryVersion();
}
