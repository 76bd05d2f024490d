/*
 * Part of the stub server (see StubServer): stands in for the Obsalio back end's content and
 * media store.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content store of the back end (/social/rest/content/*), in memory: the records that
 * ObsalioContent creates, updates and deletes, the searches of ObsalioService, and the media files
 * that ObsalioMedia uploads, served under /org/ and, downscaled when they are images, under
 * /small/, /medium/, /large/ and /thumbnail/. A circle search's distance is in kilometres.
 * Private content is seen only by its owner; a call with a user's token sees only that user's
 * content.
 */
class Content {

	private static final class Record {
		String path, site, ownerId, type, privacy;
		long created, updated;
		JSONObject data;
	}

	/** The longest side of each sized form, in pixels. */
	private static final Map<String, Integer> SIZES = Map.of("thumbnail", 100, "small", 240, "medium", 480, "large", 1024);
	private static final String NOT_FOUND = "{\"code\":\"2000\",\"message\":\"Content with the given path can not be found\"}";

	private static final Map<String, Record> records = new LinkedHashMap<String, Record>();
	private static final Map<String, byte[]> media = new HashMap<String, byte[]>();

	static void register(HttpServer server) {
		String rest = "/social/rest/content/";
		People.on(server, rest + "createContentWithoutActionToken", (caller, q) -> {
			Record r = new Record();
			r.path = q.get("path") + "/" + q.get("contentName");
			for (int i = 2; records.containsKey(r.path); i++) {
				r.path = q.get("path") + "/" + q.get("contentName") + "-" + i;
			}
			r.site = caller.site;
			r.ownerId = caller.ownerId();
			r.type = q.get("contentType");
			r.privacy = q.get("contentPrivacy");
			r.data = new JSONObject(q.get("content"));
			r.created = r.updated = System.currentTimeMillis();
			records.put(r.path, r);
			return new JSONObject().put("entry", entry(r)).toString();
		});
		People.on(server, rest + "updateContentWithoutActionToken", (caller, q) -> {
			Record r = find(caller, q.get("path"));
			if (r == null) {
				return NOT_FOUND;
			}
			JSONObject data = new JSONObject(q.get("content"));
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				r.data.put(key, data.get(key));
			}
			r.privacy = q.containsKey("contentPrivacy") ? q.get("contentPrivacy") : r.privacy;
			r.updated = System.currentTimeMillis();
			return new JSONObject().put("entry", entry(r)).toString();
		});
		People.on(server, rest + "deleteContent", (caller, q) -> {
			Record r = find(caller, q.get("path"));
			if (r == null) {
				return NOT_FOUND;
			}
			records.remove(r.path);
			return "{\"entry\":{\"result\":true}}";
		});
		People.on(server, rest + "search", (caller, q) -> Query.page(Query.filter(views(caller, q), q), q, Content::entry));
		People.on(server, rest + "locationSearch", (caller, q) -> {
			String field = q.get("fieldName");
			double[] lat = numbers(q.get("latitude"));
			double[] lon = numbers(q.get("longitude"));
			boolean circle = "circle".equals(q.get("searchType"));
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (JSONObject view : views(caller, q)) {
				if (!(view.opt(field) instanceof String)) {
					continue;
				}
				double[] at = numbers(view.getString(field));
				double km = circle ? km(at, lat[0], lon[0]) : km(at, (lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2);
				if (circle ? km <= Double.parseDouble(q.get("distance"))
						: at[0] >= lat[0] && at[0] <= lat[1] && at[1] >= lon[0] && at[1] <= lon[1]) {
					near.add(view.put("nearyby_obsalio_forlocation", km));
				}
			}
			return Query.page(Query.filter(near, q), q, Content::entry);
		});
		server.createContext(rest + "uploadMedia", Http.of(Content::upload));
		server.createContext("/org/", Http.of(Content::download));
		for (String size : SIZES.keySet()) {
			server.createContext("/" + size + "/", Http.of(Content::download));
		}
	}

