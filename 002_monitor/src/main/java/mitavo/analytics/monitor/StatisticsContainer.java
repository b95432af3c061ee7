/*
 * The single owner of the statistics. GetStatistics loads them from storage on first use. Start
 * and Stop begin and end recording, and the Track methods add to the current session only while
 * started. Save writes the whole XML to storage. A sender takes a Copy, sends it, then calls Sent,
 * which removes what went out and keeps what was recorded in the meantime. All non-static methods
 * share one lock, so recording, saving and sending never interleave.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Holds the statistics, records into them while started, and keeps them in the storage */
class StatisticsContainer {
	private final ILogAnalyticsMonitor m_log;
	private final MonitorPolicy m_policy;
	private final IStorage m_storage;
	/** Timed features by name: the nesting of their starts and when the first started */
	private final Map<String, long[]> m_timings = new HashMap<String, long[]>();
	private Statistics m_statistics;
	/** The current session when the last copy was taken */
	private Session m_copied;
	private boolean m_started;
	private Calendar m_lastSent;

	StatisticsContainer(StorageFactory storageFactory, ILogAnalyticsMonitor log, MonitorPolicy policy) {
		m_log = log;
		m_policy = policy;
		m_storage = storageFactory.Create();
	}

	/** Begins a session, and loads the stored statistics the first time. False if already started. */
	synchronized boolean Start() {
		if (m_started) {
			return false;
		}
		Statistics statistics = GetStatistics();
		// The new session is also added to Sessions, so saves and sends include it along with the
		// finished sessions.
		statistics.CurrentSession = new Session(TimeConverter.millisecondsToTimeTicks(System.currentTimeMillis()));
		statistics.Sessions.add(statistics.CurrentSession);
		m_started = true;
		return true;
	}

	synchronized void Stop() {
		// Recording stops before the save, so the stopped session is written complete.
		m_started = false;
		Save();
	}

	private Statistics GetStatistics() {
		if (m_statistics == null) {
			// Loading happens only once; a read or parse failure is logged, and recording goes on
			// with empty statistics.
			try {
				byte[] data = m_storage.load();
				m_statistics = data == null ? new Statistics() : ModelXmlSerializer.Deserialize(data, m_policy);
			} catch (Exception e) {
				m_log.logError("Failed to load the stored statistics: " + e);
				m_statistics = new Statistics();
			}
		}
		return m_statistics;
	}

