/*
 * Builds the XML statistics message for the analytics service, retrying with less data until the
 * encoded bytes fit the policy's payload limit. BuildStatisticsMessage walks the storage levels
 * set up in the constructor, trims the shared Statistics object for each level, then writes the
 * Monitor header through WriteStart, the serialized statistics and the closing element. WriteStart
 * writes header values into the XML and copies the same values into a MessageContent that travels
 * with the bytes. Trimming mutates the caller's data in place, so each level starts from what
 * earlier levels already cut.
 */
package mitavo.analytics.monitor;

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

/**
 * Creates protocol messages for the analytics service.
 */
class MessageFactory implements IMessageFactory {

    /**
     * The current version of the messages implemented by the factory.
     */
    static final int MessageFactoryVersion = 4;

    /**
     * Written as the "build" attribute and also parsed into a Version for the message header.
     */
    private static final String MonitorBuild = "3.2.61";

    /**
     * Created lazily on first use and shared by all instances; access goes through the
     * synchronized FormatDoubles because DecimalFormat is not thread-safe.
     */
    private static DecimalFormat s_numberFormatter;

    private final UUID m_productId;

    private final ILogAnalyticsMonitor m_log;

    private final OSInfoObject m_osInfo;

    /**
     * Array order is the retry order in BuildStatisticsMessage, from keeping everything to keeping
     * only the current session with its lists emptied.
     */
    private final ModelXmlSerializer.StorageLevel[] m_storageLevels;

    /**
     * Construct a new instance
     */
    public MessageFactory(UUID productId, ILogAnalyticsMonitor log, OSInfoObject osInfo) {
        this.m_productId = productId;
        this.m_log = Guard.isNotNull(log, "log");
        this.m_osInfo = Guard.isNotNull(osInfo, "osInfo");

        // Progressively smaller storage levels tried until the message fits the payload limit
        m_storageLevels = new ModelXmlSerializer.StorageLevel[4];
        m_storageLevels[0] = ModelXmlSerializer.StorageLevel.All;
        m_storageLevels[1] = ModelXmlSerializer.StorageLevel.CurrentSession;
        m_storageLevels[2] = ModelXmlSerializer.StorageLevel.CurrentSessionDivided;
        m_storageLevels[3] = ModelXmlSerializer.StorageLevel.CurrentSessionEmpty;
    }

    
    /**
     * Returns null for NaN, infinities and zero (including -0.0), so a latitude or longitude of
     * exactly 0 gets null in place of a number.
     */
    private static synchronized String FormatDoubles(double value){
        if (s_numberFormatter == null){

            // Forces US digits and signs, '.' as decimal separator, no grouping and every fraction
            // digit, so 12345.5 is written as "12345.5" whatever the device locale.
            DecimalFormatSymbols usSymbols = new DecimalFormatSymbols(Locale.US);
            usSymbols.setDecimalSeparator('.');
            s_numberFormatter = new DecimalFormat();
            s_numberFormatter.setGroupingUsed(false);
            // 340 fraction digits is enough to print even the smallest doubles in plain decimal
            // form instead of rounding them away.
            s_numberFormatter.setMaximumFractionDigits(340);
            s_numberFormatter.setDecimalFormatSymbols(usSymbols);
        }

        if(Double.isInfinite(value) || Double.isNaN(value) || Double.compare(value,Double.NEGATIVE_INFINITY) == 0 || Double.compare(value, Double.POSITIVE_INFINITY) ==0 || value == 0.0 )
            return null;

        return s_numberFormatter.format(value);
    }

    /**
     * Drops elements from the tail until size/2 remain, with integer division: 5 elements keep the
     * first 2, 1 element keeps none, and an empty list is left as is.
     */
    static <T> void RemoveHalf(List<T> list){
        int halfSize = (list.size()/2);
        while (halfSize < list.size() && list.size() > 0)
        {
            list.remove(list.size()-1);
        }
    }

