/*
 * Ties the monitor's lifecycle together. Start opens a session in the container, schedules its
 * saves on the timer and queues a sync. Stop cancels the saves, ends the session with a save,
 * queues a sync and can wait for the queue. Sends always run as tasks queued on the timer, not on
 * the caller's thread.
 */
package mitavo.analytics.monitor;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Starts and stops the recording, and runs the saves and syncs on the timer's thread */
class MonitorCoordinator {
	private final StatisticsContainer m_container;
	private final ThreadPoolTimer m_timer;
	private final Transmitter m_transmitter;
	private final ILogAnalyticsMonitor m_log;
	private final MonitorPolicy m_policy;
	private Future<?> m_saving;

	MonitorCoordinator(StatisticsContainer container, ThreadPoolTimer timer, Transmitter transmitter, ILogAnalyticsMonitor log, MonitorPolicy policy) {
		m_container = container;
		m_timer = timer;
		m_transmitter = transmitter;
		m_log = log;
		m_policy = policy;
	}

	/** Begins a session, saves every save interval, and syncs when AutoSync is on */
	synchronized void Start() {
		// A second Start finds the container already started and returns, so the saves are not
		// scheduled twice.
		if (!m_container.Start()) {
			return;
		}
		m_log.logMessage("Monitor started");
		m_saving = m_timer.Schedule(m_container::Save, m_policy.RuntimeStatus.StorageSaveIntervalTimeSpan);
		if (m_policy.RuntimeStatus.AutoSync) {
			Sync(false);
		}
	}

	/** Stops recording and saves, syncs when AutoSync is on, and waits up to the timeout for the pending work */
	synchronized void Stop(int timeoutSec) {
		// No scheduled save means the monitor is not started, so a second Stop does nothing.
		if (m_saving == null) {
			return;
		}
		// Passing false lets a save that is already running finish.
		m_saving.cancel(false);
		m_saving = null;
		m_container.Stop();
		m_log.logMessage("Monitor stopped");
		if (m_policy.RuntimeStatus.AutoSync) {
			Sync(false);
		}
		try {
			if (timeoutSec > 0) {
				// An empty task queued behind the sync gives a future to wait on; a timeout of
				// zero or less skips the wait.
				m_timer.Queue(() -> {}).get(timeoutSec, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			m_log.logMessage(String.format("The pending work did not end within %d seconds: %s", timeoutSec, e));
		}
	}

	/**
	 * A forced sync is queued whatever the AutoSync setting or started state.
	 */
	void ForceSync() {
		Sync(true);
	}

	private void Sync(boolean force) {
		m_timer.Queue(() -> m_transmitter.Send(m_container, force));
	}
}
