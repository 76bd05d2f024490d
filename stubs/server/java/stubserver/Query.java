/*
 * The stub server's helper (see StubServer): the search rules of its content and people search.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The search rules that content and people search share: the customCondition criteria (equality
 * and $gt $gte $lt $lte $ne $exists $regex $options $in $all, written in the lenient JSON that
 * ObsalioService builds), the text search, sorting and paging. A record is a JSONObject of field
 * names to values.
 */
final class Query {

	private Query() {}

	/** The records that meet the query's customCondition and searchText, in their order. */
	static List<JSONObject> filter(List<JSONObject> records, Map<String, String> q) throws JSONException {
		String text = q.get("customCondition");
		JSONObject condition = text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject record : records) {
			if (matches(record, condition) && hasText(record, q.get("searchText"))) {
				found.add(record);
			}
		}
		return found;
	}

	/**
	 * Sorts the records by sortBy and sortOrder when both are given (absent values first when
	 * ascending), then answers page (from 0) of max records (10 unless given) as
	 * {"entry":[...],"totalResults":n}, each record turned into its entry by the caller.
	 */
	static String page(List<JSONObject> records, Map<String, String> q, Entry entry) throws JSONException {
		final String sortBy = q.get("sortBy");
		String order = q.get("sortOrder");
		if (sortBy != null && order != null) {
			final int sign = "descending".equals(order) ? -1 : 1;
			records.sort((a, b) -> sign * compare(a.opt(sortBy), b.opt(sortBy)));
		}
		int max = q.containsKey("max") ? Integer.parseInt(q.get("max")) : 10;
		int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0;
		JSONArray list = new JSONArray();
		for (int i = page * max; i < Math.min(records.size(), (page + 1) * max); i++) {
			list.put(entry.of(records.get(i)));
		}
		return new JSONObject().put("entry", list).put("totalResults", records.size()).toString();
	}

	interface Entry {
		JSONObject of(JSONObject record) throws JSONException;
	}

	static boolean matches(JSONObject record, JSONObject condition) throws JSONException {
		for (Iterator<String> keys = condition.keys(); keys.hasNext();) {
			String key = keys.next();
			Object spec = condition.get(key);
			Object value = record.opt(key);
			if (spec instanceof JSONObject && operators((JSONObject) spec)) {
				if (!meets(record.has(key), value, (JSONObject) spec)) {
					return false;
				}
			} else if (!(equal(value, spec) || value instanceof JSONArray && contains((JSONArray) value, spec))) {
				return false;
			}
		}
		return true;
	}

	private static boolean operators(JSONObject spec) {
		Iterator<String> keys = spec.keys();
		return keys.hasNext() && keys.next().startsWith("$");
	}

	private static boolean meets(boolean present, Object value, JSONObject ops) throws JSONException {
		for (Iterator<String> keys = ops.keys(); keys.hasNext();) {
			String op = keys.next();
			Object operand = ops.get(op);
			boolean ok;
			switch (op) {
			case "$gt": ok = comparable(value, operand) && compare(value, operand) > 0; break;
			case "$gte": ok = comparable(value, operand) && compare(value, operand) >= 0; break;
			case "$lt": ok = comparable(value, operand) && compare(value, operand) < 0; break;
			case "$lte": ok = comparable(value, operand) && compare(value, operand) <= 0; break;
			case "$ne": ok = !equal(value, operand); break;
			case "$exists": ok = present == Boolean.TRUE.equals(operand); break;
			case "$regex":
				int flags = ops.optString("$options").contains("i") ? Pattern.CASE_INSENSITIVE : 0;
				ok = value instanceof String && Pattern.compile(String.valueOf(operand), flags).matcher((String) value).find();
				break;
			case "$options": ok = true; break;
			case "$in":
				ok = false;
				for (int i = 0; i < ((JSONArray) operand).length(); i++) {
					Object one = ((JSONArray) operand).get(i);
					ok |= equal(value, one) || value instanceof JSONArray && contains((JSONArray) value, one);
				}
				break;
			case "$all":
				ok = value instanceof JSONArray;
				for (int i = 0; ok && i < ((JSONArray) operand).length(); i++) {
					ok = contains((JSONArray) value, ((JSONArray) operand).get(i));
				}
				break;
			default: throw new IllegalArgumentException("unknown operator " + op);
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** Every word of the text occurs, ignoring case, in one of the record's string values (its path aside). */
	private static boolean hasText(JSONObject record, String text) {
		if (text == null) {
			return true;
		}
		for (String word : text.toLowerCase(Locale.ROOT).split("\\s+")) {
			boolean found = false;
			for (Iterator<String> keys = record.keys(); keys.hasNext() && !found;) {
				String key = keys.next();
				Object value = record.opt(key);
				found = !key.equals("path") && value instanceof String && ((String) value).toLowerCase(Locale.ROOT).contains(word);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static boolean contains(JSONArray array, Object value) {
		for (int i = 0; i < array.length(); i++) {
			if (equal(array.opt(i), value)) {
				return true;
			}
		}
		return false;
	}

	/** Numbers by value; a null spec matches an absent or null value. */
	private static boolean equal(Object a, Object b) {
		if (a == null || a == JSONObject.NULL || b == null || b == JSONObject.NULL) {
			return (a == null || a == JSONObject.NULL) && (b == null || b == JSONObject.NULL);
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return a.equals(b);
	}

	private static boolean comparable(Object a, Object b) {
		return a instanceof Number && b instanceof Number || a instanceof String && b instanceof String;
	}

	/** Absent values first, then numbers, then everything else by its text. */
	static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Number || b instanceof Number) {
			return a instanceof Number ? -1 : 1;
		}
		return a.toString().compareTo(b.toString());
	}
}
