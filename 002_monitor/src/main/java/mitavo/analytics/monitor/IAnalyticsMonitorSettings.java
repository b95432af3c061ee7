/*
 * The values a monitor is created from. The product id and version can only be read; every other
 * value has a getter and setter pair.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.util.UUID;

/**
 * Preview: The settings that a monitor is created with
 */
public interface IAnalyticsMonitorSettings {
	UUID getProductId();

	Version getVersion();

	ILogAnalyticsMonitor getLoggingInterface();

	void setLoggingInterface(ILogAnalyticsMonitor log);

	boolean getSynchronizeAutomatically();

	void setSynchronizeAutomatically(boolean synchronize);

	/** @return the interval in milliseconds between saves of the statistics */
	long getStorageSaveInterval();

	void setStorageSaveInterval(long milliseconds);

	boolean getTestMode();

	void setTestMode(boolean testMode);

	LocationCoordinates getLocationCoordinates();

	void setLocationCoordinates(LocationCoordinates location);

	int getMaxStorageSizeInKB();

	void setMaxStorageSizeInKB(int size);

	int getDailyNetworkUtilizationInKB();

	void setDailyNetworkUtilizationInKB(int size);

	URI getServerUri();

	void setServerUri(URI uri);

	/** @return the storage, or null for the default file storage */
	IStorage getStorageInterface();

	void setStorageInterface(IStorage storage);
}
