/*
 * Stand-in for the web site that publishes the catalogue feeds (rss/piedi.xml, rss/bici.xml) and
 * the trip KML files that the QR codes point to: that site can't be had. It serves the files of a
 * folder over HTTP on 127.0.0.1 only: the GET path names a file under the folder (the query string
 * is ignored), a missing file or a path outside the folder gives 404.
 * Run: java stubs/servers/SiteServer.java [folder] [port]   (defaults: stubs/site 8080)
 */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SiteServer {

	/** Starts serving root; port 0 takes any free port (read it back with getAddress().getPort()). */
	public static HttpServer start(File root, int port) throws IOException {
		final Path base = root.getCanonicalFile().toPath();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			// getPath() is the decoded path without the query string
			Path file = base.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
			byte[] body = null;
			if ("GET".equals(exchange.getRequestMethod()) && file.startsWith(base) && Files.isRegularFile(file))
				body = Files.readAllBytes(file);
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				String type = Files.probeContentType(file);
				exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/site");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = start(root, port);
		System.out.println("Serving " + root + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
