// Stand-in for a CalDAV server with WebDAV-Push and its subscription endpoint, which cannot be had here (Radicale has no
// push). On 127.0.0.1 it serves one user one empty calendar that offers push, answers what a sync of it asks (OPTIONS,
// PROPFIND, REPORT) and records the subscriptions POSTed to the calendar's push-subscribe-url.
package org.dmfs.android.davpush.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;


public final class PushDavServer implements Closeable
{
	public static final String NS = "https://bitfire.at/webdav-push";
	public static final String COLLECTION = "/calendars/user/push/";
	public static final String SUBSCRIBE = "/push/subscribe";
	public static final String TOPIC = "c0ffee-topic";
	public static final String TRANSPORT = "https://push.example.org/fcm";
	private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
	private static final String CS = "http://calendarserver.org/ns/";


	/** One subscription as received. */
	public static final class Subscription
	{
		public final String authorization;
		public final String body;
		public final String token;
		public final String lease;
		public final List<String> topics = new ArrayList<>();
		/** "href type settings" of each transport. */
		public final List<String> transports = new ArrayList<>();


		Subscription(String authorization, byte[] body) throws Exception
		{
			this.authorization = authorization;
			this.body = new String(body, StandardCharsets.UTF_8);
			Element root = parse(body);
			token = text(root, "token");
			lease = text(root, "lease");
			NodeList topicList = root.getElementsByTagNameNS(NS, "topic");
			for (int i = 0; i < topicList.getLength(); ++i)
			{
				topics.add(topicList.item(i).getTextContent());
			}
			NodeList transportList = root.getElementsByTagNameNS(NS, "transport");
			for (int i = 0; i < transportList.getLength(); ++i)
			{
				StringBuilder transport = new StringBuilder();
				for (Node n = transportList.item(i).getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n instanceof Element)
					{
						transport.append(transport.length() > 0 ? " " : "").append("href".equals(n.getLocalName()) ? "" : n.getLocalName() + " ").append(n.getTextContent());
					}
				}
				transports.add(transport.toString());
			}
		}


		private static String text(Element root, String name)
		{
			NodeList list = root.getElementsByTagNameNS(NS, name);
			return list.getLength() == 0 ? null : list.item(0).getTextContent();
		}
	}


	public final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final String authorization;
	private final HttpServer server;


	public PushDavServer(String user, String password) throws IOException
	{
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		property("DAV:", "displayname", "Push calendar");
		property("DAV:", "resourcetype", "<D:collection/><C:calendar/>");
		property(CALDAV, "supported-calendar-component-set", "<C:comp name=\"VEVENT\"/><C:comp name=\"VTODO\"/>");
		property("DAV:", "current-user-privilege-set", "<D:privilege><D:read/></D:privilege><D:privilege><D:write/></D:privilege>");
		property("DAV:", "supported-report-set", "<D:supported-report><D:report><D:sync-collection/></D:report></D:supported-report>"
			+ "<D:supported-report><D:report><C:calendar-multiget/></D:report></D:supported-report>");
		// The sync token and ctag are fixed, as nothing here changes the calendar; a CalDAV server
		// moves both on every change.
		property("DAV:", "sync-token", "urn:standin:sync:1");
		property(CS, "getctag", "\"1\"");
		property(NS, "push-topic", TOPIC);
		property(NS, "push-transports", "<P:transport><D:href>" + TRANSPORT + "</D:href><P:fcm>sender-42</P:fcm></P:transport>");
		property(NS, "push-subscribe-url", "<D:href>" + SUBSCRIBE + "</D:href>");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}


	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}


	@Override
	public void close()
	{
		server.stop(0);
	}


	private void property(String namespace, String name, String value)
	{
		String prefix = "DAV:".equals(namespace) ? "D:" : CALDAV.equals(namespace) ? "C:" : CS.equals(namespace) ? "CS:" : "P:";
		properties.put("{" + namespace + "}" + name, "<" + prefix + name + ">" + value + "</" + prefix + name + ">");
	}


	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			byte[] body = exchange.getRequestBody().readAllBytes();
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			// Only the exact header built in the constructor passes; a server would decode the
			// Basic credentials and read the scheme name without regard to case.
			if (!authorization.equals(auth))
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"push\"");
				send(exchange, 401, null);
			}
			else if (SUBSCRIBE.equals(path) && "POST".equals(method))
			{
				subscriptions.add(new Subscription(auth, body));
				send(exchange, 201, null);
			}
			else if (!COLLECTION.equals(path))
			{
				send(exchange, 404, null);
			}
			else if ("OPTIONS".equals(method))
			{
				exchange.getResponseHeaders().add("DAV", "1, 2, 3, calendar-access");
				exchange.getResponseHeaders().add("Allow", "OPTIONS, GET, PROPFIND, REPORT, PUT, DELETE");
				send(exchange, 200, null);
			}
			else if ("PROPFIND".equals(method))
			{
				// Answers for the collection alone, whatever the Depth header says; for Depth 1 a
				// server would add its members, of which this calendar has none.
				send(exchange, 207, "<D:response><D:href>" + COLLECTION + "</D:href>" + propstat(body) + "</D:response>");
			}
			else if ("REPORT".equals(method))
			{
				// Every REPORT gets the same multistatus with only the sync token, whatever report
				// the body asks for, unlike a CalDAV server, which answers by report type.
				send(exchange, 207, properties.get("{DAV:}sync-token"));
			}
			else
			{
				send(exchange, 405, null);
			}
		}
		catch (Exception e)
		{
			send(exchange, 500, null);
		}
	}


	/** The requested properties (all, without a DAV:prop): those it has with status 200, the others 404. */
	private String propstat(byte[] body) throws Exception
	{
		StringBuilder found = new StringBuilder();
		StringBuilder missing = new StringBuilder();
		NodeList props = body.length == 0 ? null : parse(body).getElementsByTagNameNS("DAV:", "prop");
		if (props == null || props.getLength() == 0)
		{
			properties.values().forEach(found::append);
		}
		else
		{
			for (Node n = props.item(0).getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n instanceof Element)
				{
					String value = properties.get("{" + n.getNamespaceURI() + "}" + n.getLocalName());
					if (value != null)
					{
						found.append(value);
					}
					else
					{
						missing.append("<X:").append(n.getLocalName()).append(" xmlns:X=\"").append(n.getNamespaceURI()).append("\"/>");
					}
				}
			}
		}
		return "<D:propstat><D:prop>" + found + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>"
			+ (missing.length() == 0 ? "" : "<D:propstat><D:prop>" + missing + "</D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat>");
	}


	private static Element parse(byte[] xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}


	/** Sends the status, with a multistatus around the content if there is one. */
	private static void send(HttpExchange exchange, int status, String multistatus) throws IOException
	{
		byte[] body = multistatus == null ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\" xmlns:C=\""
			+ CALDAV + "\" xmlns:CS=\"" + CS + "\" xmlns:P=\"" + NS + "\">" + multistatus + "</D:multistatus>").getBytes(StandardCharsets.UTF_8);
		if (multistatus != null)
		{
			exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
