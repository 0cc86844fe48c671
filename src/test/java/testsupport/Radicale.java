/*
 * Starts a real Radicale process for integration tests and removes every trace of it in close().
 * The constructor writes a plain-text users file into a fresh temporary folder and picks a port by
 * briefly binding port 0. It can add a self-signed certificate made by openssl, then starts the
 * server and polls the port until it accepts connections. The creation helpers go through
 * request() and then check(), which throws on any status outside 2xx, so a failed setup step stops
 * the test at once. Instances must be closed, typically with try-with-resources, or the server
 * process and folder are left behind.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * A Radicale server on 127.0.0.1 (free port) with one user and a temporary storage folder, on HTTP or on HTTPS with a new
 * self-signed certificate, and further options; request() talks to a plain HTTP one as that user, to set up data.
 */
public final class Radicale implements AutoCloseable
{
	public final String url;
	public final String user;
	public final String password;
	/**
	 * The PEM certificate of an HTTPS server, else null.
	 */
	public final File certificate;
	/**
	 * Holds the users file, the storage folder, the server and openssl logs, and the certificate
	 * and key; close() deletes all of it.
	 */
	private final File dir;
	private final Process process;
	// plain HTTP only: HttpClient's default TLS setup clashes with Android's legacy org.apache.http classes
	private final CloseableHttpClient http = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
		RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();


	public Radicale(String user, String password) throws Exception
	{
		this(user, password, false);
	}


	public Radicale(String user, String password, boolean https, String... options) throws Exception
	{
		this.user = user;
		this.password = password;
		dir = Files.createTempDirectory("radicale").toFile();
		File users = new File(dir, "users");
		// A single line "user:password", which the server reads as htpasswd with plain encryption,
		// per the flags below.
		Files.write(users.toPath(), (user + ":" + password + "\n").getBytes(StandardCharsets.UTF_8));
		int port;
		// Binding port 0 lets the operating system choose a free port; the socket is closed again
		// so that Radicale can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = socket.getLocalPort();
		}
		url = (https ? "https" : "http") + "://127.0.0.1:" + port + "/";
		List<String> command = new ArrayList<>(Arrays.asList("radicale", "--config=", "--storage-filesystem-folder=" + new File(dir, "data"),
			"--server-hosts=127.0.0.1:" + port, "--auth-type=htpasswd", "--auth-htpasswd-filename=" + users, "--auth-htpasswd-encryption=plain",
			"--logging-level=warning"));
		// Caller options come after the defaults and, for HTTPS, before the TLS flags.
		command.addAll(Arrays.asList(options));
		certificate = https ? new File(dir, "cert.pem") : null;
		if (https)
		{
			File key = new File(dir, "key.pem");
			if (new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1", "-addext",
				"subjectAltName=IP:127.0.0.1", "-keyout", key.toString(), "-out", certificate.toString()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "openssl.log")).start().waitFor() != 0)
			{
				throw new IllegalStateException("openssl failed");
			}
			command.addAll(Arrays.asList("--ssl", "--certificate=" + certificate, "--key=" + key));
		}
		// Server output goes to the log file in dir, which is the place to look when startup
		// fails.
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		// Tries to connect every 100 ms, with a 200 ms connect timeout, and returns on the first
		// accepted connection. If the process has died, the loop gives up at once instead of
		// waiting out the 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100))
		{
			try (Socket probe = new Socket())
			{
				probe.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return;
			}
			catch (IOException e)
			{
				if (System.currentTimeMillis() > end || !process.isAlive())
				{
					// The object never reaches the caller here, so no try-with-resources would
					// close it; close() stops the process and removes the folder before the
					// exception is thrown.
					close();
					throw new IllegalStateException("radicale did not start", e);
				}
			}
		}
	}


	/**
	 * Sends a request as the user; returns the status, and the ETag (or body) after a '|'.
	 */
	public String request(String method, String path, String body) throws IOException
	{
		// The credentials are sent with every request, so the server never has to answer with a
		// 401 challenge first.
		RequestBuilder request = RequestBuilder.create(method).setUri(url + path).addHeader("Authorization",
			"Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		if (body != null)
		{
			request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
		}
		HttpResponse response = http.execute(request.build());
		// The body is always read, even when the ETag is returned instead, so that the single
		// connection held by BasicHttpClientConnectionManager is released before the next request.
		String content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		// For example, a PUT answered with an ETag gives "201|" followed by that ETag, and a
		// PROPFIND gives "207|" followed by the XML body.
		return response.getStatusLine().getStatusCode() + "|" + (response.containsHeader("ETag") ? response.getFirstHeader("ETag").getValue() : content);
	}


	/**
	 * Creates a calendar with name, colour ("#RRGGBB") and components (e.g. "VEVENT").
	 */
	public void mkcalendar(String path, String name, String color, String... components) throws IOException
	{
		StringBuilder comps = new StringBuilder();
		for (String component : components)
		{
			comps.append("<C:comp name=\"").append(component).append("\"/>");
		}
		// The name and colour go into the XML as they are, so they must not contain XML markup
		// characters.
		check(request("MKCALENDAR", path, "<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\" xmlns:I=\"http://apple.com/ns/ical/\">"
			+ "<D:set><D:prop><D:displayname>" + name + "</D:displayname><I:calendar-color>" + color + "</I:calendar-color>"
			+ "<C:supported-calendar-component-set>" + comps + "</C:supported-calendar-component-set></D:prop></D:set></C:mkcalendar>"));
	}


	/**
	 * Creates an address book with a name.
	 */
	public void mkaddressbook(String path, String name) throws IOException
	{
		check(request("MKCOL", path, "<D:mkcol xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><D:set><D:prop><D:resourcetype><D:collection/>"
			+ "<C:addressbook/></D:resourcetype><D:displayname>" + name + "</D:displayname></D:prop></D:set></D:mkcol>"));
	}


	/**
	 * Stores an event (start and end as "yyyyMMdd'T'HHmmss'Z'"); returns its ETag.
	 */
	public String putEvent(String path, String uid, String summary, String start, String end) throws IOException
	{
		// Splitting at the first '|' keeps the part after the status. This is the ETag when the
		// server sent one, and otherwise the response body.
		return check(request("PUT", path, ics(uid, summary, start, end))).split("\\|", 2)[1];
	}


	public static String ics(String uid, String summary, String start, String end)
	{
		// Uses CRLF line endings throughout, with a fixed DTSTAMP, so equal arguments always give
		// the same text.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:" + start
			+ "\r\nDTEND:" + end + "\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}


	private static String check(String result)
	{
		// Only the first digit of the status is checked: "207|…" passes, while "403|…" throws with
		// the whole result in the message.
		if (!result.startsWith("2"))
		{
			throw new IllegalStateException("request failed: " + result);
		}
		return result;
	}


	@Override
	public void close() throws Exception
	{
		http.close();
		// Waiting for the process to end ensures the server has stopped writing into dir before it
		// is deleted.
		process.destroy();
		process.waitFor();
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath()))
		{
			// Reverse order puts each file before its folder, since File.delete fails on a folder
			// that is not empty; the results of delete are not checked.
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}
}
