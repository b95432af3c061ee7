package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All recorded sessions of an installation, including the open one, plus the installation id and
 * properties.
 */
class Statistics {
	final List<Session> Sessions = new ArrayList<Session>();
	Session CurrentSession;
	String InstallationId;
	Map<String, String> InstallationProperties;

	/**
	 * A copy to be trimmed: its lists are its own, its finished sessions are the same objects,
	 * and its current session is a copy of the counts as they are now.
	 */
	Statistics Copy() {
		Statistics copy = new Statistics();
		copy.InstallationId = InstallationId;
		copy.InstallationProperties = InstallationProperties;
		copy.Sessions.addAll(Sessions);
		if (CurrentSession != null) {
			copy.CurrentSession = CurrentSession.Copy();
			// The current session is always in Sessions because StatisticsContainer.Start adds it
			// there. Replacing it at its index makes the copy's list and its CurrentSession point
			// to the same snapshot.
			copy.Sessions.set(Sessions.indexOf(CurrentSession), copy.CurrentSession);
		}
		return copy;
	}
}
