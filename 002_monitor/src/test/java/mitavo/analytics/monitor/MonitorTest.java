/*
 * Drives whole monitors, built by the factory and the facade, under Robolectric. Each test gets
 * file storage in a temporary folder and a logger that collects messages; sync tests also get a
 * loopback HTTP server that records request bodies and answers with a status, protocol version and
 * cookie the test can change. Stored reads the storage file back to see what the monitor saved,
 * and Await waits until the server has received a given number of messages.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.*;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	/**
	 * Shared with MessageTest, and also the name of the default storage file.
	 */
	static final String ProductId = "0f8fad5b-d9cb-469f-a165-70867728950e";
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	/**
	 * Synchronized because the logger can be called from the monitor's worker thread while the
	 * test reads the list.
	 */
	final List<String> m_logged = Collections.synchronizedList(new ArrayList<String>());
	IStorage m_storage;
	HttpServer m_server;
	/**
	 * Filled by the server's handler thread and read by the test thread.
	 */
	final List<String> m_received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile so a change made by the test is seen by the server thread on the next request.
	 */
	volatile int m_status = 200;
	volatile String m_version = "4";

	IAnalyticsMonitorSettings Settings() throws Exception {
		IAnalyticsMonitorSettings settings = AnalyticsMonitorFactory.createSettings(ProductId, new Version("1.2"));
		// The storage sits in the rule's folder, which is new for each test.
		m_storage = AnalyticsMonitorFactory.createFileStorage(m_folder.getRoot().getPath(), ProductId);
		settings.setStorageInterface(m_storage);
		// With automatic sync off, messages go out only when a test forces them, except where a
		// test turns it back on.
		settings.setSynchronizeAutomatically(false);
		settings.setLoggingInterface(new ILogAnalyticsMonitor() {
			public void logMessage(String message) { m_logged.add(message); }
			public void logError(String message) { m_logged.add(message); }
		});
		return settings;
	}

	IAnalyticsMonitor Started(IAnalyticsMonitorSettings settings) {
		IAnalyticsMonitor monitor = AnalyticsMonitorFactory.createMonitor(RuntimeEnvironment.getApplication(), settings);
		monitor.start();
		return monitor;
	}

	/** Settings pointing at a server on loopback that answers with m_status, m_version and the cookie "c" and the message's number */
	IAnalyticsMonitorSettings Served() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the server URI.
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/", exchange -> {
			// Both values are read once per request, so each answer uses a consistent pair.
			int status = m_status;
			String version = m_version;
			m_received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The cookie numbers the message: the first answer carries c1, which the next message
			// sends in its Cookie element.
			byte[] answer = ("<Answer ver=\"" + version + "\" cookie=\"c" + m_received.size() + "\"/>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		m_server.start();
		IAnalyticsMonitorSettings settings = Settings();
		settings.setServerUri(new URI("http://localhost:" + m_server.getAddress().getPort() + "/"));
		return settings;
	}

	@After
	public void StopServer() {
		if (m_server != null) {
			// stop(0) closes at once without waiting for open exchanges.
			m_server.stop(0);
		}
	}

	void Await(int messages) throws InterruptedException {
		// Polls for up to about 10 seconds; the final assert also fails if more messages arrived
		// than expected.
		for (int i = 0; i < 1000 && m_received.size() < messages; i++) {
			Thread.sleep(10);
		}
		assertEquals(messages, m_received.size());
	}

	static int Count(String text, String part) {
		// A limit of -1 keeps trailing empty strings, so a match at the very end still counts:
		// "x<Session <Session " splits into 3 pieces, which gives 2.
		return text.split(part, -1).length - 1;
	}

	Statistics Stored() throws Exception {
		// A fresh policy takes the policy data stored in the file, so only the statistics are
		// checked.
		return ModelXmlSerializer.Deserialize(m_storage.load(), new MonitorPolicy());
	}

	static Session.Feature Find(List<Session.Feature> features, String name) {
		for (Session.Feature feature : features) {
			if (feature.Name.equals(name)) {
				return feature;
			}
		}
		return null;
	}

	@Test
	public void facadeStatusAndSecondCreate() throws Exception {
		// The facade is static and has no status before create.
		assertNull(AnalyticsMonitorFacade.getStatus());
		AnalyticsMonitorFacade.create(RuntimeEnvironment.getApplication(), Settings());
		assertFalse(AnalyticsMonitorFacade.getStatus().isStarted());
		AnalyticsMonitorFacade.start();
		assertTrue(AnalyticsMonitorFacade.getStatus().isStarted());
		// create fails once a monitor exists, even when the arguments differ.
		assertThrows(IllegalStateException.class, () -> AnalyticsMonitorFacade.create(RuntimeEnvironment.getApplication(), ProductId, new Version("2")));
		AnalyticsMonitorFacade.stop();
		assertFalse(AnalyticsMonitorFacade.getStatus().isStarted());
	}

	@Test
	public void createChecks() throws Exception {
		// Null settings and a malformed product id are both rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> AnalyticsMonitorFactory.createMonitor(RuntimeEnvironment.getApplication(), null));
		assertThrows(IllegalArgumentException.class, () -> AnalyticsMonitorFactory.createSettings("1-1-1-1-1", new Version("1")));
		IAnalyticsMonitorSettings settings = Settings();
		// A latitude of 91 is out of range, so it is logged and not accepted.
		settings.setLocationCoordinates(new LocationCoordinates(91, 0));
		// Below the floors: no storage and a save interval of 0 still give a working monitor
		settings.setMaxStorageSizeInKB(0);
		settings.setStorageSaveInterval(0);
		IAnalyticsMonitor monitor = Started(settings);
		assertTrue(m_logged.contains("The location coordinates (91.0, 0.0) are invalid and are not accepted"));
		monitor.trackFeature("a");
		monitor.stop();
		// stop saves the session, and the feature is in storage despite the size set to 0.
		assertEquals(1, Find(Stored().Sessions.get(0).Features, "a").Count);
	}

	@Test
	public void recordsFeaturesOnlyWhileStarted() throws Exception {
		IAnalyticsMonitor monitor = AnalyticsMonitorFactory.createMonitor(RuntimeEnvironment.getApplication(), Settings());
		// This call is ignored because the monitor is not started yet.
		monitor.trackFeature("a");
		monitor.start();
		monitor.trackFeature("a");
		// trackFeatures counts each name once, so "a" reaches 2 and "b" 1.
		monitor.trackFeatures(new String[] { "a", "b" });
		monitor.stop();
		// This call is ignored after stop, so "b" stays at 1.
		monitor.trackFeature("b");
		List<Session.Feature> features = Stored().Sessions.get(0).Features;
		assertEquals(2, features.size());
		assertEquals(2, Find(features, "a").Count);
		assertEquals(1, Find(features, "b").Count);
	}

	@Test
	public void timesNestedFeaturesAndValues() throws Exception {
		IAnalyticsMonitor monitor = Started(Settings());
		// Two starts of "t" count as two uses of the feature.
		monitor.trackFeatureStart("t");
		try (TimingScope scope = monitor.trackFeatureStart("t")) {
			Thread.sleep(20);
			// The explicit stop returns 1, and the scope's close then stops "t" again.
			assertEquals(1, monitor.trackFeatureStop("t"));
		}
		monitor.trackFeatureStart("c");
		monitor.trackFeatureCancel("c");
		// After a cancel, stop returns 0 and no value is stored for "c".
		assertEquals(0, monitor.trackFeatureStop("c"));
		monitor.trackFeatureValue("v", 5);
		monitor.trackFeatureValue("v", 7);
		monitor.stop();
		Session session = Stored().Sessions.get(0);
		assertEquals(2, Find(session.Features, "t").Count);
		Session.Feature timed = Find(session.FeatureValues, "t");
		assertEquals(1, timed.Count);
		// Only one timing of "t" ends up as a value, and it covers the 20 ms sleep.
		assertTrue(timed.Total >= 20);
		assertNull(Find(session.FeatureValues, "c"));
		assertEquals(2, Find(session.FeatureValues, "v").Count);
		// Values add up: 5 + 7 = 12 over 2 calls.
		assertEquals(12, Find(session.FeatureValues, "v").Total);
	}

	@Test
	public void countsTheSameException() throws Exception {
		IAnalyticsMonitor monitor = Started(Settings());
		for (int i = 0; i < 2; i++) {
			// Type, message and calling site are the same each time, so both calls land in one
			// entry with Count 2.
			monitor.trackException(new IllegalStateException("bad"));
		}
		// The format and its argument make the message "bad 7", so this is a separate entry.
		monitor.trackException(new IllegalStateException("bad"), "bad %d", 7);
		monitor.trackExceptionRawMessage("T", "m", "stack", "site");
		monitor.trackExceptionRawMessage("T", "m", "stack", "site");
		monitor.stop();
		List<ThrowableStat> exceptions = Stored().Sessions.get(0).Exceptions;
		assertEquals(3, exceptions.size());
		ThrowableStat first = exceptions.get(0);
		assertEquals("java.lang.IllegalStateException", first.ExceptionType);
		// The calling site is the test method that called trackException.
		assertEquals(MonitorTest.class.getName() + ".countsTheSameException", first.CallingSite);
		assertEquals(2, first.Count);
		assertTrue(first.StackTrace.contains("IllegalStateException: bad"));
		assertEquals("bad 7", exceptions.get(1).Message);
		// The raw form keeps the given stack text and counts the two equal calls together.
		assertEquals(2, exceptions.get(2).Count);
		assertEquals("stack", exceptions.get(2).StackTrace);
	}

	@Test
	public void storesAndLoadsStatisticsWithinTheSizeLimit() throws Exception {
		IAnalyticsMonitorSettings settings = Settings();
		IAnalyticsMonitor monitor = Started(settings);
		monitor.trackFeature("a");
		monitor.setInstallationInfo("install", Collections.singletonMap("k", "v"));
		monitor.stop();
		// A second start and stop adds a session next to the one loaded from storage.
		monitor = Started(settings);
		monitor.stop();
		Statistics stored = Stored();
		assertEquals(2, stored.Sessions.size());
		assertEquals(1, Find(stored.Sessions.get(0).Features, "a").Count);
		assertEquals("install", stored.InstallationId);
		assertEquals("v", stored.InstallationProperties.get("k"));

		// With a 1 KB limit, the session holding 100 features is not stored, so the file keeps the
		// two earlier sessions and a log line names the limit in bytes.
		settings.setMaxStorageSizeInKB(1);
		monitor = Started(settings);
		for (int i = 0; i < 100; i++) {
			monitor.trackFeature("feature " + i);
		}
		monitor.stop();
		assertEquals(2, Stored().Sessions.size());
		assertTrue(m_logged.stream().anyMatch(m -> m.contains("exceed the storage size limit (1024 bytes)")));
	}

	@Test
	public void savesEverySaveInterval() throws Exception {
		IAnalyticsMonitorSettings settings = Settings();
		// The save has to come from the schedule, because storage is read while the monitor still
		// runs.
		settings.setStorageSaveInterval(20);
		IAnalyticsMonitor monitor = Started(settings);
		monitor.trackFeature("a");
		Statistics stored = null;
		// Polls up to 500 × 10 ms until the file can be read.
		for (int i = 0; i < 500 && stored == null; i++) {
			Thread.sleep(10);
			try {
				stored = Stored();
			} catch (Exception e) {
				// Not saved yet, or being written
			}
		}
		assertEquals(1, Find(stored.Sessions.get(0).Features, "a").Count);
		monitor.stop();
	}

	@Test
	public void traceLogWritesToAndroidLog() throws Exception {
		IAnalyticsMonitorSettings settings = Settings();
		// The trace logger's entries are read back from ShadowLog under TraceLog.Tag.
		settings.setLoggingInterface(AnalyticsMonitorFactory.createTraceMonitor());
		// A longitude of 200 is invalid, so the first entry is an error and "Monitor started"
		// follows at info level.
		settings.setLocationCoordinates(new LocationCoordinates(0, 200));
		Started(settings).stop();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TraceLog.Tag);
		assertEquals(Log.ERROR, logs.get(0).type);
		assertTrue(logs.get(0).msg.contains("invalid"));
		assertEquals(Log.INFO, logs.get(1).type);
		assertEquals("Monitor started", logs.get(1).msg);
	}

	@Test
	public void defaultStorageIsNamedByTheProductInTheTempDirectory() throws Exception {
		IAnalyticsMonitorSettings settings = Settings();
		settings.setStorageInterface(null);
		File file = new File(System.getProperty("java.io.tmpdir"), ProductId);
		// Deleting the file first means the final delete succeeds only if the monitor created it.
		file.delete();
		Started(settings).stop();
		assertTrue(file.delete());
	}

	@Test
	public void forceSyncSendsTheDataThenTheCookie() throws Exception {
		IAnalyticsMonitor monitor = Started(Served());
		monitor.trackFeature("a");
		monitor.trackException(new IllegalStateException("bad"));
		// Stop saves the first session and start opens a second, so the first sync sends two
		// sessions, with no cookie yet.
		monitor.stop();
		monitor.start();
		monitor.forceSync();
		// The second sync carries the cookie c1 from the first answer, no OSInfo and only the new
		// current session, since the sent data was dropped.
		monitor.forceSync();
		monitor.stop(10);
		String first = m_received.get(0), second = m_received.get(1);
		assertEquals(2, Count(first, "<Session "));
		assertTrue(first.contains("<Feature name=\"a\" count=\"1\"/>"));
		assertTrue(first.contains("<Exception type=\"java.lang.IllegalStateException\" msg=\"bad\""));
		assertTrue(first.contains("forced=\"1\""));
		assertTrue(first.contains("<OSInfo "));
		assertFalse(first.contains("<Cookie>"));
		assertEquals(1, Count(second, "<Session "));
		assertTrue(second.contains("<Cookie>c1</Cookie>"));
		assertFalse(second.contains("<OSInfo ") || second.contains("<Feature "));
		assertNotNull(monitor.getStatus().getLastSuccessfulSend());
		// Storage then holds only the current session, with no features.
		Statistics stored = Stored();
		assertEquals(1, stored.Sessions.size());
		assertTrue(stored.Sessions.get(0).Features.isEmpty());
	}

	@Test
	public void failedSendKeepsTheDataForTheNextSync() throws Exception {
		IAnalyticsMonitor monitor = Started(Served());
		monitor.trackFeature("a");
		// A 500 answer fails the send, so the feature stays for the next sync.
		m_status = 500;
		monitor.forceSync();
		Await(1);
		m_status = 200;
		// A reply with protocol version 3 is logged and treated as a failure: the third message
		// still has the feature and OSInfo and no Cookie, so that reply's cookie was not kept.
		m_version = "3";
		monitor.forceSync();
		Await(2);
		m_version = "4";
		monitor.forceSync();
		monitor.stop(10);
		assertTrue(m_received.get(2).contains("<Feature name=\"a\" count=\"1\"/>"));
		assertTrue(m_received.get(2).contains("<OSInfo "));
		assertFalse(m_received.get(2).contains("<Cookie>"));
		assertTrue(m_logged.stream().anyMatch(m -> m.contains("answered with status 500")));
		assertTrue(m_logged.contains("The server answered with protocol version '3' instead of 4"));
	}

	@Test
	public void autoSyncSendsAtStartAndStop() throws Exception {
		IAnalyticsMonitorSettings settings = Served();
		settings.setSynchronizeAutomatically(true);
		IAnalyticsMonitor monitor = Started(settings);
		// Starting with automatic sync sends the first message.
		Await(1);
		monitor.trackFeature("a");
		// Stopping sends the second message, which holds the feature and has no forced attribute.
		monitor.stop(10);
		assertEquals(2, m_received.size());
		assertTrue(m_received.get(1).contains("<Feature name=\"a\" count=\"1\"/>"));
		assertFalse(m_received.get(1).contains("forced"));
	}

	@Test
	public void dailyBandwidthLimitRefusesASend() throws Exception {
		IAnalyticsMonitorSettings settings = Served();
		// Raised to the floor of 10 KB, so the first, small message passes
		settings.setDailyNetworkUtilizationInKB(0);
		IAnalyticsMonitor monitor = Started(settings);
		monitor.forceSync();
		Await(1);
		// 400 features make the next message larger than the 10240-byte daily limit, so it is
		// refused and only the first message arrives.
		for (int i = 0; i < 400; i++) {
			monitor.trackFeature("feature number " + i);
		}
		monitor.forceSync();
		monitor.stop(10);
		assertEquals(1, m_received.size());
		assertTrue(m_logged.stream().anyMatch(m -> m.contains("would pass the daily bandwidth limit of 10240 bytes")));
	}
}
