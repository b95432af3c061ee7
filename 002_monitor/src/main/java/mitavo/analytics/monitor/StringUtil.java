/*
 * True for null or a zero-length string; a string of spaces is not empty.
 */
package mitavo.analytics.monitor;

class StringUtil {
	static boolean IsNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
