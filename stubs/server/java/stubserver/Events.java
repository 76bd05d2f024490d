/*
 * Part of the stub server (see StubServer): stands in for the Obsalio back end's event collector.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics events the SDK fires (POST /event/1.0/fireEvent), kept in arrival order;
 * GET /event/1.0/events lists them.
 */
public class Events {

	private static final List<String> events = new ArrayList<String>();

	static void register(HttpServer server) {
		server.createContext("/event/1.0/fireEvent", Http.of(exchange -> {
			String apiKey = exchange.getRequestHeaders().getFirst("X-obsalio-api-key");
			if (!"POST".equals(exchange.getRequestMethod()) || apiKey == null || apiKey.trim().isEmpty()) {
				Http.send(exchange, 401, "{\"code\":401,\"message\":\"api key required\"}");
				return;
			}
			JSONObject event = new JSONObject(Http.body(exchange));
			if (event.optString("et").isEmpty()) {
				Http.send(exchange, 400, "{\"code\":400,\"message\":\"et required\"}");
				return;
			}
			add(event.toString());
			Http.send(exchange, 200, "{\"code\":1000}");
		}));
		server.createContext("/event/1.0/events", Http.of(exchange -> {
			JSONArray list = new JSONArray();
			for (String event : all()) {
				list.put(new JSONObject(event));
			}
			Http.send(exchange, 200, list.toString());
		}));
	}

	static synchronized void add(String event) {
		events.add(event);
	}

	/** Every event received so far, as JSON text. */
	public static synchronized List<String> all() {
		return new ArrayList<String>(events);
	}

	/** The event types ("et") received so far, in order. */
	public static synchronized List<String> types() {
		List<String> types = new ArrayList<String>();
		for (String event : events) {
			try {
				types.add(new JSONObject(event).optString("et"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return types;
	}

	public static synchronized void clear() {
		events.clear();
	}
}
