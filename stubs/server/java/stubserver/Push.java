package stubserver;

import com.sun.net.httpserver.HttpServer;

// SKELETON: to be written (issue 5)
class Push {
	static void register(HttpServer server) {
	}
}
