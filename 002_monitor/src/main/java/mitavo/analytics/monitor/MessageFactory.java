/*
 * Builds the XML statistics message sent to the server as a byte payload, plus a MessageContent
 * that records the header values written into it. BuildStatisticsMessage writes a Monitor header
 * (WriteStart), the serialized statistics and an end (WriteEnd). If the bytes exceed the policy's
 * payload limit, it trims the statistics harder and tries again, through four storage levels in
 * turn. OS details are added by WriteOSInfo only while the policy says they have not been sent
 * yet.
 */
package mitavo.analytics.monitor;

import mitavo.analytics.monitor.ModelXmlSerializer.SerializationTarget;
import mitavo.analytics.monitor.ModelXmlSerializer.StorageLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

class MessageFactory implements IMessageFactory {
	private final UUID m_productId;
	private final ILogAnalyticsMonitor m_log;
	private final OSInfoObject m_osInfo;		
	/**
	 * Static and shared by all instances. It is created on first use by FormatDoubles, which
	 * is synchronized.
	 */
	private static DecimalFormat s_numberFormatter; // Created lazily on first use
	private static final String MonitorBuild = "3.2.61";
	/**
	 * Protocol version. It is written as the Monitor "ver" attribute, stored in
	 * MessageContent.ProtocolVersion and returned by getMessageFactoryVersion, which the factory
	 * passes to MessageReceiver.
	 */
	static final int MessageFactoryVersion = 4;
	private final StorageLevel[] m_storageLevels;
	
	public MessageFactory(UUID productId, ILogAnalyticsMonitor logInterface, OSInfoObject osInfo) {
		m_productId = productId;
		m_log = Guard.isNotNull(logInterface, "log");
		m_osInfo = Guard.isNotNull(osInfo, "osInfo");	
		m_storageLevels = new StorageLevel[4];
		// Tried in order, each level trimming more data to fit the payload limit
		m_storageLevels[0] = StorageLevel.All;
		m_storageLevels[1] = StorageLevel.CurrentSession;
		m_storageLevels[2] = StorageLevel.CurrentSessionDivided;
		m_storageLevels[3] = StorageLevel.CurrentSessionEmpty;
	}

	public int getMessageFactoryVersion() {
		return MessageFactoryVersion;
	}

	@Override
	public MessagePayload BuildStatisticsMessage(MessageContext context) {
		TimeSpan uptime = Timing.Uptime();
		Calendar now = Timing.Now();
		StatisticsData data = context.Statistics;
		MonitorPolicy policy = context.Policy;
		int actualSize = 0;
		// The limit is in bytes; for example, a policy value of 64 KB allows 65536 bytes.
		int maxAllowedSize = context.Policy.SettingsRestrictions.MaxDataPayloadSizeKB.Value() * 1024;
		try {
		// Trimming changes context.Statistics itself and is cumulative: by the third pass other
		// sessions are already gone, and the last pass leaves only an emptied current session.
		// Only the first level whose output fits is returned.
		for(StorageLevel level : m_storageLevels) {
			// The data is trimmed beforehand and then serialized as a whole
			TrimStatistics(data.Statistics, level);	
			ByteArrayOutputStream ms = new ByteArrayOutputStream();
			try {
				MessageContent messageInfo = new MessageContent();
				XmlWriter writer = XmlUtil.CreateXmlWriter(ms);
	
				WriteStart(writer, m_productId, policy, m_osInfo, data.IsForceSync, messageInfo);
				ModelXmlSerializer.Serialize(writer, data.Statistics, now, uptime,
						SerializationTarget.Server, policy, StorageLevel.All);
				WriteEnd(writer);
				writer.close();
				byte[] binaryMessage = ms.toByteArray();
				actualSize = binaryMessage.length;
				// The output is too large, so the loop goes on to the next, stronger trim level;
				// actualSize keeps this attempt's size for the log line below.
				if (actualSize > maxAllowedSize) {
					continue;
				}
				return new MessagePayload(binaryMessage, messageInfo);
			} finally {
				ms.close();
			}
		}
		// Reached only when even the CurrentSessionEmpty output exceeds the limit; null tells the
		// caller there is nothing to send.
		m_log.logMessage(String.format("Unable to serialize message within payload size constraints (%d > %d). Unable to send data at this time", actualSize, maxAllowedSize));
		return null;
		} catch (Throwable e) {
			m_log.logError("Failed to construct message for statistical information: " + e.getMessage());
			return null;
		}
	}
	