	/** The record at the path if the caller may see it: public content of its app, or its own. */
	private static Record find(People.Caller caller, String path) {
		Record r = records.get(path);
		return r != null && r.site.equals(caller.site) && ("public".equals(r.privacy) || r.ownerId.equals(caller.ownerId())) ? r : null;
	}

	/**
	 * The records a search may find, each as its data plus "path", "creationdate" and "updatedate"
	 * (the fields that criteria and sorting name), of the query's content type and under its path.
	 */
	private static List<JSONObject> views(People.Caller caller, Map<String, String> q) throws JSONException {
		List<JSONObject> views = new ArrayList<JSONObject>();
		for (Record r : records.values()) {
			if (find(caller, r.path) != null && (caller.user == null || r.ownerId.equals(caller.ownerId()))
					&& (!q.containsKey("contentType") || q.get("contentType").equals(r.type))
					&& (!q.containsKey("path") || r.path.startsWith(q.get("path") + "/"))) {
				views.add(new JSONObject(r.data.toString()).put("path", r.path).put("creationdate", r.created).put("updatedate", r.updated));
			}
		}
		return views;
	}

	private static JSONObject entry(JSONObject view) throws JSONException {
		return entry(records.get(view.getString("path")));
	}

	/** A record as the SDK reads it (ObsalioContent.setContent). */
	private static JSONObject entry(Record r) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject content = new JSONObject().put("path", r.path).put("site", r.site).put("data", r.data)
				.put("createDate", format.format(new Date(r.created))).put("updateDate", format.format(new Date(r.updated)))
				.put("privacyTypeName", r.privacy);
		return new JSONObject().put("content", content).put("owner", new JSONObject().put("nodeName", r.ownerId))
				.put("type", new JSONObject().put("name", r.type));
	}

	private static double[] numbers(String commaSeparated) {
		String[] parts = commaSeparated.split(",");
		double[] numbers = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			numbers[i] = Double.parseDouble(parts[i].trim());
		}
		return numbers;
	}

	/** Great-circle distance in kilometres. */
	private static double km(double[] at, double lat, double lon) {
		double dLat = Math.toRadians(lat - at[0]);
		double dLon = Math.toRadians(lon - at[1]);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Keeps the uploaded bytes for the content at path, which the caller (st) must see, of the
	 * site and owner given, and answers their URL.
	 */
	private static void upload(HttpExchange exchange) throws Exception {
		Map<String, String> q = Http.query(exchange);
		byte[] bytes = Http.bytes(exchange);
		String id;
		synchronized (People.class) {
			People.Caller caller = People.caller(q.get("st"));
			Record r = caller == null ? null : find(caller, q.get("path"));
			if (r == null || !r.site.equals(q.get("site")) || !r.ownerId.equals(q.get("ownerId")) || bytes.length == 0) {
				Http.send(exchange, 400, NOT_FOUND);
				return;
			}
			id = UUID.randomUUID().toString();
			media.put(id, bytes);
		}
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/org/" + id;
		Http.send(exchange, 200, new JSONObject().put("entry", new JSONObject().put("url", url)).toString());
	}

	private static void download(HttpExchange exchange) throws Exception {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		byte[] bytes;
		synchronized (People.class) {
			bytes = media.get(parts[parts.length - 1]);
		}
		if (bytes == null) {
			Http.send(exchange, 404, "{\"code\":404,\"message\":\"no such media\"}");
			return;
		}
		Http.send(exchange, 200, "application/octet-stream", SIZES.containsKey(parts[1]) ? scaled(bytes, SIZES.get(parts[1])) : bytes);
	}

	/** An image downscaled to the given longest side in its own format; other bytes as they are. */
	private static byte[] scaled(byte[] bytes, int side) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
		if (!readers.hasNext()) {
			return bytes;
		}
		ImageReader reader = readers.next();
		reader.setInput(in);
		BufferedImage image = reader.read(0);
		double scale = (double) side / Math.max(image.getWidth(), image.getHeight());
		if (scale >= 1) {
			return bytes;
		}
		String format = reader.getFormatName();
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		boolean jpeg = format.toLowerCase(Locale.ROOT).startsWith("jp");
		BufferedImage small = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, format, out);
		return out.toByteArray();
	}
}