	/** Saves unless the data is larger than MaxStorageSizeInKB */
	synchronized void Save() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			XmlWriter writer = XmlUtil.CreateXmlWriter(stream);
			writer.writeStartDocument();
			// The storage form keeps the cookie and all sessions, including the current one.
			ModelXmlSerializer.Serialize(writer, GetStatistics(), Timing.Now(), Timing.Uptime(),
					ModelXmlSerializer.SerializationTarget.Storage, m_policy, ModelXmlSerializer.StorageLevel.All);
			writer.close();
			// With the default of 1024 KB, anything above 1048576 bytes is not saved, and the
			// stored data stays as it was.
			int maxSize = m_policy.SettingsRestrictions.MaxStorageSizeInKB.Value() * 1024;
			if (stream.size() > maxSize) {
				m_log.logError(String.format("The statistics (%d bytes) exceed the storage size limit (%d bytes) and are not saved", stream.size(), maxSize));
				return;
			}
			m_storage.save(stream.toByteArray());
		} catch (Exception e) {
			m_log.logError("Failed to save the statistics: " + e);
		}
	}

	/** A copy for the transmitter to trim and send */
	synchronized Statistics Copy() {
		m_copied = GetStatistics().CurrentSession;
		return m_statistics.Copy();
	}

	/**
	 * Drops the sent finished sessions, takes what was sent out of the current one, keeping what
	 * was recorded since the copy, and saves what is left
	 */
	synchronized void Sent(Statistics sent) {
		// Session does not override equals, so only the finished sessions shared with the copy are
		// removed; the copy's current session is a separate object, so the live session stays.
		m_statistics.Sessions.removeAll(sent.Sessions);
		if (sent.CurrentSession != null) {
			// For example, Search had count 3 at the copy and 2 more uses since, making 5;
			// subtracting the 3 that were sent leaves 2.
			Subtract(m_copied.Features, sent.CurrentSession.Features);
			Subtract(m_copied.FeatureValues, sent.CurrentSession.FeatureValues);
			for (ThrowableStat e : sent.CurrentSession.Exceptions) {
				ThrowableStat exception = Exception(m_copied.Exceptions, e.ExceptionType, e.Message, e.StackTrace, e.CallingSite);
				// An exception is dropped once its sent count uses up its count.
				if ((exception.Count -= e.Count) <= 0) {
					m_copied.Exceptions.remove(exception);
				}
			}
		}
		m_lastSent = Timing.Now();
		Save();
	}

	synchronized AnalyticsMonitorStatus GetStatus() {
		return new AnalyticsMonitorStatus(m_started, m_lastSent);
	}

	synchronized void SetInstallationInfo(String installationId, Map<String, String> installationProperties) {
		GetStatistics().InstallationId = installationId;
		// The map is copied, so later changes by the caller are not recorded; null clears the
		// properties.
		m_statistics.InstallationProperties = installationProperties == null ? null : new HashMap<String, String>(installationProperties);
	}

	synchronized void TrackFeature(String name) {
		if (m_started) {
			Feature(m_statistics.CurrentSession.Features, name).Count++;
		}
	}

	synchronized void TrackFeatureValue(String name, long value) {
		if (m_started) {
			Session.Feature feature = Feature(m_statistics.CurrentSession.FeatureValues, name);
			feature.Count++;
			feature.Total += value;
		}
	}

	/** Counts a use, and times the feature from the first of nested starts */
	synchronized void TrackFeatureStart(String name) {
		if (m_started) {
			// Starting a timed feature also counts one use of it.
			TrackFeature(name);
			long[] timing = m_timings.get(name);
			if (timing == null) {
				// Only the first start records the time; nested starts just raise the nesting
				// count.
				m_timings.put(name, timing = new long[] { 0, System.currentTimeMillis() });
			}
			timing[0]++;
		}
	}

	/** @return the nesting left; at zero the elapsed milliseconds are added to the feature's value */
	synchronized int TrackFeatureStop(String name) {
		long[] timing = m_timings.get(name);
		if (timing == null) {
			// An unknown or cancelled name returns 0 and records nothing.
			return 0;
		}
		// After two starts, the first stop returns 1, and the second returns 0 and records the
		// time since the first start.
		if (--timing[0] > 0) {
			return (int) timing[0];
		}
		m_timings.remove(name);
		// The elapsed time is recorded only while started, as for any other value.
		TrackFeatureValue(name, System.currentTimeMillis() - timing[1]);
		return 0;
	}

	synchronized void TrackFeatureCancel(String name) {
		// Cancel drops the whole nesting for the name at once.
		m_timings.remove(name);
	}

	/** The same type, message and calling site again increments the count */
	synchronized void TrackException(String type, String message, String stackTrace, String callingSite) {
		if (m_started) {
			Exception(m_statistics.CurrentSession.Exceptions, type, message, stackTrace, callingSite).Count++;
		}
	}

	private static ThrowableStat Exception(List<ThrowableStat> exceptions, String type, String message, String stackTrace, String callingSite) {
		for (ThrowableStat exception : exceptions) {
			// The stack trace is not part of the match, so the first trace seen is the one kept.
			if (Objects.equals(exception.ExceptionType, type) && Objects.equals(exception.Message, message) && Objects.equals(exception.CallingSite, callingSite)) {
				return exception;
			}
		}
		ThrowableStat exception = new ThrowableStat(type, message, stackTrace, callingSite, 0);
		exceptions.add(exception);
		return exception;
	}

	private static void Subtract(List<Session.Feature> features, List<Session.Feature> sent) {
		for (Session.Feature sentFeature : sent) {
			Session.Feature feature = Feature(features, sentFeature.Name);
			feature.Total -= sentFeature.Total;
			// An entry whose count falls to zero or below is removed.
			if ((feature.Count -= sentFeature.Count) <= 0) {
				features.remove(feature);
			}
		}
	}

	private static Session.Feature Feature(List<Session.Feature> features, String name) {
		for (Session.Feature feature : features) {
			if (Objects.equals(feature.Name, name)) {
				return feature;
			}
		}
		// A missing name gets a new entry at zero, which is added to the list.
		Session.Feature feature = new Session.Feature(name, 0, 0);
		features.add(feature);
		return feature;
	}
}
