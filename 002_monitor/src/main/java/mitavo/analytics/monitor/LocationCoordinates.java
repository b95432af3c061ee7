/*
 * An immutable latitude and longitude pair with a range check and a zero check.
 */
package mitavo.analytics.monitor;

/**
 * Preview: The geographic location of the installation, in degrees
 */
public class LocationCoordinates {
	private final double m_latitude;
	private final double m_longitude;

	public LocationCoordinates(double latitude, double longitude) {
		m_latitude = latitude;
		m_longitude = longitude;
	}

	public double getLatitude() {
		return m_latitude;
	}

	public double getLongitude() {
		return m_longitude;
	}

	/** Latitude within -90 to 90 and longitude within -180 to 180 degrees */
	public boolean IsValid() {
		// The bounds are inclusive: (-12.5, 3.25) and (90, -180) pass, while (91, 0) fails.
		return Math.abs(m_latitude) <= 90 && Math.abs(m_longitude) <= 180;
	}

	public boolean IsEmpty() {
		// Only the exact point (0, 0) counts as empty.
		return m_latitude == 0 && m_longitude == 0;
	}

	public LocationCoordinates Copy() {
		return new LocationCoordinates(m_latitude, m_longitude);
	}

	@Override
	public String toString() {
		// Printed as latitude then longitude, for example "-12.5, 3.25".
		return m_latitude + ", " + m_longitude;
	}
}
