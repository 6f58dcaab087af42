/*
 * Stand-in for the house-ads server, which can't be had here: a small HTTP file server (the JDK's
 * com.sun.net.httpserver) on this machine's loopback that serves the files of a folder by the
 * requested path. The app reaches it through the JVM's http.proxyHost and http.proxyPort settings,
 * so no address is written into the app.
 */
package houseads;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FeedServer {
	private final HttpServer server;

	/** Serves the folder and points the JVM's HTTP proxy at this server. */
	public FeedServer(Path folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				byte[] data = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}
}
