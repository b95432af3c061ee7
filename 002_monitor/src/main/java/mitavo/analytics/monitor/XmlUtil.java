/*
 * Helpers that parse a whole XML message and write elements whose attributes are passed as
 * name-value pairs.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

class XmlUtil {
	/** Parses a document and returns its root element */
	static Element ReadRootElement(byte[] data) throws Exception {
		// Uses a default factory, so element names are read without namespace handling; malformed
		// data throws.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
	}

	static XmlWriter CreateXmlWriter(OutputStream stream) {
		return new XmlWriter(stream);
	}

	/**
	 * Opens an element with attribute names and values in pairs. An odd last item is the
	 * element's text.
	 */
	static void WriteStartElement(XmlWriter writer, String name, String... attributes) throws IOException {
		writer.writeStartElement(name);
		// For example, ("Feature", "name", "a", "count", "1") writes <Feature name="a" count="1"
		// and leaves the tag open for children or text.
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			writer.writeAttribute(attributes[i], attributes[i + 1]);
		}
		if (attributes.length % 2 == 1) {
			writer.writeText(attributes[attributes.length - 1]);
		}
	}

	static void WriteFullElement(XmlWriter writer, String name, String... attributes) throws IOException {
		WriteStartElement(writer, name, attributes);
		// endEntity closes with "/>" when no text was written, so ("Cookie", "c1") gives
		// <Cookie>c1</Cookie>.
		writer.endEntity();
	}
}
