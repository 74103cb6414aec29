package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the Mapbox v4 raster tile server (a.tiles.mapbox.com), which offline maps are
 * downloaded from. It listens on 127.0.0.1 only and answers /v4/{mapId}/{z}/{x}/{y}.png, for a
 * valid tile (0 <= x, y < 2^z), with a generated 256x256 PNG of one colour; anything else gets 404.
 * The access token in the query is not checked.
 * Run: java stubs/servers/TileServer.java [port]   (default 8081)
 */
public class TileServer {

	private static final Pattern TILE = Pattern.compile("/v4/[^/]+/(\\d+)/(\\d+)/(\\d+)\\.png");

	public static HttpServer start(int port) throws IOException {
		byte[] png = tile();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", (HttpExchange ex) -> {
			Matcher m = TILE.matcher(ex.getRequestURI().getPath());
			boolean valid = m.matches() && Integer.parseInt(m.group(1)) < 31
					&& Long.parseLong(m.group(2)) < (1L << Integer.parseInt(m.group(1)))
					&& Long.parseLong(m.group(3)) < (1L << Integer.parseInt(m.group(1)));
			if (valid) {
				ex.getResponseHeaders().set("Content-Type", "image/png");
				ex.sendResponseHeaders(200, png.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(png);
				}
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
		// Several tiles are asked for at once.
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
		server.start();
		return server;
	}

	/** A 256x256 PNG of one light green. */
	private static byte[] tile() throws IOException {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xCC, 0xE5, 0xB8));
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("Tile stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/v4/");
	}
}