    /**
     * Changes stats in place and does not copy it; the chosen level only adds cuts on top of what
     * the earlier levels removed.
     */
    private static void TrimStatistics(Statistics stats, ModelXmlSerializer.StorageLevel level) {

        switch (level) {
            case All:
                break;
            case CurrentSession:
                // Sessions are collected first and removed afterwards so the list is not changed
                // while the for-each loop iterates it; the match is by reference.
                List<Session> removeSessions = new ArrayList<Session>();
                for(Session session : stats.Sessions)
                    if (session != stats.CurrentSession)
                        removeSessions.add(session);
                stats.Sessions.removeAll(removeSessions);
                break;
            case CurrentSessionDivided:
                // Without a current session there is nothing to halve, so the statistics are left
                // as they are.
                if(stats.CurrentSession == null)
                    break;
                RemoveHalf(stats.CurrentSession.Exceptions);
                RemoveHalf(stats.CurrentSession.FeatureValues);
                break;
            case CurrentSessionEmpty:
                if(stats.CurrentSession == null)
                    break;
                // Only this last level also clears Features; the halving level keeps them whole.
                stats.CurrentSession.Exceptions.clear();
                stats.CurrentSession.FeatureValues.clear();
                stats.CurrentSession.Features.clear();
                break;
            default:
                break;
        }
    }

    /**
     * Closes the Monitor element that WriteStart leaves open.
     */
    private static void WriteEnd(XmlWriter writer) throws IOException {
        writer.endEntity();
    }

    private static void WriteOSInfo(XmlWriter writer,MonitorPolicy policy, OSInfoObject osInfo)
            throws Throwable {


        // Language "en" with country "US" gives "en-US"; an empty or null country gives just "en".
        // The same value fills both lcUI and lc.
        String lc = StringUtil.IsNullOrEmpty(osInfo.Country) ?
                osInfo.Language :
                osInfo.Language + "-" + osInfo.Country;

        String lat = null;
        String lon = null;

        if (policy.RuntimeStatus.Location != null && !policy.RuntimeStatus.Location.IsEmpty()) {
            lat = FormatDoubles(policy.RuntimeStatus.Location.getLatitude());
            lon = FormatDoubles(policy.RuntimeStatus.Location.getLongitude());
        }

        // Counts that are 0 are passed as null, and the screen size is given only when both width
        // and height are non-zero, e.g. "1080x1920".
        XmlUtil.WriteStartElement(writer, "OSInfo",
                "arch", osInfo.Architecture,
                "numOfProc", osInfo.NumberOfProcessors == 0 ? null : Integer.toString(osInfo.NumberOfProcessors),
                "lcUI",lc,
                "lc", lc,
                "totMem",osInfo.TotalMemory == 0 ? null: Long.toString(osInfo.TotalMemory),
                "screenRes",(osInfo.ScreenResWidth != 0 && osInfo.ScreenResHeight != 0)? osInfo.ScreenResWidth + "x" + osInfo.ScreenResHeight : null,
                "dpi", osInfo.DPI == 0 ? null : Integer.toString(osInfo.DPI),
                "numScreens", osInfo.NumberOfScreens == 0 ? null : Integer.toString(osInfo.NumberOfScreens),
                "lat", lat,
                "long", lon);


        XmlUtil.WriteFullElement(writer, "Java",
                "osVer", osInfo.OSVersion,
                "platform", osInfo.Platform,
                "jVer", osInfo.JavaVersion,
                "jVend", osInfo.JavaVendor,
                "jVmVer", osInfo.JVMVersion,
                "jVmVend", osInfo.JVMVendor,
                "kVer", osInfo.KernelVersion,
                "model", osInfo.Model,
                "manufacturer", osInfo.Manufacturer
        );


        // Pairs with the OSInfo start element written above.
        writer.endEntity();
    }

