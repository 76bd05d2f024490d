package stubserver;

import com.sun.net.httpserver.HttpServer;

// SKELETON: to be written (issue 4)
class AppConfigApi {
	static void register(HttpServer server) {
	}
}
