/*
 * Stand-in for the TinyURL-style URL shortening service that TinyUrlFactory calls, which can't be
 * reached here. GET /api-create.php?url=U answers http://127.0.0.1:PORT/CODE, one code for each
 * new U; GET /CODE redirects to U. Start: java stubs/tinyurl/TinyUrlStub.java PORT
 */
package tinyurl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TinyUrlStub {
	private final HttpServer server;
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, String> urls = new HashMap<>();

	public TinyUrlStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to give the system property tinyurl.api. */
	public String apiAddress() {
		return base() + "api-create.php?url=";
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (path.equals("/api-create.php")) {
			String url = null;
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("url=")) {
					url = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
				}
			}
			if (url == null || url.isEmpty()) {
				answer(exchange, 400, "no url");
				return;
			}
			String code = codes.get(url);
			if (code == null) {
				// Codes are the count of stored URLs in base 36 ("1", "2", … "a" for the tenth)
				// and are held only in memory, so a new stub starts again at "1" and forgets
				// earlier links, unlike the public service, whose links persist.
				code = Integer.toString(codes.size() + 1, 36);
				codes.put(url, code);
				urls.put(code, url);
			}
			answer(exchange, 200, base() + code);
		} else if (urls.containsKey(path.substring(1))) {
			exchange.getResponseHeaders().set("Location", urls.get(path.substring(1)));
			exchange.sendResponseHeaders(301, -1);
			exchange.close();
		} else {
			answer(exchange, 404, "not found");
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		TinyUrlStub stub = new TinyUrlStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("tinyurl.api=" + stub.apiAddress());
	}
}
