/*
 * Stands in for the usage server: the focus_*.php scripts that com.ibm.contest.shared.UsageReporter
 * calls with the DB target, which can't be had. It takes their HTTP GET requests and stores each
 * report as a row of a PostgreSQL table (one table per script). Any other path ending in "/" answers
 * 200, which is what UsageReportSender.connectionAvailable checks.
 *
 * Settings: focus.usage.db.url (JDBC URL of the database, with user and password in it).
 * Start: java -Dfocus.usage.db.url=jdbc:postgresql://127.0.0.1:5432/focususage?user=..&password=..
 *        usageserver.UsageServer <port>
 * then point the program at it with -Dfocus.usage.url=http://127.0.0.1:<port>/reports/
 */
package usageserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageServer implements Closeable {

	/** script name -> table name followed by the parameters that script takes (besides time) */
	private static final Map<String, List<String>> SCRIPTS = Map.of(
			"focus_reports.php", Arrays.asList("FOCUSREPORTS", "userName", "reportName", "mode", "modelPath", "operatingSystem"),
			"focus_operations.php", Arrays.asList("FOCUSOPERATIONS", "userName", "operationName", "numItems", "modelPath"),
			"focus_restrictions.php", Arrays.asList("FOCUSRESTRICTIONS", "userName", "restrictionType", "origin",
					"restrictionXML", "mode", "modelPath", "operatingSystem"),
			"focus_models_xml.php", Arrays.asList("FOCUS2MODELS", "userName", "modelPath", "mode", "operatingSystem", "modelXML"),
			"focus_models.php", Arrays.asList("FOCUSMODELS", "userName", "modelPath", "modelSize", "modelType", "isIO",
					"numRest", "numAttrs", "mode", "operatingSystem"),
			"focus_test_plans.php", Arrays.asList("FOCUSTESTPLANS", "userName", "modelPath", "goodPath", "numExistingTests",
					"coverageExisting", "fromScratchSize", "testSelectionSize", "enhancementSize",
					"numExistingInEnhanceSelect", "numNewInEnhanceSelect"));

	private final String dbUrl;
	private final ServerSocket serverSocket;

	public UsageServer(int port, String dbUrl) throws IOException, SQLException {
		this.dbUrl = dbUrl;
		try (Connection conn = DriverManager.getConnection(dbUrl); Statement s = conn.createStatement()) {
			for (List<String> table : SCRIPTS.values()) {
				StringBuilder sql = new StringBuilder("create table if not exists " + table.get(0) + " (\"TIME\" text");
				for (String param : table.subList(1, table.size()))
					sql.append(", \"").append(column(param)).append("\" text");
				s.execute(sql.append(")").toString());
			}
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public UsageServer start() {
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "usage-server");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private static String column(String param) {
		return param.equals("userName") ? "USER" : param.toUpperCase();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			while (!readLine(in).isEmpty()) {
				// headers are not needed
			}
			String[] parts = requestLine.split(" ");
			String target = parts.length == 3 ? parts[1] : "";
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			List<String> table = SCRIPTS.get(path.substring(path.lastIndexOf('/') + 1));
			if (!parts[0].equals("GET"))
				reply(s.getOutputStream(), "405 Method Not Allowed", "ERROR: only GET is served");
			else if (table != null && q >= 0)
				reply(s.getOutputStream(), "200 OK", store(table, target.substring(q + 1)));
			else if (path.endsWith("/"))
				reply(s.getOutputStream(), "200 OK", "usage server");
			else
				reply(s.getOutputStream(), "404 Not Found", "ERROR: no script " + path);
		} catch (IOException e) {
			// the client went away
		}
	}

	/** stores the query's values as one row; returns the reply text, holding ERROR on failure */
	private String store(List<String> table, String query) {
		Map<String, String> values = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			if (!name.equals("time") && !table.subList(1, table.size()).contains(name))
				return "ERROR: unknown parameter " + name;
			// the sender escapes only spaces (as %20), ampersands (as %26) and backslashes (doubled)
			values.put(name, eq < 0 ? "" : pair.substring(eq + 1).replace("%20", " ").replace("%26", "&").replace("\\\\", "\\"));
		}
		StringBuilder cols = new StringBuilder("\"TIME\""), marks = new StringBuilder("?");
		for (String param : table.subList(1, table.size())) {
			cols.append(", \"").append(column(param)).append('"');
			marks.append(", ?");
		}
		try (Connection conn = DriverManager.getConnection(dbUrl);
				PreparedStatement ps = conn.prepareStatement("insert into " + table.get(0) + " (" + cols + ") values (" + marks + ")")) {
			ps.setString(1, values.get("time"));
			for (int i = 1; i < table.size(); i++)
				ps.setString(i + 1, values.get(table.get(i)));
			ps.executeUpdate();
			return "OK";
		} catch (SQLException e) {
			return "ERROR: " + e.getMessage();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static void reply(OutputStream out, String status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		UsageServer server = new UsageServer(Integer.parseInt(args[0]), System.getProperty("focus.usage.db.url")).start();
		System.out.println("usage server on port " + server.getPort());
		Thread.currentThread().join();
	}
}
