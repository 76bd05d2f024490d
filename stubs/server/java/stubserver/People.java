/*
 * Part of the stub server (see StubServer): stands in for the Obsalio back end's users.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users of the back end (/social/rest/site/* and /social/rest/people/*), in memory. Every
 * user belongs to the app (site) whose API key it came in with. A login hands out a token, st,
 * that stands for the user on later calls; any other st is taken as an app's API key.
 */
class People {

	static final class User {
		final String id;
		final String site;
		String email, password, nickname, name = "", surname = "", facebookId, twitterId;
		boolean active = true, generatedMail;

		User(String id, String site) {
			this.id = id;
			this.site = site;
		}
	}

	/** Who makes a call: the app and, with a user's token, that user (else null). */
	static final class Caller {
		final String site;
		final User user;

		Caller(String site, User user) {
			this.site = site;
			this.user = user;
		}

		/** The owner of what the caller creates: the user's id, else "anonymous". */
		String ownerId() {
			return user == null ? "anonymous" : user.id;
		}
	}

	interface Call {
		/** The answer's JSON text, or null for a refusal (an empty body). */
		String answer(Caller caller, Map<String, String> q) throws Exception;
	}

	private static final List<User> users = new ArrayList<User>();
	private static final Map<String, User> tokens = new HashMap<String, User>();

	/**
	 * Serves a call of the SDK: st comes in the query (POST) or in the X-obsalio-api-key header
	 * (GET). Calls run one at a time, so the stores need no other lock.
	 */
	static void on(HttpServer server, String path, Call call) {
		server.createContext(path, Http.of(exchange -> {
			Map<String, String> q = Http.query(exchange);
			String st = q.containsKey("st") ? q.get("st") : exchange.getRequestHeaders().getFirst("X-obsalio-api-key");
			Caller caller = caller(st);
			if (caller == null) {
				Http.send(exchange, 401, "{\"code\":401,\"message\":\"api key required\"}");
				return;
			}
			String answer;
			synchronized (People.class) {
				answer = call.answer(caller, q);
			}
			if (answer == null) {
				Http.send(exchange, 400, "application/json;charset=UTF-8", new byte[0]);
			} else {
				Http.send(exchange, 200, answer);
			}
		}));
	}

	/** The caller that st stands for: a user's token, else an app's API key. */
	static synchronized Caller caller(String st) {
		User user = tokens.get(st);
		return st == null || st.trim().isEmpty() ? null : new Caller(user == null ? st : user.site, user);
	}

	static void register(HttpServer server) {
		on(server, "/social/rest/site/register", (caller, q) -> {
			if (blank(q.get("email")) || blank(q.get("password")) || blank(q.get("nickname")) || find(caller, q.get("email")) != null) {
				return null;
			}
			User user = add(caller, q.get("email"), q.get("nickname"));
			user.password = q.get("password");
			profile(user, q);
			return entry(profile(user));
		});
		on(server, "/social/rest/site/login", (caller, q) -> {
			User user = find(caller, q.get("email"));
			if (user == null || !user.active || user.password == null || !user.password.equals(q.get("password"))) {
				return null;
			}
			return entry(session(user, false));
		});
		on(server, "/social/rest/site/guestLogin", (caller, q) -> {
			String id = UUID.randomUUID().toString().substring(0, 8);
			User user = add(caller, "guest-" + id + "@guests.invalid", "guest-" + id);
			user.generatedMail = true;
			return entry(session(user, true));
		});
		on(server, "/social/rest/site/activateUser", (caller, q) -> active(caller, q, true));
		on(server, "/social/rest/site/deactivateUser", (caller, q) -> active(caller, q, false));
		on(server, "/social/rest/site/facebookLogin", (caller, q) -> {
			User user = bySocial(caller, "facebookId", q.get("facebookId"));
			return social(caller, user != null || blank(q.get("email")) ? user : find(caller, q.get("email")), q, "facebookId");
		});
		on(server, "/social/rest/site/twitterLogin", (caller, q) -> social(caller, bySocial(caller, "twitterId", q.get("twitterId")), q, "twitterId"));
		on(server, "/social/rest/people/profileUpdate", (caller, q) -> {
			User user = caller.user != null ? caller.user : find(caller, q.get("email"));
			User holder = find(caller, q.get("email"));
			if (user == null || blank(q.get("nickname")) || holder != null && holder != user) {
				return null;
			}
			user.email = q.get("email");
			user.nickname = q.get("nickname");
			profile(user, q);
			return entry(profile(user));
		});
		on(server, "/social/rest/people/accountUpdate", (caller, q) -> {
			User user = caller.user != null ? caller.user : find(caller, q.get("email"));
			if (user == null || blank(q.get("password"))) {
				return null;
			}
			user.password = q.get("password");
			profile(user, q);
			return entry(profile(user));
		});
		on(server, "/social/rest/people/search", (caller, q) -> {
			List<JSONObject> records = new ArrayList<JSONObject>();
			for (User user : users) {
				if (user.site.equals(caller.site)) {
					records.add(new JSONObject().put("id", user.id).put("email", user.email).put("nickname", user.nickname)
							.put("name", user.name).put("surname", user.surname));
				}
			}
			return Query.page(Query.filter(records, q), q, record -> profile(byId(record.getString("id"))));
		});
	}

