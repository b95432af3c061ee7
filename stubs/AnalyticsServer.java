/*
 * Stand-in for the analytics server, for runs and tries on this machine. JDK only:
 *   java stubs/AnalyticsServer.java [port]   (default 9090, on loopback)
 * It reads each posted message, refuses with 400 one it can't read or whose ver is not 4, gives a
 * new cookie to a message without one, answers <Answer ver="4" cookie="..."/> and prints one line
 * for each message received.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AnalyticsServer {
	static final String Version = "4";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			int status = 400;
			String answer = "";
			try {
				Element monitor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
				if (Version.equals(monitor.getAttribute("ver"))) {
					NodeList cookies = monitor.getElementsByTagName("Cookie");
					String cookie = cookies.getLength() > 0 ? cookies.item(0).getTextContent() : UUID.randomUUID().toString();
					System.out.println(Describe(monitor, cookie, cookies.getLength() == 0));
					status = 200;
					answer = "<Answer ver=\"" + Version + "\" cookie=\"" + cookie + "\"/>";
				} else {
					System.out.println("refused a message of version '" + monitor.getAttribute("ver") + "'");
				}
			} catch (Exception e) {
				System.out.println("refused a message that can't be read: " + e);
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Stand-in analytics server listening on http://localhost:" + port + "/");
	}

	static String Describe(Element monitor, String cookie, boolean newCookie) {
		Element product = (Element) monitor.getElementsByTagName("Product").item(0);
		StringBuilder line = new StringBuilder("product " + product.getAttribute("id") + " " + product.getAttribute("ver")
				+ ", cookie " + cookie + (newCookie ? " (new)" : "") + ", forced " + monitor.hasAttribute("forced")
				+ ", osinfo " + (monitor.getElementsByTagName("OSInfo").getLength() > 0)
				+ ", sessions " + monitor.getElementsByTagName("Session").getLength() + ", features");
		Append(line, monitor.getElementsByTagName("Feature"), false);
		line.append(", values");
		Append(line, monitor.getElementsByTagName("Value"), true);
		line.append(", exceptions");
		NodeList exceptions = monitor.getElementsByTagName("Exception");
		for (int i = 0; i < exceptions.getLength(); i++) {
			Element exception = (Element) exceptions.item(i);
			line.append(' ').append(exception.getAttribute("type")).append(" '").append(exception.getAttribute("msg")).append("' x").append(exception.getAttribute("count"));
		}
		return line.toString();
	}

	static void Append(StringBuilder line, NodeList elements, boolean totals) {
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			line.append(' ').append(element.getAttribute("name")).append('=').append(element.getAttribute("count"));
			if (totals) {
				line.append('/').append(element.getAttribute("total"));
			}
		}
	}
}
