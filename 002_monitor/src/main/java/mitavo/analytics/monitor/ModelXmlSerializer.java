/*
 * Converts statistics to and from XML. The root Statistics element holds an optional Installation
 * element with Property children, then one Session element per session with Feature, Value and
 * Exception children. Serialize writes either the server form, with time and uptime, or the
 * storage form, with the cookie. Deserialize reads only the storage form back. StatisticsContainer
 * uses the storage form for its saves and loads.
 */
package mitavo.analytics.monitor;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Writes statistics as the Statistics element, and reads back what the Storage target wrote */
class ModelXmlSerializer {
	enum StorageLevel { All, CurrentSession, CurrentSessionDivided, CurrentSessionEmpty }

	enum SerializationTarget { Server, Storage }

	/**
	 * The statistics are written whole: callers trim them to the storage level beforehand. The
	 * server is given the time and uptime, the storage keeps the installation's cookie.
	 */
	static void Serialize(XmlWriter writer, Statistics statistics, Calendar now, TimeSpan uptime, SerializationTarget target, MonitorPolicy policy, StorageLevel level) throws IOException {
		boolean server = target == SerializationTarget.Server;
		// Each target gets only its own attributes; the other attribute values are passed as null.
		XmlUtil.WriteStartElement(writer, "Statistics",
				"time", server ? Long.toString(TimeConverter.millisecondsToTimeTicks(now.getTimeInMillis())) : null,
				"uptime", server ? Long.toString(uptime.getMilliSeconds()) : null,
				"cookie", server ? null : policy.Info.Cookie);
		// The Installation element is written only when an id or properties were set.
		if (statistics.InstallationId != null || statistics.InstallationProperties != null) {
			XmlUtil.WriteStartElement(writer, "Installation", "id", statistics.InstallationId);
			if (statistics.InstallationProperties != null) {
				for (Map.Entry<String, String> property : statistics.InstallationProperties.entrySet()) {
					XmlUtil.WriteFullElement(writer, "Property", "name", property.getKey(), "value", property.getValue());
				}
			}
			// This ends the Installation element opened above; the same call closes each Session
			// and the root.
			writer.endEntity();
		}
		for (Session session : statistics.Sessions) {
			XmlUtil.WriteStartElement(writer, "Session", "start", Long.toString(session.Start));
			for (Session.Feature feature : session.Features) {
				XmlUtil.WriteFullElement(writer, "Feature", "name", feature.Name, "count", Long.toString(feature.Count));
			}
			for (Session.Feature value : session.FeatureValues) {
				// A value carries the number of records and their sum; for example, values 3 and 5
				// give count 2 and total 8.
				XmlUtil.WriteFullElement(writer, "Value", "name", value.Name, "count", Long.toString(value.Count), "total", Long.toString(value.Total));
			}
			for (ThrowableStat exception : session.Exceptions) {
				XmlUtil.WriteFullElement(writer, "Exception", "type", exception.ExceptionType, "msg", exception.Message,
						"site", exception.CallingSite, "count", Integer.toString(exception.Count), exception.StackTrace == null ? "" : exception.StackTrace);
			}
			writer.endEntity();
		}
		writer.endEntity();
	}

	/** Reads statistics that the Storage target wrote, and the cookie when the policy has none */
	static Statistics Deserialize(byte[] data, MonitorPolicy policy) throws Exception {
		Element root = XmlUtil.ReadRootElement(data);
		Statistics statistics = new Statistics();
		// A cookie already in the policy, such as one received from the server, wins over the
		// stored cookie.
		if (policy.Info.Cookie == null) {
			policy.Info.Cookie = Attribute(root, "cookie");
		}
		NodeList installations = root.getElementsByTagName("Installation");
		// Only the first Installation element's id is read, and the property map is created even
		// when there are no properties.
		if (installations.getLength() > 0) {
			statistics.InstallationId = Attribute((Element) installations.item(0), "id");
			statistics.InstallationProperties = new HashMap<String, String>();
			// Property elements are gathered from the whole document, not only from under the
			// Installation element.
			NodeList properties = root.getElementsByTagName("Property");
			for (int i = 0; i < properties.getLength(); i++) {
				Element property = (Element) properties.item(i);
				statistics.InstallationProperties.put(Attribute(property, "name"), Attribute(property, "value"));
			}
		}
		// Every loaded session becomes a finished session; none is set as current, so the next
		// Start adds a fresh current session.
		NodeList sessions = root.getElementsByTagName("Session");
		for (int i = 0; i < sessions.getLength(); i++) {
			Element element = (Element) sessions.item(i);
			// A missing or malformed start throws NumberFormatException out of Deserialize, and
			// the container then starts from empty statistics.
			Session session = new Session(Long.parseLong(element.getAttribute("start")));
			ReadFeatures(element.getElementsByTagName("Feature"), session.Features);
			ReadFeatures(element.getElementsByTagName("Value"), session.FeatureValues);
			NodeList exceptions = element.getElementsByTagName("Exception");
			for (int j = 0; j < exceptions.getLength(); j++) {
				Element e = (Element) exceptions.item(j);
				session.Exceptions.add(new ThrowableStat(Attribute(e, "type"), Attribute(e, "msg"), e.getTextContent(), Attribute(e, "site"), Integer.parseInt(e.getAttribute("count"))));
			}
			statistics.Sessions.add(session);
		}
		return statistics;
	}

	private static void ReadFeatures(NodeList elements, List<Session.Feature> features) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			// Feature elements have no total, so their total reads as 0.
			features.add(new Session.Feature(Attribute(element, "name"), Long.parseLong(element.getAttribute("count")),
					element.hasAttribute("total") ? Long.parseLong(element.getAttribute("total")) : 0));
		}
	}

	private static String Attribute(Element element, String name) {
		// DOM getAttribute returns an empty string for a missing attribute, so hasAttribute is
		// checked first to return null instead.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
