package stubserver;

import com.sun.net.httpserver.HttpServer;

// SKELETON: to be written (issue 3)
class ChannelList {
	static void register(HttpServer server) {
	}
}
