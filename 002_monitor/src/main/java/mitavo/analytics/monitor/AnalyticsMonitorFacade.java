package mitavo.analytics.monitor;

import android.content.Context;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

/**
 * Preview: Facade for basic configuration and usage of the application usage analytics allowing for configuration, tracking usage and sending the data to the MITAVO Analytics Monitor 
 */
@Deprecated
public class AnalyticsMonitorFacade {
	/**
	 * Set once, under s_lock, by create. Every other method checks it for null, so calls made
	 * before a successful create do nothing or return a neutral value.
	 */
	private static IAnalyticsMonitor s_instance;
	private static UUID s_productID;
	private static final Object s_lock = new Object();

	/**
	 * Preview: Static access only
	 */
	private AnalyticsMonitorFacade() {
	}

	/**
	 * Preview:
	 * Initializes an AnalyticsMonitorFacade instance for the specified product and version. This sets the product up for sending usage data located in the specified container.
	 * @param productId The id of the product, must be a valid GUID string.
	 * @param version The version of the product. This is the primary input for identifying the product version. Note: This must not be assembly version.
	 * @throws IllegalArgumentException
	 * @throws URISyntaxException
	 * @throws IllegalStateException
	 */
	public static void create(Context ctx, String productId, Version version) throws IllegalArgumentException, URISyntaxException, IllegalStateException {
		create(ctx, AnalyticsMonitorFactory.createSettings(productId, version));
	}
	
	/**
	 * Preview:
	 * Initializes an AnalyticsMonitorFacade instance for the specified product, version, destination and storage directory. This sets the product up for sending usage data located in the specified container.
	 * @param ctx The Android execution context
	 * @param settings The settings instance.
	 * @throws IllegalArgumentException
	 * @throws URISyntaxException
	 * @throws IllegalStateException
	 */
	public static void create(Context ctx, IAnalyticsMonitorSettings settings) throws IllegalArgumentException, URISyntaxException, IllegalStateException {
		// Holding the lock makes the check and the assignment one step. Of two concurrent create
		// calls, only one can install a monitor. The other gets IllegalStateException.
		synchronized (s_lock) {
			// Checked before createMonitor runs, so a second create call fails without building a
			// second monitor.
			ThrowIfAlreadyCreated();
			// If createMonitor throws, s_instance stays null and create can be called again.
			// s_productID is assigned only after success and is used only in the already-created
			// message.
			s_instance = AnalyticsMonitorFactory.createMonitor(ctx, settings);
			s_productID = settings.getProductId();
		}
	}

	/**
	 * Preview:
	 * Enables recording. Feature usage will not be recorded while not enabled.
	 */
	public static void start() {
		if (s_instance != null)
			s_instance.start();
	}

	/**
	 * Preview:
	 * Initializes a manual force sync to the MITAVO Monitor.
	 */
	public static void forceSync() {
		if (s_instance != null)
			s_instance.forceSync();
	}
	
	/**
	 * Preview: Registers an exception in the monitor, if the same exception is already registered it will increment the exception counter.
	 * @param exception Exception info
	 */
	public static void trackException(Throwable exception) {
		if (s_instance != null)
			s_instance.trackException(exception);
	}
	
	/**
	 * Preview: Registers an exception in the monitor, if the same exception is already registered it will increment the exception counter.
	 * @param exception The exception
	 * @param message Name of the exception instance
	 */
	public static void trackException(Throwable exception, String message) {
		if (s_instance != null)
			s_instance.trackException(exception, message);
	}
	
	/**
	 * Preview: Registers an exception with the monitor, if the same exception is already registered it will increment the exception counter.
	 * @param exception The exception
	 * @param message A short description of the exception, if the same exception with the same message is already registered it will increment the exception counter.
	 * @param params The parameters for the message string.
	 */
	public static void trackException(Throwable exception, String message, Object... params) {
		if (s_instance != null)
			s_instance.trackException(exception, message, params);
	}
	
	/**
	 * Preview: Registers a raw exception in the monitor, if the same raw exception is already registered it will increment the exception counter.
	 * Data for the exception will be exactly matching what is provided
	 * @param type Type specifier for the exception - see ThrowableStat.ExceptionType
	 * @param logMessage Name of the exception instance
	 * @param stackTrace The stack trace for the exception
	 * @param callingSite The method in the stack trace from where the exception originated - used for match/mismatch in the stat database
	 */
	public static void trackExceptionRawMessage(String type, String logMessage, String stackTrace, String callingSite) {
		if (s_instance != null)
			s_instance.trackExceptionRawMessage(type, logMessage, stackTrace, callingSite);
	}

