/*
 * Keeps the saved statistics as raw bytes in one file that is always read whole and replaced
 * whole.
 */
package mitavo.analytics.monitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Preview: Persists the statistics of a monitor in a file
 */
public class FileStorage implements IStorage {
	private final File m_file;

	/** @param path Full path to the storage file */
	public FileStorage(String path) {
		m_file = new File(Guard.isNotNull(path, "path"));
	}

	/** Stores in a file named by the product id in the given directory */
	public FileStorage(String directoryPath, String productId) {
		m_file = new File(Guard.isNotNull(directoryPath, "directoryPath"), Guard.isNotNull(productId, "productId"));
	}

	@Override
	public byte[] load() throws IOException {
		// A missing file reads as null, which the container treats as no saved statistics.
		return m_file.exists() ? Files.readAllBytes(m_file.toPath()) : null;
	}

	@Override
	public void save(byte[] data) throws IOException {
		// Missing parent directories are created first; taking the absolute path gives even a bare
		// file name a parent.
		m_file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(m_file.toPath(), data);
	}
}
