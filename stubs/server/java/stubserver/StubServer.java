/*
 * Stand-in for the servers the app and the SDK talk to: the channel list and the Obsalio back
 * end, in memory, on localhost:8280, and Twitter's verify_credentials over HTTPS on 443 for
 * api.twitter.com (runs point that host here with -Djdk.net.hosts.file=stubs/server/hosts).
 * Never packaged with the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StubServer {

	public static final int PORT = 8280;

	/** Folder of the data and settings files; runs start in the project's root. */
	public static final String DIR = System.getProperty("stub.dir", "stubs/server");

	private static HttpServer http;

	/**
	 * Starts the servers unless they already run in this JVM. When another process holds the
	 * port, that process is taken to be the server and nothing starts.
	 */
	public static synchronized void ensureStarted() {
		if (http != null) {
			return;
		}
		try {
			start();
		} catch (BindException e) {
			System.err.println("stub server: port " + PORT + " is taken, using the server there");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts (or restarts, keeping the stored data) the servers. */
	public static synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		ChannelList.register(server);
		AppConfigApi.register(server);
		Events.register(server);
		Content.register(server);
		People.register(server);
		Push.register(server);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		http = server;
		TwitterApi.start();
	}

	/** Stops answering on the port; the stored data stays for the next start. */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
			TwitterApi.stop();
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stub server listening on http://localhost:" + PORT + "/");
	}
}
