package stubserver;

// SKELETON: to be written (issue 6): HTTPS on 443 for api.twitter.com
class TwitterApi {
	static void start() {
	}

	static void stop() {
	}
}
