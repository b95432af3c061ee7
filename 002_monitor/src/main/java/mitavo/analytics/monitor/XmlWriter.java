/*
 * Streams XML as it goes: a stack of open names lets endEntity close the innermost element, and a
 * flag keeps the start tag open until text, a child or the end arrives. Attributes must follow
 * writeStartElement directly, and output can sit in the writer's buffer until close.
 */
package mitavo.analytics.monitor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/** Writes UTF-8 XML, one element inside the other */
class XmlWriter {
	private final Writer m_out;
	private final Deque<String> m_elements = new ArrayDeque<String>();
	/** The start tag of the innermost element is still open for attributes */
	private boolean m_inStartTag;

	XmlWriter(OutputStream stream) {
		m_out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
	}

	void writeStartDocument() throws IOException {
		m_out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	}

	void writeStartElement(String name) throws IOException {
		closeStartTag();
		m_out.write("<" + name);
		m_elements.push(name);
		m_inStartTag = true;
	}

	/** A null value leaves the attribute out */
	void writeAttribute(String name, String value) throws IOException {
		if (value != null) {
			// If this is called after the start tag has closed, it would land in element content.
			m_out.write(" " + name + "=\"" + escape(value) + "\"");
		}
	}

	void writeText(String text) throws IOException {
		closeStartTag();
		m_out.write(escape(text));
	}

	/** Closes the innermost open element */
	void endEntity() throws IOException {
		String name = m_elements.pop();
		// An element with no text or children ends as <name/>, otherwise as </name>; popping with
		// no open element throws NoSuchElementException.
		m_out.write(m_inStartTag ? "/>" : "</" + name + ">");
		m_inStartTag = false;
	}

	void close() throws IOException {
		m_out.close();
	}

	private void closeStartTag() throws IOException {
		if (m_inStartTag) {
			m_out.write(">");
			m_inStartTag = false;
		}
	}

	private static String escape(String value) {
		// & is replaced first so the entities added later are not escaped twice; CR and LF become
		// character references, so they survive attribute normalisation.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;").replace("\n", "&#10;");
	}
}