    /**
     * Leaves the Monitor element open so the statistics can be written inside it; the caller must
     * finish with WriteEnd.
     */
    static void WriteStart(XmlWriter writer, UUID productId, MonitorPolicy policy, OSInfoObject osInfo, boolean forced, MessageContent header)
            throws Throwable {

        writer.writeStartDocument();

        Calendar time = Timing.Now();

        long localTime = TimeConverter.millisecondsToTimeTicks(time.getTimeInMillis());
        // The default zone's offset at that instant is taken off the same millisecond value; with
        // an offset of +2h, utcTime is two hours of ticks below localTime.
        long utcTime = TimeConverter.millisecondsToTimeTicks(time.getTimeInMillis() - TimeZone.getDefault().getOffset(time.getTimeInMillis()));

        XmlUtil.WriteStartElement(writer, "Monitor",
                "type", "android",
                "ver", Integer.toString(MessageFactoryVersion),
                "localTime", Long.toString(localTime),
                "utcTime", Long.toString(utcTime),
                "build",MonitorBuild,
                "forced", forced?"1": null,
                "mode",policy.RuntimeStatus.TestMode ? "test" : null
                );
        header.ProtocolVersion = MessageFactoryVersion;
        header.MonitorType = "android";
        header.Build = new Version(MonitorBuild);
        header.IsTestMode = policy.RuntimeStatus.TestMode;

        // A null cookie becomes "" so the header never holds null, and the Cookie element is then
        // skipped.
        header.Cookie = policy.Info.Cookie == null ? "": policy.Info.Cookie;

        if (!StringUtil.IsNullOrEmpty(header.Cookie))
            XmlUtil.WriteFullElement(writer, "Cookie", header.Cookie);

        XmlUtil.WriteFullElement(writer, "Product",
                "id", productId.toString(),
                "ver", policy.RuntimeStatus.CurrentApplicationVersion.toString(),
                "setId", Integer.toString(policy.SettingsRestrictions.SettingsVersion),
                "resId", Integer.toString(policy.DataTypeRestrictions.RestrictionVersion));

            header.ProductID = productId;
            header.ApplicationVersion = policy.RuntimeStatus.CurrentApplicationVersion.toString();
            header.MonitorSettingsID = policy.SettingsRestrictions.SettingsVersion;
            header.RestrictionID = policy.DataTypeRestrictions.RestrictionVersion;

        // OS info is written only when osInfo is present and the policy says it has not been sent;
        // this method does not set that flag.
        if (osInfo != null && !policy.RuntimeStatus.HasSentOSInfo)
            WriteOSInfo(writer,policy, osInfo);
    }

    /**
     * Returns null both when no level fits the limit and when building throws; the failure is
     * logged in both cases.
     */
    @Override
    public MessagePayload BuildStatisticsMessage(MessageContext ctx) {
        TimeSpan uptime = Timing.Uptime();
        Calendar time = Timing.Now();

        StatisticsData data = ctx.Statistics;
        MonitorPolicy policy = ctx.Policy;

        MessagePayload payload = null;
        // The limit is in kilobytes, so 64 becomes 65536 bytes.
        int maxSize = ctx.Policy.SettingsRestrictions.MaxDataPayloadSizeKB.Value() * 1024;
        int size = 0;

        try {
            for (ModelXmlSerializer.StorageLevel level : m_storageLevels) {
                TrimStatistics(data.Statistics, level);

                try (ByteArrayOutputStream ms = new ByteArrayOutputStream()) {

                    // A fresh header per attempt keeps values from a rejected, oversized attempt
                    // out of the payload.
                    MessageContent header = new MessageContent();

                    XmlWriter writer = XmlUtil.CreateXmlWriter(ms);

                    WriteStart(writer, m_productId, policy, m_osInfo, data.IsForceSync, header);
                    // The All level is passed because the trimming for this attempt was already
                    // done by TrimStatistics.
                    ModelXmlSerializer.Serialize(writer, data.Statistics, time, uptime, ModelXmlSerializer.SerializationTarget.Server, policy, ModelXmlSerializer.StorageLevel.All);
                    WriteEnd(writer);
                    writer.close();


                    byte[] bytes = ms.toByteArray();

                    size = bytes.length;

                    // Too large: go on to the next, smaller level; size keeps the last length for
                    // the log message.
                    if (size > maxSize)
                        continue;

                    payload = new MessagePayload(bytes, header);
                    break;
                }
            }

            // Reached only when all four levels were too large, so the logged size is the one from
            // the emptied current session.
            if (payload == null)
                m_log.logMessage(String.format("Unable to serialize message within payload size constraints (%d > %d). Unable to send data at this time", size, maxSize));

        }
        catch (Throwable err) {
            payload = null;
            m_log.logError("Failed to construct message for statistical information: " + err.getMessage());
        }
        return payload;
    }

    @Override
    public int getMessageFactoryVersion() {
        return MessageFactoryVersion;
    }
}
