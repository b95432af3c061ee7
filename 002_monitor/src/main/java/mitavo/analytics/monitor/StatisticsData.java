/*
 * Pairs one message's statistics with whether the sync was forced.
 */
package mitavo.analytics.monitor;

class StatisticsData {
	final Statistics Statistics;
	final boolean IsForceSync;

	StatisticsData(Statistics statistics, boolean isForceSync) {
		Statistics = statistics;
		IsForceSync = isForceSync;
	}
}