	private static void TrimStatistics(Statistics statistics, StorageLevel level) {
		if(level == StorageLevel.All) {
			// Do nothing
			return;
		}
		if(level == StorageLevel.CurrentSession) {
			// Remove all but current session.
			List<Session> sessions = new ArrayList<Session>();
			for(Session session : statistics.Sessions) {
				// Identity comparison: only the exact CurrentSession object survives, and a null
				// CurrentSession removes every session.
				if(session != statistics.CurrentSession) {
					sessions.add(session);
				}
			}
			statistics.Sessions.removeAll(sessions);
		} else if(level == StorageLevel.CurrentSessionDivided) {
			if(statistics.CurrentSession != null) {
				// Remove half of exceptions and feature values
				RemoveHalf(statistics.CurrentSession.Exceptions);
				RemoveHalf(statistics.CurrentSession.FeatureValues);
			}
		} else if(level == StorageLevel.CurrentSessionEmpty) {
			if(statistics.CurrentSession != null) {
				// Remove all exceptions and feature values
				statistics.CurrentSession.Exceptions.clear();
				statistics.CurrentSession.FeatureValues.clear();
				
				// Features are cleared here as well, not only exceptions and feature values.
				statistics.CurrentSession.Features.clear();
			}
		}
	}

	/**
	 * Drops items from the end until size/2 remain, keeping the first half; for 5 items halfSize
	 * is 2, so three are removed. An empty list is left unchanged.
	 */
	static  <T> void RemoveHalf(List<T> list) {
		int halfSize=list.size()/2;
		while(halfSize < list.size() && list.size()>0) {
			list.remove(list.size() - 1);
		}
	}
	
	static void WriteStart(XmlWriter xml, UUID productId, MonitorPolicy policy, OSInfoObject osInfo, boolean force, MessageContent messageInfo) throws Throwable {
		xml.writeStartDocument();
		// One timestamp feeds both time attributes; the UTC value subtracts the default zone's
		// offset at that instant, e.g. 3600000 ms for a zone one hour ahead.
		long now = Timing.Now().getTimeInMillis();
		String monitorType = "android";
		// Arguments after the element name are name/value pairs; "forced" and "mode" get null
		// unless a forced sync or test mode applies.
		XmlUtil.WriteStartElement(xml,
				"Monitor", 
				"type", monitorType,
				"ver", Integer.toString(MessageFactoryVersion),
				"localTime", Long.toString(TimeConverter.millisecondsToTimeTicks(now)),
				"utcTime",  Long.toString(TimeConverter.millisecondsToTimeTicks(now - TimeZone.getDefault().getOffset(now))),				
				"build", MonitorBuild,
				"forced", force?"1":null,
				"mode", policy.RuntimeStatus.TestMode ? "test" : null);
		messageInfo.ProtocolVersion = MessageFactoryVersion;
		messageInfo.MonitorType =  monitorType;
		messageInfo.Build = new Version(MonitorBuild);
		messageInfo.IsTestMode = policy.RuntimeStatus.TestMode;
		// A null cookie becomes "", so MessageContent.Cookie is never null and the Cookie element
		// is written only when a cookie is known.
		messageInfo.Cookie = policy.Info.Cookie == null ? "" : policy.Info.Cookie; 
		if(!StringUtil.IsNullOrEmpty(messageInfo.Cookie)) {
			XmlUtil.WriteFullElement(xml, "Cookie", messageInfo.Cookie);
		}
		XmlUtil.WriteFullElement(xml, "Product", 
			"id", productId.toString(),
			"ver", policy.RuntimeStatus.CurrentApplicationVersion.toString(),
			"setId", Integer.toString(policy.SettingsRestrictions.SettingsVersion),
			"resId", Integer.toString(policy.DataTypeRestrictions.RestrictionVersion));
		
		messageInfo.ProductID=productId;
		messageInfo.ApplicationVersion = policy.RuntimeStatus.CurrentApplicationVersion.toString();
		messageInfo.MonitorSettingsID = policy.SettingsRestrictions.SettingsVersion;
		messageInfo.RestrictionID = policy.DataTypeRestrictions.RestrictionVersion;
		
		// OS details are written only while HasSentOSInfo is false; this class reads that flag but
		// does not set it.
		if (osInfo != null && !policy.RuntimeStatus.HasSentOSInfo) {
			WriteOSInfo(xml, policy, osInfo);
		}
	}

