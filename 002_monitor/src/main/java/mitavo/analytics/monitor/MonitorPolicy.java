/*
 * One mutable instance shared by every component of a monitor. It holds the runtime flags, the
 * size and bandwidth limits with their defaults, the restriction versions and the server cookie.
 */
package mitavo.analytics.monitor;

/** The settings and state that every component of one monitor shares */
class MonitorPolicy {
	final RuntimeStatus RuntimeStatus = new RuntimeStatus();
	final SettingsRestrictions SettingsRestrictions = new SettingsRestrictions();
	final DataTypeRestrictions DataTypeRestrictions = new DataTypeRestrictions();
	final Info Info = new Info();

	static class RuntimeStatus {
		boolean AutoSync, TestMode;
		volatile boolean HasSentOSInfo;
		TimeSpan StorageSaveIntervalTimeSpan;
		Version CurrentApplicationVersion;
		LocationCoordinates Location;
	}

	static class SettingsRestrictions {
		/**
		 * Read by StatisticsContainer on each save, in kilobytes.
		 */
		final Setting MaxStorageSizeInKB = new Setting(1024);
		/**
		 * Read by MessageSender on every send, so a new explicit value applies from the next
		 * message.
		 */
		final Setting MaxBandwidthUsagePerDayInKB = new Setting(1024);
		final Setting MaxDataPayloadSizeKB = new Setting(64);
		int SettingsVersion;
	}

	static class DataTypeRestrictions {
		int RestrictionVersion;
	}

	static class Info {
		/**
		 * Set by MessageReceiver or when stored statistics are loaded, and read when statistics
		 * are saved; it is volatile so that a write on the timer thread is seen by other threads.
		 */
		volatile String Cookie;
	}

	/** A default value that an explicit value overrides */
	static class Setting {
		private volatile int m_value;

		Setting(int defaultValue) {
			m_value = defaultValue;
		}

		void SetExplicitValue(int value) {
			m_value = value;
		}

		int Value() {
			return m_value;
		}
	}
}
