/*
 * Holds the values a monitor is built from. The product id and version are fixed and checked in
 * the constructor. Every other value starts at a default and can be replaced through a setter,
 * which does no checking.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Preview: The settings that a monitor is created with, with plain defaults
 */
public class AnalyticsMonitorSettings implements IAnalyticsMonitorSettings {
	/** The stand-in analytics server on this machine */
	static final String DefaultServerUri = "http://localhost:9090/";
	private final UUID m_productId;
	private final Version m_version;
	/**
	 * Silent by default, since both interface methods do nothing.
	 */
	private ILogAnalyticsMonitor m_log = new ILogAnalyticsMonitor() {};
	private boolean m_synchronizeAutomatically = true;
	/**
	 * One minute between saves.
	 */
	private long m_storageSaveInterval = 60000;
	private boolean m_testMode;
	private LocationCoordinates m_location;
	/**
	 * 1024 KB, the same as the policy's default storage limit.
	 */
	private int m_maxStorageSizeInKB = 1024;
	private int m_dailyNetworkUtilizationInKB = 1024;
	/**
	 * The URI constructor can throw URISyntaxException, which is why the constructor declares it.
	 */
	private URI m_serverUri = new URI(DefaultServerUri);
	/**
	 * Stays null unless set, which the interface documents as the default file storage.
	 */
	private IStorage m_storage;

	/**
	 * @param productId The id of the product, must be a valid GUID string.
	 * @throws IllegalArgumentException when the product id is no GUID
	 */
	public AnalyticsMonitorSettings(String productId, Version version) throws IllegalArgumentException, URISyntaxException {
		// The id must be 8-4-4-4-12 hexadecimal digits joined by hyphens, in upper or lower case.
		// Null is rejected before the match, and an id wrapped in braces fails.
		if (productId == null || !productId.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}")) {
			throw new IllegalArgumentException(String.format("The product id %s is not a valid GUID", productId));
		}
		// The pattern has already matched, so fromString does not reject the id here.
		m_productId = UUID.fromString(productId);
		// A null version throws IllegalArgumentException through Guard.
		m_version = Guard.isNotNull(version, "version");
	}

	public UUID getProductId() { return m_productId; }

	public Version getVersion() { return m_version; }

	public ILogAnalyticsMonitor getLoggingInterface() { return m_log; }

	public void setLoggingInterface(ILogAnalyticsMonitor log) { m_log = log; }

	public boolean getSynchronizeAutomatically() { return m_synchronizeAutomatically; }

	public void setSynchronizeAutomatically(boolean synchronize) { m_synchronizeAutomatically = synchronize; }

	public long getStorageSaveInterval() { return m_storageSaveInterval; }

	public void setStorageSaveInterval(long milliseconds) { m_storageSaveInterval = milliseconds; }

	public boolean getTestMode() { return m_testMode; }

	public void setTestMode(boolean testMode) { m_testMode = testMode; }

	public LocationCoordinates getLocationCoordinates() { return m_location; }

	public void setLocationCoordinates(LocationCoordinates location) { m_location = location; }

	public int getMaxStorageSizeInKB() { return m_maxStorageSizeInKB; }

	public void setMaxStorageSizeInKB(int size) { m_maxStorageSizeInKB = size; }

	public int getDailyNetworkUtilizationInKB() { return m_dailyNetworkUtilizationInKB; }

	public void setDailyNetworkUtilizationInKB(int size) { m_dailyNetworkUtilizationInKB = size; }

	public URI getServerUri() { return m_serverUri; }

	public void setServerUri(URI uri) { m_serverUri = uri; }

	public IStorage getStorageInterface() { return m_storage; }

	public void setStorageInterface(IStorage storage) { m_storage = storage; }
}
