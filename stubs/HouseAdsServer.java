/*
 * Stand-in for the house-ads server, an ad service that is not rebuilt here: a plain HTTP server
 * on 127.0.0.1 that lets the library's code run. Start it with
 *   java stubs/HouseAdsServer.java PORT ADS_FILE
 * ADS_FILE holds one ad a line, houseId;imageUrl;title;message;link;buttonYes;buttonNeutral;buttonNo.
 * POST function=check_house_ads answers the first ad whose houseId is not in ads_shown, or an empty
 * body; any other POST, such as function=house_ads_result, gets an empty body. GET /NAME sends the
 * file NAME from ADS_FILE's folder. Each request is printed as one line and kept in REQUESTS.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HouseAdsServer {
	public static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Path.of(args[1]));
	}

	public static HttpServer start(int port, Path adsFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Path ads = adsFile.toAbsolutePath();
		server.createContext("/", exchange -> {
			try {
				handle(exchange, ads);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("HouseAdsServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	private static void handle(HttpExchange exchange, Path adsFile) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (method.equals("GET")) {
			record(method + " " + path);
			Path file = adsFile.getParent().resolve(path.substring(1));
			if (!Files.isRegularFile(file)) {
				send(exchange, 404, new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			send(exchange, 200, Files.readAllBytes(file));
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		record(method + " " + path + " " + body);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		String reply = "";
		if ("check_house_ads".equals(form.get("function"))) {
			List<String> shown = Arrays.asList(form.getOrDefault("ads_shown", "").split(";"));
			for (String line : Files.readAllLines(adsFile, StandardCharsets.UTF_8)) {
				if (!line.isEmpty() && !shown.contains(line.split(";", 2)[0])) {
					reply = line;
					break;
				}
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	private static void record(String request) {
		System.out.println(request);
		REQUESTS.add(request);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
