/*
 * One daemon thread runs both queued and scheduled tasks in turn, so monitor work never runs in
 * parallel and does not keep the JVM alive.
 */
package mitavo.analytics.monitor;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs the monitor's work, one task after the other, on a daemon thread */
class ThreadPoolTimer {
	private final ScheduledExecutorService m_executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "AnalyticsMonitor");
		thread.setDaemon(true);
		return thread;
	});

	Future<?> Queue(Runnable task) {
		return m_executor.submit(task);
	}

	/** Runs the task every interval, the first time one interval from now */
	Future<?> Schedule(Runnable task, TimeSpan interval) {
		// The delay counts from the end of one run to the start of the next, and if a run throws,
		// later runs of that task are suppressed.
		return m_executor.scheduleWithFixedDelay(task, interval.getMilliSeconds(), interval.getMilliSeconds(), TimeUnit.MILLISECONDS);
	}
}
