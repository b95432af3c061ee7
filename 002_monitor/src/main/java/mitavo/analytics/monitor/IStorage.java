/*
 * Loads and saves the monitor's statistics as one opaque byte array; FileStorage keeps that array
 * in a file.
 */
package mitavo.analytics.monitor;

import java.io.IOException;

/**
 * Preview: Persists the statistics of a monitor
 */
public interface IStorage {
	/** @return the saved data, or null when nothing has been saved */
	byte[] load() throws IOException;

	void save(byte[] data) throws IOException;
}
