// Stand-in for the game's level server, which cannot be had: a plain HTTP server on 127.0.0.1 that
// answers a request for chapter N (/Caocao/jallano?id=N) with the level file it keeps for N, and
// 404 where it has none. The game keeps its URL; the JVM's proxy setting points it here.
package levelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LevelServer {

	/** Starts serving dir/N.bin for id=N on the port (0 picks a free one). */
	public static HttpServer start(int port, final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String query = ex.getRequestURI().getQuery();
			File file = query != null && query.matches("id=\\d+") ? new File(dir, query.substring(3) + ".bin") : null;
			if (file == null || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("level server on 127.0.0.1:" + server.getAddress().getPort());
	}
}
