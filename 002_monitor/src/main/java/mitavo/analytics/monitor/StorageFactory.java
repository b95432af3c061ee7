/*
 * Picks where statistics are kept: the storage given in the settings, or else a file storage in
 * the system temp directory, with a log line saying so.
 */
package mitavo.analytics.monitor;

import java.util.UUID;

class StorageFactory {
	private final ILogAnalyticsMonitor m_log;
	private final UUID m_productId;
	private final IStorage m_storage;

	StorageFactory(ILogAnalyticsMonitor log, UUID productId, IStorage storage) {
		m_log = log;
		m_productId = productId;
		m_storage = storage;
	}

	/** The storage from the settings, else a file named by the product id in java.io.tmpdir */
	IStorage Create() {
		if (m_storage != null) {
			return m_storage;
		}
		String directory = System.getProperty("java.io.tmpdir");
		m_log.logMessage("Storing statistics in the default file storage in " + directory);
		// The file name is the id's string form, so one product id always maps to the same file.
		return new FileStorage(directory, m_productId.toString());
	}
}
