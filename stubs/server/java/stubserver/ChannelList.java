/*
 * Part of the stub server (see StubServer): stands in for the app's channel list server.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's channel list, GET /russia_update_v2_0.php?apikey=...: channels.json, or the list a
 * test serves instead; a blank apikey is refused.
 */
public class ChannelList {

	private static String served;

	static void register(HttpServer server) {
		server.createContext("/russia_update_v2_0.php", Http.of(exchange -> {
			String apikey = Http.query(exchange).get("apikey");
			if (apikey == null || apikey.trim().isEmpty()) {
				Http.send(exchange, 403, "{\"code\":403,\"message\":\"apikey required\"}");
				return;
			}
			Http.send(exchange, 200, list());
		}));
	}

	/** Serves this JSON text as the list; null serves channels.json again. */
	public static synchronized void serve(String json) {
		served = json;
	}

	/** The list now served. */
	public static synchronized String list() throws java.io.IOException {
		return served != null ? served : new String(Files.readAllBytes(Paths.get(StubServer.DIR, "channels.json")), "UTF-8");
	}
}
