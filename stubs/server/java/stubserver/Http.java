/*
 * The stub server's helper (see StubServer): request and answer helpers of its endpoints.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request and answer helpers shared by the stub endpoints.
 */
final class Http {

	interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	private Http() {}

	/** Wraps a handler so that a failure answers 500 with its message instead of hanging. */
	static HttpHandler of(Handler handler) {
		return exchange -> {
			try {
				handler.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "{\"code\":500,\"message\":" + org.json.JSONObject.quote(String.valueOf(e.getMessage())) + "}");
			} finally {
				exchange.close();
			}
		};
	}

	static byte[] bytes(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String body(HttpExchange exchange) throws IOException {
		return new String(bytes(exchange), StandardCharsets.UTF_8);
	}

	/** The query's pairs, decoded; where a name comes twice the later value wins. */
	static Map<String, String> query(HttpExchange exchange) {
		return pairs(exchange.getRequestURI().getRawQuery());
	}

	/** Decodes application/x-www-form-urlencoded text (a query or a form body). */
	static Map<String, String> pairs(String encoded) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) {
			return map;
		}
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static void send(HttpExchange exchange, int status, String json) throws IOException {
		send(exchange, status, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