	/**
	 * Preview: Registers a feature to be used in the monitor, if the feature is already registered it will be incremented.
	 * @param name Name of the feature
	 */
	public static void trackFeature(String name) {
		if (s_instance != null)
			s_instance.trackFeature(name);
	}
	
	/**
	 * Preview: Registers features to be used in the monitor, if a feature is already registered it will be incremented.
	 * @param names Names of the features
	 */
	public static void trackFeatures(String[] names) {
		if (s_instance != null)
			s_instance.trackFeatures(names);
	}

	/**
	 * Preview: Starts tracking a feature. This will add a feature if it does not exist and put the feature in "tracking" mode until TrackFeatureStop is called with the same feature name.
	 * Functionally this will register the feature and time the measured time span.
	 * @param name Name of the feature
	 * @return An instance of the timing scope - see TimingScope for further details
	 */
	public static TimingScope trackFeatureStart(String name) {
		if (s_instance != null)
			return s_instance.trackFeatureStart(name);
		// With no monitor, callers still get a non-null scope to hold and release.
		return new TimingScope(name, null);
	}

	/**
	 * Preview: Ends tracking of a feature and adds the duration of the tracking to the value of the feature calculating the average.
	 * @param name Name of the feature
	 * @return Current number of nested tracked features. If the number is zero the feature execution is stopped.
	 */
	public static int trackFeatureStop(String name) {
		if (s_instance != null)
			return s_instance.trackFeatureStop(name);
		// Zero is the value the contract describes as "stopped", so code that balances start and
		// stop calls keeps working before create.
		return 0;
	}

	/**
	 * Preview: Cancel tracking of a feature. This is utilized when auto tracking reaches except/error paths where the run is not considered valid.
	 * @param name Name of the feature
	 */
	public static void trackFeatureCancel(String name) {
		if (s_instance != null)
			s_instance.trackFeatureCancel(name);
	}

	/**
	 * Preview: Increases the value of a feature with a measured value.
	 * Adds the specified value to the accumulated value of the feature. Typically used in combination with the
	 * 'start - stop' methodology but can be used to track different datums without the need to time them.
	 * @param name Name of the feature
	 * @param value The value to increase the feature by
	 */
	public static void trackFeatureValue(String name, long value) {
		if (s_instance != null)
			s_instance.trackFeatureValue(name, value);
	}

	/**
	 * Preview:
	 * Return diagnostics and information about the current status of the AnalyticsMonitorFacade.
	 * @return A class with various information properties - see AnalyticsMonitorStatus for further details, or null if no instance has been created
	 */
	public static AnalyticsMonitorStatus getStatus() {
		if (s_instance != null)
			return s_instance.getStatus();
		// Null here is the only signal that create has not succeeded yet.
		return null;
	}

	/**
	 * Preview: Sets or overrides installation information for the next data transmission
	 * @param installationId The identifier of the installation
	 * @param installationProperties key value for other installation properties describing the installation.
	 */
	public static void setInstallationInfo(String installationId, Map<String, String> installationProperties) {
		if (s_instance != null)
			s_instance.setInstallationInfo(installationId, installationProperties);
	}
	
	/**
	 * Preview: Sets or overrides installation information for the next data transmission
	 * @param installationId The identifier of the installation
	 */
	public static void setInstallationInfo(String installationId) {
		if (s_instance != null)
			s_instance.setInstallationInfo(installationId);
	}

	/**
	 * Preview:
	 * Disable recording. Feature usage will not be recorded while disabled.
	 */
	public static void stop() {
		if (s_instance != null)
			s_instance.stop();
	}
	
	/**
	 * Preview:
	 * Disable recording.
	 */
	public static void close() {
		// Nothing clears s_instance, so after close a later create call still throws
		// IllegalStateException.
		if (s_instance != null)
			s_instance.close();
	}

	/**
	 * Preview:
	 * Disable recording. Feature usage will not be recorded while disabled.
	 * @param timeoutSec Time in seconds to wait for the recording thread.
	 */
	public static void stop(int timeoutSec) {
		if (s_instance != null)
			s_instance.stop(timeoutSec);
	}

	/**
	 * Reads s_instance without locking itself. Call it only while holding s_lock.
	 */
	private static void ThrowIfAlreadyCreated() {
		if (s_instance != null) {
			throw new IllegalStateException(String.format("The AnalyticsMonitorFacade has already registered a facade instance. The existing facade instance has product id %1$s. This can happen if multiple parts of your application utilizes the facade and uses the Create call. Consider using the AnalyticsMonitorFactory.Create calls instead if this is the case.", s_productID));
		}
	}
}
