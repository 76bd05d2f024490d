/*
 * Part of the stub server (see StubServer): stands in for Twitter's API (verify_credentials).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the Twitter API that the SDK asks after sign-in: HTTPS on port 443 for
 * api.twitter.com, with the self-signed certificate in keystore.p12 (truststore.p12 lets runs
 * trust it). Every call must carry an OAuth Authorization header with a consumer key, a token and
 * a signature. GET /1.1/account/verify_credentials.json answers the user the token belongs to
 * (its id starts the token, as in Twitter's tokens); any other call is echoed back, so tests see
 * what a signed request carried.
 */
class TwitterApi {

	static final int PORT = 443;

	private static final char[] PASSWORD = "changeit".toCharArray();

	private static HttpsServer https;

	static void start() {
		if (https != null) {
			return;
		}
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(StubServer.DIR, "keystore.p12"))) {
				keys.load(in, PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// Sets up the JDK's TLS now: Robolectric's sandbox later puts its own provider first.
			ssl.createSSLEngine();
			HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", Http.of(TwitterApi::answer));
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			https = server;
		} catch (BindException e) {
			System.err.println("stub server: port " + PORT + " is taken, the Twitter stand-in does not run");
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static void stop() {
		if (https != null) {
			https.stop(0);
			https = null;
		}
	}

	private static void answer(HttpExchange exchange) throws Exception {
		Map<String, String> oauth = oauth(exchange.getRequestHeaders().getFirst("Authorization"));
		String token = oauth.get("oauth_token");
		if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_signature") == null || token == null) {
			Http.send(exchange, 401, "{\"errors\":[{\"code\":215,\"message\":\"Bad Authentication data.\"}]}");
			return;
		}
		if (exchange.getRequestURI().getPath().equals("/1.1/account/verify_credentials.json")) {
			String id = token.substring(0, Math.max(token.indexOf('-'), 0));
			if (!id.matches("[0-9]+")) {
				Http.send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			Http.send(exchange, 200, new JSONObject().put("id", Long.parseLong(id)).put("id_str", id)
					.put("screen_name", "standin" + id).put("name", "Stand In").toString());
			return;
		}
		Http.send(exchange, 200, new JSONObject().put("method", exchange.getRequestMethod())
				.put("path", exchange.getRequestURI().getPath()).put("query", new JSONObject(Http.query(exchange)))
				.put("form", new JSONObject(Http.pairs(Http.body(exchange)))).put("oauth_token", token).toString());
	}

	/** The parameters of an "OAuth k="v", ..." Authorization header, decoded. */
	private static Map<String, String> oauth(String header) {
		Map<String, String> map = new HashMap<String, String>();
		if (header == null || !header.startsWith("OAuth ")) {
			return map;
		}
		for (String pair : header.substring(6).split(",")) {
			String[] kv = pair.trim().split("=", 2);
			if (kv.length == 2) {
				map.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
			}
		}
		return map;
	}
}
