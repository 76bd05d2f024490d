/*
 * Part of the stub server (see StubServer): stands in for the Obsalio back end's app config.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's app config (GET /app/config): its offer and the services it may use, read from
 * app-config.json in the stub folder; tests may narrow the services with allow().
 */
public class AppConfigApi {

	/** The services tests allow instead of the file's; null uses the file. */
	private static List<String> allowed;

	static void register(HttpServer server) {
		server.createContext("/app/config", Http.of(exchange -> {
			String apiKey = exchange.getRequestHeaders().getFirst("X-obsalio-api-key");
			if (apiKey == null || apiKey.trim().isEmpty()) {
				Http.send(exchange, 401, "{\"code\":401,\"message\":\"api key required\"}");
				return;
			}
			JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(StubServer.DIR, "app-config.json")), StandardCharsets.UTF_8));
			synchronized (AppConfigApi.class) {
				if (allowed != null) {
					config.put("services", new JSONArray(allowed));
				}
			}
			Http.send(exchange, 200, config.toString());
		}));
	}

	/** Allows only these services from now on (none given: an empty list). */
	public static synchronized void allow(String... services) {
		allowed = Arrays.asList(services);
	}

	/** Goes back to the services of the settings file. */
	public static synchronized void reset() {
		allowed = null;
	}
}
