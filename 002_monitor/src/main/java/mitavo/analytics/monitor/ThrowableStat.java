/*
 * Holds one counted exception where only Count changes; for example, the same exception tracked
 * twice from one method is stored once with Count 2.
 */
package mitavo.analytics.monitor;

/** An exception counted under its type, message and calling site */
class ThrowableStat {
	final String ExceptionType, Message, StackTrace, CallingSite;
	int Count;

	ThrowableStat(String exceptionType, String message, String stackTrace, String callingSite, int count) {
		ExceptionType = exceptionType;
		Message = message;
		StackTrace = stackTrace;
		CallingSite = callingSite;
		Count = count;
	}
}