	private static void WriteEnd(XmlWriter xml) throws IOException {
		xml.endEntity();
	}

	/**
	 * Numeric fields equal to 0 (the default when OSInfo could not read them) are passed as null,
	 * as is a screen size with either side 0.
	 */
	private static void WriteOSInfo(XmlWriter xml, MonitorPolicy policy, OSInfoObject osInfo) throws Throwable {
		String cultureInfoString;
		// Culture is "language" or "language-country", e.g. "en-US"; the same value is used for
		// both lcUI and lc.
		if(StringUtil.IsNullOrEmpty(osInfo.Country)) {
			cultureInfoString = osInfo.Language;
		} else {
			cultureInfoString = osInfo.Language + "-" + osInfo.Country;
		}
		
		// Latitude and longitude stay null unless a non-empty location is known, and FormatDoubles
		// can still return null for a zero or non-finite value.
		String latitude = null;
		String longitude = null;
		
		if(policy.RuntimeStatus.Location != null && !policy.RuntimeStatus.Location.IsEmpty()) {
			latitude = FormatDoubles(policy.RuntimeStatus.Location.getLatitude());
			longitude = FormatDoubles(policy.RuntimeStatus.Location.getLongitude());
		}
		// Optional attributes - null when nothing is known
		XmlUtil.WriteStartElement(xml,
				"OSInfo",
				"arch", osInfo.Architecture,
				"numOfProc", osInfo.NumberOfProcessors == 0? null : Integer.toString(osInfo.NumberOfProcessors),
				"lcUI", cultureInfoString,
				"lc", cultureInfoString,
				"totMem", osInfo.TotalMemory == 0 ? null : Long.toString(osInfo.TotalMemory),
				"screenRes", (osInfo.ScreenResWidth == 0 || osInfo.ScreenResHeight == 0) ? null : Integer.toString( osInfo.ScreenResWidth) + "x" + Integer.toString( osInfo.ScreenResHeight),
				"dpi", osInfo.DPI == 0 ? null : Integer.toString(osInfo.DPI),
				"numScreens", osInfo.NumberOfScreens == 0 ? null : Integer.toString(osInfo.NumberOfScreens),
				"lat", latitude,
				"long", longitude);
		
		XmlUtil.WriteFullElement(xml,
				"Java",														
				"osVer", osInfo.OSVersion,
				"platform", osInfo.Platform,
				"jVer", osInfo.JavaVersion,
				"jVend", osInfo.JavaVendor,
				"jVmVer", osInfo.JVMVersion,
				"jVmVend", osInfo.JVMVendor,
				"kVer", osInfo.KernelVersion,
				"model", osInfo.Model,
				"manufacturer", osInfo.Manufacturer);		
		
		xml.endEntity();
	}
	
	/**
	 * Static synchronized, so the shared formatter is created once and is never used by two
	 * threads at the same time.
	 */
	private static synchronized String FormatDoubles(double d) {
		if(s_numberFormatter == null) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
			// US digits and signs, the separator '.', no grouping and every fraction digit, so
			// coordinates look the same in every locale. For example, 1234.5 gives "1234.5", never "1.234,5".
			symbols.setDecimalSeparator('.');
			s_numberFormatter = new DecimalFormat();
			s_numberFormatter.setGroupingUsed(false);
			s_numberFormatter.setMaximumFractionDigits(340);
			s_numberFormatter.setDecimalFormatSymbols(symbols);
		}
		// NaN, either infinity and exactly 0 give null rather than text.
		if(Double.isInfinite(d) || Double.isNaN(d) || Double.compare(d, Double.NEGATIVE_INFINITY)==0 || Double.compare(d, Double.POSITIVE_INFINITY)==0 || d==0) {
			return null;
		}
		// With up to 340 fraction digits, nothing is rounded away; e.g. 59.3293 formats as
		// "59.3293".
		return s_numberFormatter.format(d);
	}
}
