/*
 * Drives the monitor once from an app's side. It builds settings for a product id and version,
 * sends logging to the trace monitor and storage to a file in the app's files directory, then
 * creates and starts the facade. The tracking calls record features, a timed feature, a value, an
 * exception and installation info between start and stop. It then forces a sync, stops and prints
 * the status. The settings must be complete before create is called.
 */
package org.norredex.nativescriptmarketplacedemo;

import android.content.Context;

import java.net.URI;
import java.util.Collections;

import mitavo.analytics.monitor.AnalyticsMonitorFacade;
import mitavo.analytics.monitor.AnalyticsMonitorFactory;
import mitavo.analytics.monitor.AnalyticsMonitorStatus;
import mitavo.analytics.monitor.IAnalyticsMonitorSettings;
import mitavo.analytics.monitor.TimingScope;
import mitavo.analytics.monitor.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: the app's part in running the monitor, with Robolectric as the Android host.
 * Run by the README's example command; -Dserver=URI points it at the analytics server.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Context ctx = RuntimeEnvironment.getApplication();
		IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings("5c7d1e2a-8f3b-4a6c-9d0e-1f2a3b4c5d6e", new Version(BuildConfig.VERSION_NAME));
		// The server system property overrides the default server URI; without it the local
		// default is used.
		settings.setServerUri(new URI(System.getProperty("server", "http://localhost:9090/")));
		settings.setLoggingInterface(AnalyticsMonitorFactory.createTraceMonitor());
		settings.setStorageInterface(AnalyticsMonitorFactory.createFileStorage(ctx.getFilesDir().getPath(), settings.getProductId().toString()));
		AnalyticsMonitorFacade.create(ctx, settings);
		AnalyticsMonitorFacade.start();
		AnalyticsMonitorFacade.trackFeature("Open");
		// Search appears twice, so its count rises by two.
		AnalyticsMonitorFacade.trackFeatures(new String[] { "Search", "Search", "Share" });
		try (TimingScope scope = AnalyticsMonitorFacade.trackFeatureStart("Checkout")) {
			// The sleep gives the timed feature a duration of at least 50 milliseconds.
			Thread.sleep(50);
		}
		AnalyticsMonitorFacade.trackFeatureValue("CartItems", 3);
		AnalyticsMonitorFacade.trackException(new IllegalStateException("Payment declined"));
		AnalyticsMonitorFacade.setInstallationInfo("demo-install", Collections.singletonMap("store", "demo"));
		AnalyticsMonitorFacade.forceSync();
		// The argument is the number of seconds to wait for pending work, as on
		// IAnalyticsMonitor.stop.
		AnalyticsMonitorFacade.stop(10);
		AnalyticsMonitorStatus status = AnalyticsMonitorFacade.getStatus();
		// getLastSuccessfulSend stays null until a send succeeds, so "never" is printed when the
		// server could not be reached.
		System.out.println("Status: started " + status.isStarted() + ", last sent " + (status.getLastSuccessfulSend() == null ? "never" : status.getLastSuccessfulSend().getTime()));
	}
}
