package mitavo.analytics.monitor;

import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Preview: A factory class for creation of AnalyticsMonitor instances
 */
public class AnalyticsMonitorFactory {
	/**
	 * Preview: Static access only
	 */
	private AnalyticsMonitorFactory() {}
	
	/**
	 * Preview:
	 * See CreateMonitor for details
	 * @param productId the guid of the product
	 * @param version the release version of the product
	 * @throws IllegalArgumentException
	 * @throws URISyntaxException
	 */
	@Deprecated
	public static IAnalyticsMonitor create(Context ctx, String productId, Version version) throws IllegalArgumentException, URISyntaxException {
		return createMonitor(ctx, AnalyticsMonitorFactory.createSettings(productId, version));
	}
	
	/**
	 * Preview:
	 * See CreateMonitor for details
	 * @param productId the guid of the product
	 * @param version the release version of the product
	 * @throws IllegalArgumentException
	 * @throws URISyntaxException
	 */
	public static IAnalyticsMonitor createMonitor(Context ctx, String productId, Version version) throws IllegalArgumentException, URISyntaxException {
		return createMonitor(ctx, AnalyticsMonitorFactory.createSettings(productId, version));
	}
	
	/**
	 * Preview:
	 * See CreateMonitor for details
	 * @param settings Settings to be used in the creation of the monitor
	 */
	@Deprecated
	public static IAnalyticsMonitor create(Context ctx, IAnalyticsMonitorSettings settings) {
		return createMonitor(ctx, settings);
	}
	
	/**
	 * Preview: Creates an IAnalyticsMonitor instance using the given settings.
	 * @param settings Settings to be used when creation the monitor
	 */
	public static IAnalyticsMonitor createMonitor(Context ctx, IAnalyticsMonitorSettings settings) {
		// Both create entry points funnel here, so the message names the shared
		// "AnalyticsMonitorFactory.create" for either one.
		if (null == settings) {
			throw new IllegalArgumentException(String.format("%s: settings cannot be null", "AnalyticsMonitorFactory.create"));
		}
		// This one logging interface is passed to every component built below, and it is used
		// directly for the invalid-location error.
		ILogAnalyticsMonitor log = settings.getLoggingInterface();
		MonitorPolicy policy = new MonitorPolicy();
		policy.RuntimeStatus.AutoSync = settings.getSynchronizeAutomatically();
		// A non-positive save interval falls back to one day
		policy.RuntimeStatus.StorageSaveIntervalTimeSpan = TimeSpan.FromMilliseconds(
			settings.getStorageSaveInterval() <= 0
			? TimeSpan.FromSeconds(86400).getMilliSeconds()
			: settings.getStorageSaveInterval());
		policy.RuntimeStatus.TestMode = settings.getTestMode();
		policy.RuntimeStatus.CurrentApplicationVersion = settings.getVersion();
		// Invalid coordinates are logged and dropped. Creation still goes on, and the policy has
		// no location.
		if (settings.getLocationCoordinates() != null) {
			if (settings.getLocationCoordinates().IsValid()) {
				policy.RuntimeStatus.Location = settings.getLocationCoordinates().Copy();
			} else {
				log.logError(String.format("The location coordinates (%s) are invalid and are not accepted", settings.getLocationCoordinates().toString()));
			}
		}
		// Settings below the floor are raised rather than rejected. For example, 0 KB storage
		// becomes 1 KB, and 5 KB per day of bandwidth becomes 10 KB.
		policy.SettingsRestrictions.MaxStorageSizeInKB.SetExplicitValue(Math.max(1, settings.getMaxStorageSizeInKB()));
		policy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB.SetExplicitValue(Math.max(10, settings.getDailyNetworkUtilizationInKB()));
		MessageSender messageSender = new MessageSender(log, policy);
		
		// Read in runtime information at this point
		OSInfoObject osInfo = OSInfo.GetOSInfo(log, ctx);
		IMessageFactory messageFactory = new MessageFactory(settings.getProductId(), log, osInfo);
		// The receiver is given the factory's protocol version, so the versions for sending and
		// receiving always match.
		MessageReceiver messageReceiver = new MessageReceiver(messageFactory.getMessageFactoryVersion(), log, policy);
		MessagingSubSystem messaging = new MessagingSubSystem(messageReceiver, messageSender, policy, settings.getServerUri(), log);
		// Each component is built before the component that takes it. All of them share the one
		// policy instance, so policy changes are seen everywhere.
		ThreadPoolTimer timerProvider = new ThreadPoolTimer();
		
		StorageFactory storageFactory = new StorageFactory(log, settings.getProductId(), settings.getStorageInterface());
		StatisticsContainer container = new StatisticsContainer(storageFactory, log, policy);
		Transmitter transmitter = new Transmitter(messaging, messageFactory, log, policy);
		MonitorCoordinator coordinator = new MonitorCoordinator(container, timerProvider, transmitter, log, policy);
		return new AnalyticsMonitor(container, coordinator, log, policy);
	}

	/**
	 * Preview: Create an instance of the FileStorage for persisting monitor statistics
	 * @param storagePath Full path to the storage file
	 */
	public static IStorage createFileStorage(String storagePath) throws IOException {
		// Any failure from FileStorage comes back as an IOException that carries the path and
		// keeps the original cause.
		try  {
			return new FileStorage(storagePath);
		} catch(Exception e) {
			throw new IOException("Could not create file storage at " + storagePath, e);
		}
	}
	
	/**
	 * Preview: Create an instance of the FileStorage for persisting monitor statistics
	 * @param directoryPath full path to the storage directory
	 * @param productId product id
	 */
	public static IStorage createFileStorage(String directoryPath, String productId) throws IOException {
		try { 
			return new FileStorage(directoryPath, productId);
		} catch(Exception e) {
			throw new IOException(String.format("Could not create file storage at %s\\%s", directoryPath, productId), e);
		}
	}

	/**
	 * Preview: Creates an instance of the TraceLog for listening to monitor log events.
	 */
	public static ILogAnalyticsMonitor createTraceMonitor() {
		return new TraceLog();
	}

	/**
	 * Preview:
	 * See CreateMonitor for details 
	 * @param productId the guid of the product
	 * @param version the release version of the product
	 * @throws IllegalArgumentException
	 * @throws URISyntaxException 
	 */
	public static IAnalyticsMonitorSettings createSettings(String productId, Version version) throws IllegalArgumentException, URISyntaxException {
		return new AnalyticsMonitorSettings(productId, version);
	}
}
