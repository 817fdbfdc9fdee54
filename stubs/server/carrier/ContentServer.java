/*
 * Stand-in for the carrier's content server (www.carrier.example), which serves the repository
 * document public/fotografik/repo.xml, the campaign and scene documents it names, and their
 * images. Not part of the app: it serves the files of a folder (default stubs/content) by request
 * path, on 127.0.0.1 only. It takes proxy-form requests (GET http://www.carrier.example/... HTTP/1.1,
 * the host is ignored), so the app's fixed URLs reach it with the JVM's proxy set to it
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), as well as plain GET /public/... requests.
 *
 * Run: java stubs/server/carrier/ContentServer.java PORT [DIR]
 * In-process (tests): ContentServer.start(0, dir) binds a free port; getAddress().getPort() tells
 * it, stop(0) ends it.
 */
package carrier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {

	public static HttpServer start(int port, final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				serve(exchange, dir);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File dir) throws IOException {
		// getPath() of a proxy-form request URI is the path alone, so both forms map the same way.
		String path = exchange.getRequestURI().getPath();
		File file = new File(dir, path);
		if (!file.isFile()) {
			byte[] body = ("Not found: " + path + "\n").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(404, body.length);
			exchange.getResponseBody().write(body);
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".xml")) return "text/xml; charset=utf-8";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".gif")) return "image/gif";
		return "application/octet-stream";
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/server/carrier/ContentServer.java PORT [DIR]");
			System.exit(2);
		}
		File dir = new File(args.length > 1 ? args[1] : "stubs/content");
		HttpServer server = start(Integer.parseInt(args[0]), dir);
		System.out.println("Serving " + dir.getAbsolutePath() + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
