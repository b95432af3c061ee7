/*
 * Plain mutable fields with no logic, carried next to the message bytes in MessagePayload.
 */
package mitavo.analytics.monitor;

import java.util.UUID;

/** The header of a message, as WriteStart wrote it */
class MessageContent {
	int ProtocolVersion, MonitorSettingsID, RestrictionID;
	String MonitorType, Cookie, ApplicationVersion;
	Version Build;
	boolean IsTestMode;
	UUID ProductID;
}