	private static boolean blank(String text) {
		return text == null || text.trim().isEmpty();
	}

	private static User find(Caller caller, String email) {
		for (User user : users) {
			if (user.site.equals(caller.site) && user.email.equalsIgnoreCase(String.valueOf(email))) {
				return user;
			}
		}
		return null;
	}

	private static User bySocial(Caller caller, String idName, String id) {
		for (User user : users) {
			if (user.site.equals(caller.site) && id != null && id.equals(idName.equals("facebookId") ? user.facebookId : user.twitterId)) {
				return user;
			}
		}
		return null;
	}

	private static User byId(String id) {
		for (User user : users) {
			if (user.id.equals(id)) {
				return user;
			}
		}
		return null;
	}

	private static User add(Caller caller, String email, String nickname) {
		User user = new User("u" + (users.size() + 1), caller.site);
		user.email = email;
		user.nickname = nickname;
		users.add(user);
		return user;
	}

	private static void profile(User user, Map<String, String> q) {
		user.name = q.containsKey("name") ? q.get("name") : user.name;
		user.surname = q.containsKey("surname") ? q.get("surname") : user.surname;
	}

	/** Logs in the user of a social network id, made on first sight. */
	private static String social(Caller caller, User user, Map<String, String> q, String idName) throws JSONException {
		if (blank(q.get(idName)) || blank(q.get("nickname")) || user != null && !user.active) {
			return null;
		}
		boolean created = user == null;
		if (created) {
			String email = q.get("email");
			user = add(caller, blank(email) ? idName + "-" + q.get(idName) + "@social.invalid" : email, q.get("nickname"));
			user.generatedMail = blank(email);
			profile(user, q);
		}
		if (idName.equals("facebookId")) {
			user.facebookId = q.get(idName);
		} else {
			user.twitterId = q.get(idName);
		}
		return entry(session(user, created));
	}

	private static String active(Caller caller, Map<String, String> q, boolean active) throws JSONException {
		User user = find(caller, q.get("email"));
		if (user == null) {
			return "{\"code\":\"2000\",\"message\":\"no user with this email\"}";
		}
		user.active = active;
		return entry(new JSONObject().put("result", true));
	}

	private static String entry(JSONObject entry) throws JSONException {
		return new JSONObject().put("entry", entry).toString();
	}

	/** A logged in user, flat, with a new token. */
	private static JSONObject session(User user, boolean newUser) throws JSONException {
		String token = "st-" + UUID.randomUUID();
		tokens.put(token, user);
		return new JSONObject().put("st", token).put("id", user.id).put("email", user.email).put("nickname", user.nickname)
				.put("name", user.name).put("surname", user.surname).put("newUser", newUser).put("generatedMail", user.generatedMail);
	}

	/** A user's profile as people calls answer it. */
	private static JSONObject profile(User user) throws JSONException {
		return new JSONObject().put("id", user.id).put("nickname", user.nickname)
				.put("name", new JSONObject().put("givenName", user.name).put("familyName", user.surname))
				.put("emails", new JSONArray().put(new JSONObject().put("value", user.email)));
	}
}
