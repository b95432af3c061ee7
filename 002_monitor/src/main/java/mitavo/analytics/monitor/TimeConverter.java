/*
 * Converts epoch milliseconds to a tick count in one step.
 */
package mitavo.analytics.monitor;

class TimeConverter {
	/** Milliseconds from 0001-01-01 to 1970-01-01 */
	private static final long EpochOffsetMilliseconds = 62135596800000L;

	/** Converts Java milliseconds to .NET ticks: 100 ns since 0001-01-01 */
	static long millisecondsToTimeTicks(long milliseconds) {
		// The epoch is shifted first, then scaled: 0 ms gives 62135596800000 × 10000 =
		// 621355968000000000 ticks.
		return (milliseconds + EpochOffsetMilliseconds) * 10000;
	}
}
