/*
 * Pairs the statistics to send with the monitor's policy, as the input to a message factory.
 */
package mitavo.analytics.monitor;

class MessageContext {
	final StatisticsData Statistics;
	final MonitorPolicy Policy;

	MessageContext(StatisticsData statistics, MonitorPolicy policy) {
		Statistics = statistics;
		Policy = policy;
	}
}
