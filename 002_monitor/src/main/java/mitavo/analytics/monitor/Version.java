/*
 * Wraps a release version string, which toString returns unchanged.
 */
package mitavo.analytics.monitor;

/**
 * Preview: The release version of a product, such as "1.6.2"
 */
public class Version {
	private final String m_version;

	public Version(String version) {
		// The result of Guard.isNotNull is what gets stored.
		m_version = Guard.isNotNull(version, "version");
	}

	@Override
	public String toString() {
		return m_version;
	}
}
