/*
 * Checks a statistics message by building it from a sample model, parsing the XML back and reading
 * its elements and attributes, and also checks trimming under a payload limit and a storage write
 * and read. JUnit makes a new instance per test, so each test starts with its own policy, log list
 * and factory.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.*;

import android.os.Build;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	final List<String> m_logged = new ArrayList<String>();
	/**
	 * Collects logged lines so a test can check the last one, as the trimming test does.
	 */
	final ILogAnalyticsMonitor m_log = new ILogAnalyticsMonitor() {
		public void logMessage(String message) { m_logged.add(message); }
	};
	final MonitorPolicy m_policy = new MonitorPolicy();
	/**
	 * The factory gets the product id shared with MonitorTest and the OS info read from the
	 * Robolectric application, which the OSInfo assertions compare against.
	 */
	final MessageFactory m_factory = new MessageFactory(UUID.fromString(MonitorTest.ProductId), m_log, OSInfo.GetOSInfo(m_log, RuntimeEnvironment.getApplication()));

	{
		// This gives the Product element its ver of 1.6.2.
		m_policy.RuntimeStatus.CurrentApplicationVersion = new Version("1.6.2");
	}

	/** A finished session with the feature "old", and a current one with "f" twice, the value "v" and an exception */
	static Statistics Sample() {
		Statistics statistics = new Statistics();
		Session old = new Session(1);
		old.Features.add(new Session.Feature("old", 3, 0));
		statistics.CurrentSession = new Session(2);
		statistics.CurrentSession.Features.add(new Session.Feature("f", 2, 0));
		statistics.CurrentSession.FeatureValues.add(new Session.Feature("v", 2, 10));
		// The '<' in the message and the line break in the stack trace exercise escaping in both
		// directions.
		statistics.CurrentSession.Exceptions.add(new ThrowableStat("T", "a < b", "line 1\nline 2", "site", 4));
		statistics.Sessions.add(old);
		// The current session is also in Sessions, so messages show two Session elements, with the
		// current one second.
		statistics.Sessions.add(statistics.CurrentSession);
		statistics.InstallationId = "install";
		statistics.InstallationProperties = Collections.singletonMap("k", "v");
		return statistics;
	}

	Element Build(Statistics statistics, boolean force) throws Exception {
		MessagePayload payload = m_factory.BuildStatisticsMessage(new MessageContext(new StatisticsData(statistics, force), m_policy));
		// A null payload, as when nothing fits the size limit, would throw here, so that case
		// calls BuildStatisticsMessage directly.
		return XmlUtil.ReadRootElement(payload.Data);
	}

	static Element First(Element parent, String name) {
		// getElementsByTagName searches all descendants in document order, so First(statistics,
		// "Feature") finds the old session's feature with count 3.
		return (Element) parent.getElementsByTagName(name).item(0);
	}

	@Test
	public void messageHoldsHeaderOSInfoAndStatistics() throws Exception {
		// With force off and a fresh policy, the header has no forced or mode attribute and no
		// Cookie; because no OS info has been sent yet, OSInfo is present.
		Element monitor = Build(Sample(), false);
		assertEquals("android", monitor.getAttribute("type"));
		assertEquals("4", monitor.getAttribute("ver"));
		assertFalse(monitor.hasAttribute("forced") || monitor.hasAttribute("mode"));
		assertEquals(0, monitor.getElementsByTagName("Cookie").getLength());
		assertEquals(MonitorTest.ProductId, First(monitor, "Product").getAttribute("id"));
		assertEquals("1.6.2", First(monitor, "Product").getAttribute("ver"));
		Element os = First(monitor, "OSInfo");
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, os.getAttribute("screenRes"));
		assertEquals(System.getProperty("os.arch"), os.getAttribute("arch"));
		Element java = First(os, "Java");
		assertEquals(Build.VERSION.RELEASE, java.getAttribute("osVer"));
		// This expects Robolectric to run at API level 35.
		assertEquals("Android API 35", java.getAttribute("platform"));
		assertEquals(System.getProperty("java.version"), java.getAttribute("jVer"));
		assertEquals(System.getProperty("java.vm.vendor"), java.getAttribute("jVmVend"));
		assertEquals(Build.MODEL, java.getAttribute("model"));
		Element statistics = First(monitor, "Statistics");
		assertEquals("install", First(statistics, "Installation").getAttribute("id"));
		assertEquals(2, statistics.getElementsByTagName("Session").getLength());
		assertEquals("3", First(statistics, "Feature").getAttribute("count"));
		Element session = (Element) statistics.getElementsByTagName("Session").item(1);
		assertEquals("2", First(session, "Feature").getAttribute("count"));
		assertEquals("10", First(session, "Value").getAttribute("total"));
		Element exception = First(session, "Exception");
		// The parser undoes the writer's escaping, so the message and the two-line stack trace
		// come back exactly as given.
		assertEquals("a < b", exception.getAttribute("msg"));
		assertEquals("line 1\nline 2", exception.getTextContent());
	}

	@Test
	public void cookieForcedAndTestModeOnlyWhenSet() throws Exception {
		m_policy.Info.Cookie = "cookie";
		m_policy.RuntimeStatus.TestMode = true;
		// Marking the OS info as sent leaves OSInfo out of the message.
		m_policy.RuntimeStatus.HasSentOSInfo = true;
		Element monitor = Build(Sample(), true);
		assertEquals("1", monitor.getAttribute("forced"));
		assertEquals("test", monitor.getAttribute("mode"));
		assertEquals("cookie", First(monitor, "Cookie").getTextContent());
		assertEquals(0, monitor.getElementsByTagName("OSInfo").getLength());
	}

	@Test
	public void locationKeepsLatinDigitsAndSignsInEveryLocale() throws Exception {
		// With Persian as the default locale, any locale-dependent formatting of the coordinates
		// would show up in lat and long.
		Locale.setDefault(new Locale("fa"));
		m_policy.RuntimeStatus.Location = new LocationCoordinates(-12.5, 3.25);
		Element os = First(Build(Sample(), false), "OSInfo");
		assertEquals("-12.5", os.getAttribute("lat"));
		assertEquals("3.25", os.getAttribute("long"));
	}

	@Test
	public void oversizedMessageIsTrimmedLevelByLevel() throws Exception {
		// With OSInfo left out, only the statistics count toward the 4 KB limit.
		m_policy.RuntimeStatus.HasSentOSInfo = true;
		m_policy.SettingsRestrictions.MaxDataPayloadSizeKB.SetExplicitValue(4);
		Statistics statistics = Sample();
		// Adding 200 features to the old session and 59 exceptions to the current one (60 in all)
		// pushes the message over 4 KB.
		for (int i = 0; i < 200; i++) {
			statistics.Sessions.get(0).Features.add(new Session.Feature("old feature " + i, 1, 0));
		}
		for (int i = 1; i < 60; i++) {
			statistics.CurrentSession.Exceptions.add(new ThrowableStat("T", "message " + i, "stack", "site", 1));
		}
		Element trimmed = First(Build(statistics, false), "Statistics");
		// Only the current session is left, with half of its exceptions and all of its features
		assertEquals(1, trimmed.getElementsByTagName("Session").getLength());
		// 30 is half of the 60 exceptions.
		assertEquals(30, trimmed.getElementsByTagName("Exception").getLength());
		assertEquals("f", First(trimmed, "Feature").getAttribute("name"));

		// With a limit of 0 nothing fits, so the factory returns null and logs the size it
		// reached.
		m_policy.SettingsRestrictions.MaxDataPayloadSizeKB.SetExplicitValue(0);
		assertNull(m_factory.BuildStatisticsMessage(new MessageContext(new StatisticsData(Sample(), false), m_policy)));
		// The pattern requires a whole number of bytes followed by "> 0)".
		assertTrue(m_logged.get(m_logged.size() - 1).matches("Unable to serialize message within payload size constraints \\(\\d+ > 0\\).*"));
	}

	@Test
	public void storageWriteReadsBack() throws Exception {
		m_policy.Info.Cookie = "cookie";
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		XmlWriter writer = XmlUtil.CreateXmlWriter(stream);
		// The storage form at StorageLevel.All also writes the policy's cookie, which the read
		// below restores.
		ModelXmlSerializer.Serialize(writer, Sample(), Timing.Now(), Timing.Uptime(), ModelXmlSerializer.SerializationTarget.Storage, m_policy, ModelXmlSerializer.StorageLevel.All);
		// Closing flushes the writer's buffer into the stream before its bytes are taken.
		writer.close();
		MonitorPolicy policy = new MonitorPolicy();
		// Deserialize fills the given fresh policy with the stored cookie and returns the
		// statistics.
		Statistics read = ModelXmlSerializer.Deserialize(stream.toByteArray(), policy);
		assertEquals("cookie", policy.Info.Cookie);
		assertEquals("v", read.InstallationProperties.get("k"));
		assertEquals(2, read.Sessions.size());
		assertEquals(3, read.Sessions.get(0).Features.get(0).Count);
		Session current = read.Sessions.get(1);
		// The session start of 2 from Sample survives the round trip.
		assertEquals(2, current.Start);
		assertEquals(10, current.FeatureValues.get(0).Total);
		ThrowableStat exception = current.Exceptions.get(0);
		assertEquals("a < b", exception.Message);
		assertEquals("line 1\nline 2", exception.StackTrace);
		assertEquals(4, exception.Count);
	}
}
