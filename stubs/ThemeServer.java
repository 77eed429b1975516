/*
 * Stand-in for the theme server, which can't be had here. Given a port and a folder, it answers a
 * GET whose path ends in theme<id>.qth with that file from the folder, and 404 for anything else.
 * The player reaches it as its HTTP proxy (http.proxyHost and http.proxyPort), so the request
 * comes with the theme URL written in Theme, and the file is found by the path's last part.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ThemeServer implements HttpHandler {
	private final File folder;

	public ThemeServer(File folder) {
		this.folder = folder;
	}

	/**
	 * Starts serving on 127.0.0.1; port 0 takes a free port.
	 */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new ThemeServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("theme server on port " + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		File file = new File(folder, name);
		if (!exchange.getRequestMethod().equals("GET") || !name.matches("theme[0-9A-Za-z_-]+\\.qth") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		FileInputStream in = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}
}
