/*
 * Stand-in for the push service (a server that commands devices), which can't be had. On loopback,
 * from one folder, it answers the SDK's rich page look-up and serves the pages' templates:
 *   FOLDER/PAGE_ID.json       {"template": "TEMPLATE_ID", "description": {"field": "text", ...}}
 *   FOLDER/TEMPLATE_ID.xml    a layout compiled by aapt
 * Not part of the app, which reaches it through the JVM's HTTP proxy setting.
 * Start: java stubs/service/PushService.java PORT FOLDER (port 0: any free port)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushService {
	private static final Pattern PAGE_ID = Pattern.compile("\"page_id\"\\s*:\\s*\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/json/getPage", exchange -> {
			Matcher pageId = PAGE_ID.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer(exchange, pageId.find() ? new File(folder, new File(pageId.group(1)).getName() + ".json") : null);
		});
		server.createContext("/RichPush/Android/", exchange ->
				answer(exchange, new File(folder, new File(exchange.getRequestURI().getPath()).getName())));
		server.start();
		System.out.println("push service stand-in on port " + server.getAddress().getPort() + ", pages from " + folder);
	}

	private static void answer(HttpExchange exchange, File file) throws IOException {
		boolean found = file != null && file.isFile();
		byte[] body = found ? Files.readAllBytes(file.toPath())
				: "{\"error\":\"no such page or template\"}".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
	}
}
