/*
 * Builds a statistics message with a fixed location while the default locale is Persian, then
 * reads the OSInfo element back from the message XML and checks that its lat and long attributes
 * hold exactly -12.5 and 3.25.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/** The app's own message factory */
@RunWith(RobolectricTestRunner.class)
public class AppMessageTest {
	@Test
	public void locationKeepsLatinDigitsAndSignsInEveryLocale() throws Exception {
		// The locale is switched before the factory and the message are built, so any
		// locale-dependent number formatting on the way would show up in the asserted attributes.
		Locale.setDefault(new Locale("fa"));
		ILogAnalyticsMonitor log = new ILogAnalyticsMonitor() {};
		MonitorPolicy policy = new MonitorPolicy();
		policy.RuntimeStatus.CurrentApplicationVersion = new Version("1.0");
		policy.RuntimeStatus.Location = new LocationCoordinates(-12.5, 3.25);
		MessageFactory factory = new MessageFactory(UUID.randomUUID(), log, OSInfo.GetOSInfo(log, RuntimeEnvironment.getApplication()));
		MessagePayload payload = factory.BuildStatisticsMessage(new MessageContext(new StatisticsData(new Statistics(), false), policy));
		Element os = (Element) XmlUtil.ReadRootElement(payload.Data).getElementsByTagName("OSInfo").item(0);
		assertEquals("-12.5", os.getAttribute("lat"));
		assertEquals("3.25", os.getAttribute("long"));
	}
}
