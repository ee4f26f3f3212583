/*
 * Stand-in for the power-management agent's built-in web server, which is a device and cannot be
 * had here. It serves the applet's page, jar and images and the /CPMAGENT/*.CPM data the applet
 * reads and writes, on 127.0.0.1 only. Run from the project root:
 *
 *   java [-Dlsinfo=FILE] [-Dweekinfo=FILE] [-Dreadonly=true] stubs/CpmAgent.java PORT
 *
 * lsinfo and weekinfo name the data files (default the samples beside this file). A POST to
 * WEEKINFO.CPM is kept in memory and returned by the next GET. With readonly set,
 * CONFIGURATION.CPM refuses, so the applet opens view-only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class CpmAgent {
	static byte[] weekInfo;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		byte[] lsInfo = Files.readAllBytes(Path.of(System.getProperty("lsinfo", "stubs/LSINFO.CPM")));
		weekInfo = Files.readAllBytes(Path.of(System.getProperty("weekinfo", "stubs/WEEKINFO.CPM")));
		boolean readOnly = Boolean.getBoolean("readonly");
		Path web = Path.of("src/main/web").toAbsolutePath();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/CPMAGENT/LSINFO.CPM", ex -> reply(ex, 200, lsInfo));
		server.createContext("/CPMAGENT/WEEKINFO.CPM", ex -> {
			if (ex.getRequestMethod().equals("POST")) {
				weekInfo = ex.getRequestBody().readAllBytes();
			}
			reply(ex, 200, weekInfo);
		});
		server.createContext("/CPMAGENT/CONFIGURATION.CPM", ex -> {
			ex.getRequestBody().readAllBytes();
			reply(ex, readOnly ? 403 : 200, new byte[0]);
		});
		server.createContext("/weekly.jnlp", ex -> reply(ex, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<jnlp spec=\"1.0+\" codebase=\"http://127.0.0.1:" + port + "/\">\n"
				+ "  <information><title>weekly</title><vendor>weekly</vendor></information>\n"
				+ "  <resources><j2se version=\"1.8+\"/><jar href=\"weekly.jar\" main=\"true\"/></resources>\n"
				+ "  <applet-desc name=\"weekly\" main-class=\"weekly\" width=\"600\" height=\"300\""
				+ " documentbase=\"http://127.0.0.1:" + port + "/weekly.html\"/>\n"
				+ "</jnlp>\n").getBytes()));
		server.createContext("/", ex -> {
			String name = ex.getRequestURI().getPath();
			Path file = name.equals("/weekly.jar") ? Path.of("target/weekly.jar") : web.resolve(name.substring(1)).normalize();
			boolean found = (file.startsWith(web) || name.equals("/weekly.jar")) && Files.isRegularFile(file);
			reply(ex, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
		});
		server.start();
		System.out.println("CpmAgent stand-in listening on http://127.0.0.1:" + port + "/");
	}

	static void reply(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
		// A HEAD (javaws sends one for the jar) gets the status alone.
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
		ex.close();
	}
}
