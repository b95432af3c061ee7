/*
 * Rejects a null argument with an IllegalArgumentException that names it, and otherwise returns
 * the argument so it can be used inline.
 */
package mitavo.analytics.monitor;

class Guard {
	static <T> T isNotNull(T value, String name) {
		if (value == null) {
			throw new IllegalArgumentException(name + " cannot be null");
		}
		return value;
	}
}
