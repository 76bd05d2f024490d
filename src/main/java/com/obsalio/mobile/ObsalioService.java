/*
 * Builds content and user search queries in a mutable service object and posts them as form
 * parameters to the server's REST search endpoints, then parses the returned JSON into
 * ObsalioContent or ObsalioUser lists. The where* methods accumulate criteria in two shared
 * collections: complete fragments go into queries, and per-field comparison operators go into
 * conditionalMap. At request time, getCustomCondition or getUserCustomCondition joins them into
 * one braced condition string. Each request copies the current settings into a fresh RequestItem,
 * turns it into a parameter map through searchContents, searchUsers or locationSearch plus
 * insertRequestItems, and posts it. search and get choose between the network and ObsalioCache by
 * cacheType, and every *InBackground method wraps its synchronous counterpart in a
 * BackgroundService that reports through a callback.
 */
package com.obsalio.mobile;

import com.obsalio.mobile.ObsalioCache.CacheType;
import com.obsalio.mobile.ObsalioException.ErrorCode;
import com.obsalio.mobile.model.RequestItem;
import com.obsalio.mobile.util.StringUtils;
import com.obsalio.mobile.util.URLConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that provides various methods for querying contents from Obsalio.
 * 
 */
public class ObsalioService {

	/**
	 * Enum to specify whether the search query results should be sorted in
	 * ascending order or descending order.
	 * 
	 */
	public static enum SortOrder {
		/**
		 * The constant names are sent as they stand, because insertRequestItems writes the sort
		 * order with toString(). Renaming a constant therefore changes the request parameter
		 * value.
		 */
		ascending, descending
	}

	/**
	 * Class that represents parameters for ordering search query results.
	 * 
	 */
	public static class SortBy {
		/**
		 * Sorts results with respect to their creation dates.
		 */
		public final static String CREATE_DATE = "creationdate";
		/**
		 * Sorts results with respect to their update dates.
		 */
		public final static String UPDATE_DATE = "updatedate";
		/**
		 * Sorts results with respect to their distances from a geographic
		 * point. It can be used when searching with
		 * {@link ObsalioService#setSortBy(String)} method with the latitude and
		 * longitude of a geographic point.
		 */
		public final static String NEARBY = "nearyby_obsalio_forlocation";
	}

	/**
	 * Content type key given to the public constructor. getCustomCondition and the get lookups
	 * always add it as the api-content-type clause, so every content query is restricted to it. It
	 * stays null for a service made by getObsalioUserService.
	 */
	private String objectName = null;
	/**
	 * Copied into each RequestItem only when non-null, and dropped again from the parameter map
	 * when blank, so an empty string and null both mean no text search.
	 */
	private String searchText;
	/**
	 * Only get() and its helpers read this; search, count and the location searches always target
	 * the fixed contents path instead.
	 */
	private String path;
	/**
	 * Holds complete "key : value" fragments from the equality, not-equal, exists, regex and
	 * contained-in methods. Nothing in the class removes them, so reusing one service for a second
	 * query repeats all earlier criteria.
	 */
	private List<String> queries = new ArrayList<String>();
	/**
	 * sortBy and sortOrder are sent only as a pair; insertRequestItems drops both when sortBy is
	 * blank or sortOrder is null.
	 */
	private String sortBy;
	private SortOrder sortOrder;
	/**
	 * Maps each field to its comma-joined operator list from the range methods. For example,
	 * whereGreaterThan("age", 5) then whereLessThan("age", 9) leaves " $lt : 9, $gt : 5" under
	 * "age". Keying by field is what merges several bounds on one field into a single object.
	 */
	private Map<String, String> conditionalMap = new HashMap<String, String>();
	/**
	 * Page size. The public constructor sets it to 10, and setMax keeps it positive; the private
	 * constructor leaves it 0, which insertRequestItems does not send at all.
	 */
	private int max;
	/**
	 * Zero-based page index. Page 0 is never sent, because insertRequestItems omits zero values.
	 */
	private int page;
	private CacheType cacheType;
	/**
	 * Maximum cache entry age in milliseconds, handed unchanged to ObsalioCache.getFromCache by
	 * both cache readers.
	 */
	private long maxCacheAge;

	/**
	 * Leaves every field at its Java default: objectName null, max and page 0, cacheType and
	 * sortOrder null, maxCacheAge 0. Only getObsalioUserService calls it.
	 */
	private ObsalioService() {

	};

	/**
	 * Creates a ObsalioService object that can search content of the given
	 * content type.
	 * 
	 * @param objectName
	 * @throws IllegalArgumentException
	 *             if objectName is empty
	 */
	public ObsalioService(String objectName) {
		// Only the empty string is rejected; a key made of spaces passes this check.
		if (objectName.length() == 0)
			throw new IllegalArgumentException("Content type cannot be empty.");

		this.objectName = objectName;
		// Defaults are ten results from the first page, always fetched from the network, with
		// cache entries of any age accepted because Long.MAX_VALUE is the limit.
		max = 10;
		page = 0;
		cacheType = CacheType.FROM_NETWORK;
		maxCacheAge = Long.MAX_VALUE;
	}

	/**
	 * @return The cache type
	 */
	public CacheType getCacheType() {
		return cacheType;
	}

	/**
	 * Sets the cache type for the query.
	 * 
	 * @param cacheType
	 *            The cache type
	 * @see CacheType
	 */
	public void setCacheType(CacheType cacheType) {
		// Read only by search and get, and by searchFromNetwork and getFromNetwork when they
		// decide whether to write the cache; count, the location searches and searchUser ignore
		// it.
		this.cacheType = cacheType;
	}

	public void deleteCacheResults() {
		// clearCache takes no key, so nothing here narrows the clearing to entries written by this
		// service's queries.
		ObsalioCache.clearCache();
	}

	public long getMaxCacheAge() {
		return maxCacheAge;
	}

	/**
	 * Sets the maximum age of the cache to be utilized. If the cache is older
	 * than the maxCacheAge, then the cache is ignored, and results are fetched
	 * from network. The max age is specified in milliseconds. By default, max
	 * cache age is set to {@link java.lang.Long#MAX_VALUE} which means, current
	 * cache will be used no matter how old it is.
	 * 
	 * @param maxCacheAge
	 *            The max cache age(in milliseconds) to use
	 */
	public void setMaxCacheAge(long maxCacheAge) {
		// No validation is done here; zero or negative values go straight to
		// ObsalioCache.getFromCache.
		this.maxCacheAge = maxCacheAge;
	}

	/**
	 * <p>
	 * Sets the maximum number of results in a search. Limits the returning
	 * entry at most the given maximum number of objects. Default value is 10.
	 * </p>
	 * 
	 * @param max
	 *            maximum numbers of the result.
	 */
	public void setMax(int max) {
		// Zero and negative values fall back to the default instead of throwing; for example,
		// setMax(-5) leaves max at 10.
		if (max <= 0) {
			this.max = 10;

			return;
		}

		this.max = max;
	}

	/**
	 * <p>
	 * Sets the pagination. Splits the returning entries according to the
	 * maximum number of objects.You can split the entities by setting page
	 * number and max number. Default value is 0.
	 * </p>
	 * 
	 * 
	 * <p>
	 * For example, If there are 100 objects in the place, you can fetch objects
	 * 10 by 10 by setting max = 10, and page starting from 0 to 9 in the
	 * search.
	 * </p>
	 * 
	 * @param page
	 *            page number of the result
	 */
	public void setPage(int page) {
		// Negative pages are clamped to 0, the first page. There is no upper bound, so a page past
		// the end simply returns an empty entry array.
		if (page < 0) {
			this.page = 0;

			return;
		}

		this.page = page;
	}

	/**
	 * @return The path of the content object.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets path of the content object to be queried.
	 * 
	 * @param path
	 *            Path of the content object.
	 */
	public void setPath(String path) {
		// Nothing is checked here; getFromNetwork and getFromCache reject a null or empty path
		// only when get runs.
		this.path = path;
	}

	/**
	 * Sets whether the search/query results will be sorted w.r.t the update
	 * date or the distance from geographic location.
	 * 
	 * @param sortBy
	 *            The parameter that the results are sorted by. It can be the
	 *            predefined static parameters of this class{@link SortBy} or any
	 *            parameter of the searched content as a {@link String} object.
	 * 
	 */
	public void setSortBy(String sortBy) {
		// Stored verbatim, so SortBy constants and plain field names are treated alike. The value
		// has no effect unless setSortOrder is also called.
		this.sortBy = sortBy;
	}

	/**
	 * Sets whether the search/query results are sorted in ascending or
	 * descending order. The parameter can be either "ascending" or
	 * "descending".
	 * 
	 * @param sortOrder
	 *            The parameter that the results are sorted in.
	 */
	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Returns the number of content matching the query.
	 * 
	 * @return the number of associated objects which is all content in account
	 *         by default.
	 * 
	 * @throws ObsalioException
	 *             If there is a technical problem while querying.
	 */
	public long count() throws ObsalioException {

		// The permission check happens before any request is built or sent, so a restricted
		// account fails without a network call.
		if (!AppConfig.hasServicePermission("QUERY_SEARCH")) {
			throw new ObsalioException(
					ErrorCode.EC_ACCOUNT_TYPE_LIMIT,
					"Your account is not allowed to do this action: Query Search");
		}

		// The request reuses the full search setup, including max and page, although only
		// totalResults is read from the reply.
		RequestItem item = new RequestItem();

		if (searchText != null)
			item.setSearchText(searchText);

		// Path and content type are fixed; the service's own objectName reaches the server only
		// through the api-content-type clause that getCustomCondition appends.
		item.setPath("/mobimeracontents");
		item.setContentType("obsalio-mobimera:mobimera");

		item.setMax(max);

		item.setPage(page);

		item.setCustomCondition(getCustomCondition());

		// Sorting is never set on this item, so searchContents and insertRequestItems send no
		// sortBy or sortOrder for a count.
		Map<String, String> countParams = searchContents(item);

		long count = 0;

		try {

			String url = URLConstants.DEFAULT_OBSALIO_URL
					+ "/social/rest/content/search";

			String respContent = ObsalioConnectionUtils.makePostRequest(url,
					countParams);

			// A blank response leaves the count at 0 instead of failing, unlike search and the
			// location searches, which throw EC_INVALID_RESPONSE.
			if (StringUtils.isNotBlank(respContent)) {
				JSONObject respJSON = new JSONObject(respContent);
				// getLong throws JSONException when totalResults is missing or not numeric, and
				// the catch below turns that into a ObsalioException.
				count = respJSON.getLong("totalResults");
			}

		} catch (JSONException e) {
			throw new ObsalioException(
					ErrorCode.EC_FACEBOOK_INVALID_JSON,
					"Returning JSON is invalid.");
		}

		// Obsalio.finish() runs only after success; any exception above skips it.
		Obsalio.finish();
		return count;
	}

	/**
	 * Method that gets the number of the results of the query in background and
	 * executes the given callback when the operation is completed.
	 * 
	 * @param callback
	 *            callback that is executed when
	 *            {@link ObsalioService#count()} method completes. If the method
	 *            completes successfully, onSuccess callback method provides the
	 *            result, otherwise onFail method provides the occurred
	 *            {@link ObsalioException}.
	 * @see ObsalioService#count()
	 */
	public void countInBackground(final ObsalioCallback<Long> callback) {
		// The anonymous subclass calls count() when BackgroundService runs it. The query fields
		// are read at that moment, so criteria changed after this call but before the run are
		// included.
		BackgroundService<Long> searchService = new BackgroundService<Long>(
				callback) {

			@Override
			public Long run() throws ObsalioException {
				return count();
			}

		};
		BackgroundService.execute(searchService);

	}

	/**
	 * <p>
	 * Defines that content will be searched according to the given search text.
	 * </p>
	 * 
	 * @param searchText
	 *            text that will be searched
	 * 
	 * @return ObsalioService The same ObsalioService object with the given
	 *         search text, replacing any previously set one.
	 * 
	 */
	public ObsalioService addSearchText(String searchText) {

		// Replaces any earlier text rather than appending to it. Passing null removes the text
		// search, because the request methods copy only non-null text.
		this.searchText = searchText;

		return this;
	}

	/**
	 * This method is used to specify query parameters for filtering or adding
	 * criteria to query. It requires two parameters which are key and value for
	 * specific field in the object. It can be used with values of any of
	 * accepted data types. String and Character type values are matched case
	 * sensitively.
	 * 
	 * 
	 * @param key
	 *            The unique identifier string of a field
	 * @param value
	 *            An Object that can be value of {@link String},
	 *            {@link Character}, {@link Integer}, {@link Double},
	 *            {@link Long}, {@link Boolean},{@link ObsalioUser}
	 * 
	 * @return ObsalioService object
	 * @see ObsalioService#whereEqual(String, Object, boolean)
	 */
	public ObsalioService whereEqual(String key, Object value) {

		// Delegates with case-sensitive matching; the three-argument overload returns this same
		// object.
		whereEqual(key, value, false);

		return this;
	}

	/**
	 * 
	 * This method is used to specify query parameters for filtering or adding
	 * criteria to query. It requires two parameters which are key and value for
	 * specific field in the object. It can be used with values of any of
	 * accepted data types. The String and Character type values can be given to
	 * this method as case insensitive.
	 * 
	 * 
	 * @param key
	 *            The unique identifier string of a field
	 * @param value
	 *            An Object that can be value of {@link String},
	 *            {@link Character}, {@link Integer}, {@link Double},
	 *            {@link Long}, {@link Boolean},{@link ObsalioUser}
	 * @param isCaseInsensitive
	 *            Whether it will be case-insensitive or not
	 * @return ObsalioService object
	 */
	public ObsalioService whereEqual(String key, Object value,
			boolean isCaseInsensitive) {

		// Computed before branching but used only in the plain-value branch.
		boolean isString = isValueStringOrChar(value);

		StringBuilder strBuild = new StringBuilder();

		// A ObsalioUser value adds no fragment to queries; its only effect is passing the static
		// ObsalioUser.securityToken to Obsalio, and key is not used.
		if (value instanceof ObsalioUser) {
			Obsalio.setLoggedUserSecurityToken(ObsalioUser.securityToken);

		} else if (value instanceof ObsalioGeoLocation) {
			// A geo location is split into two string equality criteria on derived field names.
			// For example, key "loc" at 41.0, 29.0 adds "loc_obsalio_mobile_latitude" : "41.0" and
			// "loc_obsalio_mobile_longitude" : "29.0". Because String.valueOf runs first, the
			// coordinates are compared as quoted strings, and the recursive calls use the
			// case-sensitive overload.
			double latitude = ((ObsalioGeoLocation) value).getLatitude();
			double longitude = ((ObsalioGeoLocation) value).getLongitude();

			whereEqual(key + "_obsalio_mobile_latitude", String.valueOf(latitude));
			whereEqual(key + "_obsalio_mobile_longitude", String.valueOf(longitude));

		} else {

			// JSONObject.quote wraps the key in double quotes and escapes quotes and backslashes
			// inside it, so any key text yields a well-formed quoted name.
			strBuild.append(JSONObject.quote(key)).append(" : ");

			if (isString) {
				if (isCaseInsensitive) {
					// Case-insensitive equality becomes an anchored regular expression with the i
					// option. For example, value "Ali" under "name" produces "name" : {$regex :
					// "^Ali$",  $options : "i" }.
					strBuild.append("{$regex : ").append(JSONObject.quote("^" + value + "$")).append(",  $options : \"i\" }");
				} else {
					strBuild.append(JSONObject.quote(String.valueOf(value)));
				}
			} else {
				// Non-string values are appended through toString(), so numbers and booleans
				// appear as bare literals such as 5 or true, and a null value becomes the bare
				// word null.
				strBuild.append(value);
			}
			// Each call adds a new fragment, even for a key already present, so two equality
			// criteria on one key both end up in the condition.
			queries.add(strBuild.toString());
		}
		return this;
	}

	/**
	 * Sets the comparison criteria greater than the given value for any numeric
	 * field included in ObsalioService object e.g value such as
	 * {@link Integer}, {@link Long}, {@link Double}.
	 * 
	 * @param key
	 *            The unique identifier string of a field
	 * @param value
	 *            An Object that can be value of {@link String},
	 *            {@link Character}, {@link Integer}, {@link Double},
	 *            {@link Long}, {@link Boolean},{@link ObsalioUser}
	 * 
	 * @return ObsalioService The same ObsalioService object with the comparison
	 *         criteria.
	 */
	public ObsalioService whereGreaterThan(String key, Object value) {

		boolean isString = isValueStringOrChar(value);

		StringBuilder strBuild = new StringBuilder();

		// Only the operator body is built here; createConditionalQueries later adds the quoted key
		// and the surrounding braces.
		strBuild.append(" $gt : ");

		if (isString) {
			strBuild.append(JSONObject.quote(String.valueOf(value)));
		} else {
			strBuild.append(value);
		}

		// Prepends this operator to any earlier ones for the key, so the newest comes first. For
		// example, $gte 10 then $lte 100 on "price" gives " $lte : 100, $gte : 10", one object
		// instead of two colliding keys. Calling the same operator twice keeps both copies in the
		// string.
		if (conditionalMap.containsKey(key))
			strBuild.append(",").append(conditionalMap.get(key));

		conditionalMap.put(key, strBuild.toString());

		return this;
	}

	/**
	 * Sets the comparison criteria less than the given value for any numeric
	 * field included in ObsalioService object e.g value such as
	 * {@link Integer}, {@link Long}, {@link Double}.
	 * 
	 * @param key
	 *            The unique identifier string of a field
	 * @param value
	 *            An Object that can be value of {@link String},
	 *            {@link Character}, {@link Integer}, {@link Double},
	 *            {@link Long}, {@link Boolean},{@link ObsalioUser}
	 * 
	 * @return ObsalioService The same ObsalioService object with the comparison
	 *         criteria.
	 */
	public ObsalioService whereLessThan(String key, Object value) {

		boolean isString = isValueStringOrChar(value);

		StringBuilder strBuild = new StringBuilder();

		// Built and merged exactly like whereGreaterThan, with the $lt operator.
		strBuild.append(" $lt : ");

		if (isString) {
			strBuild.append(JSONObject.quote(String.valueOf(value)));
		} else {
			strBuild.append(value);
		}

		if (conditionalMap.containsKey(key))
			strBuild.append(",").append(conditionalMap.get(key));

		conditionalMap.put(key, strBuild.toString());

		return this;
	}

	/**
	 * Sets the comparison criteria not equal to the given value for any numeric
	 * field included in ObsalioService object e.g value such as
	 * {@link Integer}, {@link Long}, {@link Double}.
	 * 
	 * @param key
	 *            The unique identifier string of a field
	 * @param value
	 *            An Object that can be value of {@link String},
	 *            {@link Character}, {@link Integer}, {@link Double},
	 *            {@link Long}, {@link Boolean},{@link ObsalioUser}
	 * 
	 * @return ObsalioService The same ObsalioService object with the comparison
	 *         criteria.
	 */
	public ObsalioService whereNotEqual(String key, Object value) {

		boolean isString = isValueStringOrChar(value);

		StringBuilder strBuild = new StringBuilder();

		// Unlike the range methods, $ne is stored as a complete fragment in queries, so it is not
		// merged with range operators on the same key.
		strBuild.append(JSONObject.quote(key)).append(" : {$ne : ");

		if (isString) {
			strBuild.append(JSONObject.quote(String.valueOf(value)));
		} else {
			strBuild.append(value);
		}

		strBuild.append("}");

		queries.add(strBuild.toString());

		return this;
	}

	/**
	 * Sets the comparison criteria greater than or equal to the given value for
	 * any numeric field included in ObsalioService object e.g value such as
	 * {@link Integer}, {@link Long}, {@link Double}.
	 * 
	 * @param key
	 *            The unique identifier string of a field
	 * @param value
	 *            An Object that can be value of {@link String},
	 *            {@link Character}, {@link Integer}, {@link Double},
	 *            {@link Long}, {@link Boolean},{@link ObsalioUser}
	 * 
	 * @return ObsalioService The same ObsalioService object with the comparison
	 *         criteria.
	 */
	public ObsalioService whereGreaterThanOrEqual(String key, Object value) {

		boolean isString = isValueStringOrChar(value);

		StringBuilder strBuild = new StringBuilder();

		// Same merge scheme as whereGreaterThan, with the inclusive $gte operator.
		strBuild.append(" $gte : ");

		if (isString) {
			strBuild.append(JSONObject.quote(String.valueOf(value)));
		} else {
			strBuild.append(value);
		}

		if (conditionalMap.containsKey(key))
			strBuild.append(",").append(conditionalMap.get(key));

		conditionalMap.put(key, strBuild.toString());

		return this;
	}

	/**
	 * Sets the comparison criteria less than or equal to the given value for
	 * any numeric field included in ObsalioService object e.g value such as
	 * {@link Integer}, {@link Long}, {@link Double}.
	 * 
	 * @param key
	 *            The unique identifier string of a field
	 * @param value
	 *            An Object that can be value of {@link String},
	 *            {@link Character}, {@link Integer}, {@link Double},
	 *            {@link Long}, {@link Boolean},{@link ObsalioUser}
	 * 
	 * @return ObsalioService The same ObsalioService object with the comparison
	 *         criteria.
	 */
	public ObsalioService whereLessThanOrEqual(String key, Object value) {

		boolean isString = isValueStringOrChar(value);

		StringBuilder strBuild = new StringBuilder();

		// Same merge scheme as whereGreaterThan, with the inclusive $lte operator.
		strBuild.append(" $lte : ");

		if (isString) {
			strBuild.append(JSONObject.quote(String.valueOf(value)));
		} else {
			strBuild.append(value);
		}

		if (conditionalMap.containsKey(key))
			strBuild.append(",").append(conditionalMap.get(key));

		conditionalMap.put(key, strBuild.toString());

		return this;
	}

	/**
	 * Filters for objects where the specified field exists or does not exist.
	 * 
	 * @param key
	 *            The unique identifier string of a field
	 * @param value
	 *            true if the field should exist, false otherwise
	 * 
	 * @return ObsalioService the same ObsalioService object with the
	 *         whereExists criteria.
	 */
	public ObsalioService whereExists(String key, boolean value) {

		StringBuilder strBuild = new StringBuilder();

		// The boolean is appended as a bare literal; for example, whereExists("photo", false) adds
		// "photo" : {$exists : false}.
		strBuild.append(JSONObject.quote(key)).append(" : {$exists : ")
				.append(value).append("}");

		queries.add(strBuild.toString());

		return this;
	}

	/**
	 * Filters for objects where the specified string field satisfies a complex
	 * regular expression as string value.
	 * 
	 * @param key
	 *            The unique identifier string of a {@link String} field wanted
	 *            to be searched
	 * @param regex
	 *            The String to be matched.
	 * @return ObsalioService The same ObsalioService object with the whereMatches
	 *         criteria.
	 * @see ObsalioService#whereMatches(String, String, boolean)
	 */
	public ObsalioService whereMatches(String key, String regex) {

		// Delegates with case-sensitive matching.
		whereMatches(key, regex, false);

		return this;
	}

	/**
	 * Filters for objects where the specified string field satisfies a complex
	 * regular expression as string value.
	 * 
	 * @param key
	 *            The unique identifier string of a {@link String} field wanted
	 *            to be searched
	 * @param regex
	 *            The String to be matched.
	 * @param isCaseInsensitive
	 *            Whether it will be case-insensitive or not
	 * @return ObsalioService The same ObsalioService object with the whereMatches
	 *         criteria.
	 */
	public ObsalioService whereMatches(String key, String regex,
			boolean isCaseInsensitive) {

		StringBuilder strBuild = new StringBuilder();

		if (isCaseInsensitive) {
			// The regex argument is quoted like the patterns of whereStartsWith and whereEndsWith.
			strBuild.append(JSONObject.quote(key)).append(" : {$regex : ")
					.append(JSONObject.quote(regex)).append(",  $options : \"i\" }");
		} else {
			strBuild.append(JSONObject.quote(key)).append(" : {$regex : ")
					.append(JSONObject.quote(regex)).append("}");
		}

		queries.add(strBuild.toString());

		return this;
	}

	/**
	 * Filters for objects where the specified {@link String} field starts with
	 * the specified prefix. By default, starts with query is case-sensitive.
	 * 
	 * @param key
	 *            The unique identifier string of a {@link String} field wanted
	 *            to be searched
	 * @param prefix
	 *            utilized prefix as string
	 * 
	 * @return ObsalioService The same ObsalioService object with the
	 *         whereStartsWith criteria.
	 * @see ObsalioService#whereStartsWith(String, String, boolean)
	 */
	public ObsalioService whereStartsWith(String key, String prefix) {

		// Delegates with case-sensitive matching.
		whereStartsWith(key, prefix, false);

		return this;
	}

	/**
	 * Filters for objects where the specified {@link String} field starts with
	 * the specified prefix.
	 * 
	 * @param key
	 *            The unique identifier string of a {@link String} field wanted
	 *            to be searched
	 * @param prefix
	 *            utilized prefix as string
	 * @param isCaseInsensitive
	 *            Whether it will be case-insensitive or not
	 * 
	 * @return ObsalioService The same ObsalioService object with the
	 *         whereStartsWith criteria.
	 */
	public ObsalioService whereStartsWith(String key, String prefix,
			boolean isCaseInsensitive) {

		StringBuilder strBuild = new StringBuilder();

		if (isCaseInsensitive) {
			// The prefix becomes a start-anchored pattern; for example, "Net" gives "title" :
			// {$regex : "^Net",  $options : "i" } in this branch, and the same pattern without
			// options in the other.
			strBuild.append(JSONObject.quote(key))
					.append(" : {$regex : ").append(JSONObject.quote("^" + prefix))
					.append(",  $options : \"i\" }");
		} else {
			strBuild.append(JSONObject.quote(key))
					.append(" : {$regex : ").append(JSONObject.quote("^" + prefix)).append("}");
		}

		queries.add(strBuild.toString());

		return this;
	}

	/**
	 * Filters for objects where the specified {@link String} field ends with
	 * the specified suffix. By default, ends with query is case-sensitive.
	 * 
	 * @param key
	 *            The unique identifier string of a {@link String} field wanted
	 *            to be searched
	 * @param suffix
	 *            utilized suffix as string
	 * 
	 * @return ObsalioService The same ObsalioService object with the endsWith
	 *         criteria.
	 * @see ObsalioService#whereEndsWith(String, String, boolean)
	 */
	public ObsalioService whereEndsWith(String key, String suffix) {

		whereEndsWith(key, suffix, false);

		return this;
	}

	/**
	 * Filters for objects where the specified {@link String} field ends with
	 * the specified suffix.
	 * 
	 * @param key
	 *            The unique identifier string of a {@link String} field wanted
	 *            to be searched
	 * @param suffix
	 *            utilized suffix as string
	 * @param isCaseInsensitive
	 *            Whether it will be case-insensitive or not
	 * 
	 * @return ObsalioService The same ObsalioService object with the endsWith
	 *         criteria.
	 */
	public ObsalioService whereEndsWith(String key, String suffix,
			boolean isCaseInsensitive) {

		StringBuilder strBuild = new StringBuilder();

		if (isCaseInsensitive) {
			// Appending "$" anchors the match at the end; for example, suffix ".com" becomes the
			// quoted pattern ".com$".
			strBuild.append(JSONObject.quote(key))
					.append(" : {$regex : ").append(JSONObject.quote(suffix + "$"))
					.append(",  $options : \"i\" }");
		} else {
			strBuild.append(JSONObject.quote(key))
					.append(" : {$regex : ").append(JSONObject.quote(suffix + "$")).append("}");
		}

		queries.add(strBuild.toString());

		return this;
	}

	/**
	 * Returns all objects in the account where the specified field contains at
	 * least one of the elements in the given values collection, for example
	 * tags : [tag1, tag2, tag3] being a string array or list of {@link String}
	 * objects.
	 * 
	 * @param key
	 *            The unique identifier string of a field.
	 * 
	 * @param values
	 *            An {@link java.util.Collection} of elements such as
	 *            {@link String} array.
	 * 
	 * @return ObsalioService The same ObsalioService object with the whereContainedIn
	 *         criteria.
	 */
	public ObsalioService whereContainedIn(String key, Collection<?> values) {

		StringBuilder strBuild = new StringBuilder();

		JSONArray jsonArray = new JSONArray();

		// Each element goes through JSONArray.put, so strings are printed quoted and numbers stay
		// numeric. An empty collection yields an empty array, and a null collection throws
		// NullPointerException at iterator().
		Iterator<?> itr = values.iterator();
		while (itr.hasNext()) {
			Object value = itr.next();
			jsonArray.put(value);
		}

		// The array is appended through its toString(); for example, tags ["a","b"] gives "tags" :
		// {$in : ["a","b"]}.
		strBuild.append(JSONObject.quote(key)).append(" : {$in : ")
				.append(jsonArray).append("}");
		queries.add(strBuild.toString());

		return this;
	}

	/**
	 * Returns all objects in the account where the specified field contains all
	 * elements of the given values collection, for example tags : [tag1, tag2,
	 * tag3] being a string array or list of {@link String} objects.
	 * 
	 * @param key
	 *            The unique identifier string of a field.
	 * 
	 * @param values
	 *            An {@link java.util.Collection} of elements such as
	 *            {@link String} array.
	 * 
	 * @return ObsalioService The same ObsalioService object with the whereAllContainedIn
	 *         criteria.
	 */
	public ObsalioService whereAllContainedIn(String key,
			Collection<?> values) {

		StringBuilder strBuild = new StringBuilder();

		JSONArray jsonArray = new JSONArray();

		Iterator<?> itr = values.iterator();
		while (itr.hasNext()) {
			Object value = itr.next();
			jsonArray.put(value);
		}

		// Built the same way as whereContainedIn, differing only in the $all operator.
		strBuild.append(JSONObject.quote(key)).append(" : {$all : ")
				.append(jsonArray).append("}");
		queries.add(strBuild.toString());

		return this;
	}

	/**
	 * Only objects, owned by the entered user, will be returned.
	 * 
	 * @param user
	 *            should be a {@link ObsalioUser} object that includes
	 *            identification information about the owner user.
	 * @return ObsalioService The same ObsalioService object with the
	 *         whereOwnerEqual criteria.
	 * @throws ObsalioException
	 *             if the user is null
	 */
	public ObsalioService whereOwnerEqual(ObsalioUser user)
			throws ObsalioException {

		// The user argument is used only in these checks. No query fragment is added, and the
		// token passed on below is the static ObsalioUser.securityToken.
		if (user == null) {
			throw new ObsalioException(
					ErrorCode.EC_NULL_EXCEPTION,
					"User cannot be null.You should set current logged user.");
		} else if (!(user instanceof ObsalioUser)) {
			throw new ObsalioException(
					ErrorCode.EC_INVALID_DATA_TYPE,
					"You should set the object with the type of ObsalioUser.");
		} else {
			Obsalio.setLoggedUserSecurityToken(ObsalioUser.securityToken);
		}

		return this;
	}

	/**
	 * <p>
	 * Circle search is to get the entries near a geographic point of
	 * longitudes-latitudes. The search is started from the points spanning the
	 * given distance around the given coordinate of a geographic point.
	 * </p>
	 * 
	 * <p>
	 * To sort the results according to their distances from the given point,
	 * use {@link ObsalioService#setSortBy(String)} with
	 * {@link ObsalioService.SortBy#NEARBY}. Pagination is applied with
	 * {@link ObsalioService#setMax(int)} and
	 * {@link ObsalioService#setPage(int)}.
	 * </p>
	 * 
	 * @param geographicPoint
	 *            Point to begin searching GeoPoints
	 * @param distance
	 *            search distance, must be greater than 0
	 * @param locationSearchField
	 *            locationSearchField Object be specify and match up with the
	 *            given with the key "locationSearchField"
	 * @return a {@link List} of {@link ObsalioContent}s by the order they were
	 *         in a list.
	 * @throws ObsalioException 
	 *             If there is a technical problem while querying.
	 * 
	 * @see ObsalioService#circleSearchInBackground(ObsalioGeoLocation, double,
	 *      String, ObsalioCallback)
	 * @see ObsalioService#count()
	 */
	public List<ObsalioContent> circleSearch(ObsalioGeoLocation geographicPoint,
			double distance, String locationSearchField) throws ObsalioException {
		
		// Location search needs its own permission, separate from the QUERY_SEARCH right checked
		// by search and count.
		if (!AppConfig.hasServicePermission("LOCATION_SEARCH")) {
			throw new ObsalioException(
					ErrorCode.EC_ACCOUNT_TYPE_LIMIT,
					"Your account is not allowed to do this action: Location Based Search");
		}
		
		// Zero and negative distances are refused before anything is built; this also ensures the
		// distance reaches the parameter map, since locationSearch omits a distance of 0.
		if (distance <= 0) {
			throw new ObsalioException(ErrorCode.EC_VALUE_ZERO, 
					"Distance should be greater than 0");
		}
		
		RequestItem item = new RequestItem();
		
		// Starts empty and is replaced by the response's entry array, so the conversion at the end
		// never receives null.
		JSONArray jsonArray = new JSONArray();
		
		if (searchText != null)
			item.setSearchText(searchText);
		
		item.setPath("/mobimeracontents");
		item.setContentType("obsalio-mobimera:mobimera");
		
		item.setMax(max);
		
		item.setPage(page);
		
		// SortBy.NEARBY is passed through like any other sort field; it applies only when a sort
		// order is also set.
		item.setSortBy(sortBy);
		item.setSortOrder(sortOrder);
		
		// The where* criteria and the content-type clause travel in the same custom condition used
		// by search.
		item.setCustomCondition(getCustomCondition());
		
		// A circle search sends a single centre point plus the distance, whereas boxSearch sends
		// two comma-joined values per axis and no distance.
		item.setSearchType("circle");
		item.setDistance(distance);
		// String.valueOf on a double gives its Java text form, for example 41.0 or 1.0E-4.
		item.setLatitudes(String.valueOf(geographicPoint.getLatitude()));
		item.setLongitudes(String.valueOf(geographicPoint.getLongitude()));
		// locationSearch appends a fixed suffix to this field name before sending it as fieldName.
		item.setLocationSearchField(locationSearchField);
		
		Map<String, String> searchParams = locationSearch(item);
		
		try {
			
			String url = URLConstants.DEFAULT_OBSALIO_URL
					+ "/social/rest/content/locationSearch";
			
			String respContent = ObsalioConnectionUtils.makePostRequest(url,
					searchParams);
			
			// getJSONArray throws JSONException when entry is missing, which becomes
			// EC_INVALID_JSON. The EC_INVALID_RESPONSE thrown for a blank body passes through,
			// because only JSONException is caught.
			if (StringUtils.isNotBlank(respContent)) {
				JSONObject jo = new JSONObject(respContent);
				jsonArray = jo.getJSONArray("entry");
			}
			else { throw new ObsalioException(
					ErrorCode.EC_INVALID_RESPONSE,
					"Error occurred while extracting data from response in circle search method"); }			
		} catch (JSONException e) {
			throw new ObsalioException(
					ErrorCode.EC_INVALID_JSON,
					"Json in the response of circle search method is invalid");			
		}
		
		// Called only after a successful parse; every exception path above skips it.
		Obsalio.finish();
		
		return convertJsonArrayToObsalioContent(jsonArray);
		
	}
	
	/**
	 * Method retrieves a list of content from Obsalio in background regarding
	 * to the given distance. It gets called with the given parameters to search
	 * the items within the range of the given distance.
	 * 
	 * @param geographicPoint Point to begin searching GeoPoints
	 * @param distance search distance, must be greater than 0
	 * @param locationSearchField locationSearchField Object be specify and 
	 * match up with the given with the key "locationSearchField"
	 * @param callback callback that receives the results or the error
	 */
	public void circleSearchInBackground(
			final ObsalioGeoLocation geographicPoint, final double distance,
			final String locationSearchField,
			final ObsalioCallback<List<ObsalioContent>> callback) {

		// The final parameters are captured by the anonymous subclass, but the rest of the query,
		// such as criteria, max and page, is read from this object only when run() executes.
		BackgroundService<List<ObsalioContent>> searchService = new BackgroundService<List<ObsalioContent>>(
				callback) {

			@Override
			public List<ObsalioContent> run() throws ObsalioException {
				return circleSearch(geographicPoint, distance,
						locationSearchField);
			}
		};

		BackgroundService.execute(searchService);

	}

	/**
	 * <p>
	 * Box search is performed within 2 geographic points by specifying 2 points
	 * as longitudes-latitudes.
	 * </p>
	 * 
	 * @param firstGeographicPoint
	 *            used to start searching geographic points
	 * @param secondGeographicPoint
	 *            is used to end searching geographic points
	 * @param locationSearchField
	 *            locationSearchField Object be specify and match up with the
	 *            given with the key "locationSearchField"
	 *
	 * @return a list of {@link ObsalioContent}s by the order they were in a
	 *         list
	 * @throws ObsalioException 
	 *             If there is a technical problem while querying.
	 * 
	 * @see ObsalioService#boxSearchInBackground(ObsalioGeoLocation,
	 *      ObsalioGeoLocation, String, ObsalioCallback)
	 * @see ObsalioService#count()
	 */
	public List<ObsalioContent> boxSearch(
			ObsalioGeoLocation firstGeographicPoint,
			ObsalioGeoLocation secondGeographicPoint, String locationSearchField)
			throws ObsalioException {
		// Uses the same LOCATION_SEARCH permission as circleSearch.
		if (!AppConfig.hasServicePermission("LOCATION_SEARCH")) {
			throw new ObsalioException(
					ErrorCode.EC_ACCOUNT_TYPE_LIMIT,
					"Your account is not allowed to do this action: Location Based Search");
		}

		RequestItem item = new RequestItem();

		JSONArray jsonArray = new JSONArray();

		if (searchText != null)
			item.setSearchText(searchText);

		item.setPath("/mobimeracontents");
		item.setContentType("obsalio-mobimera:mobimera");

		item.setMax(max);

		item.setPage(page);

		item.setSortBy(sortBy);
		item.setSortOrder(sortOrder);

		item.setCustomCondition(getCustomCondition());

		item.setSearchType("box");

		// Each coordinate pair is sent as "min,max" whatever order the points were given in. For
		// example, latitudes 41.2 and 40.9 give "40.9,41.2", and equal values take the else branch
		// with the same result.
		String latitudes;
		if (firstGeographicPoint.getLatitude() < secondGeographicPoint
				.getLatitude()) {
			latitudes = String.valueOf(firstGeographicPoint.getLatitude())
					+ "," + String.valueOf(secondGeographicPoint.getLatitude());
		} else {
			latitudes = String.valueOf(secondGeographicPoint.getLatitude())
					+ "," + String.valueOf(firstGeographicPoint.getLatitude());
		}

		String longitudes;
		// Ordered the same way as the latitudes; for example, longitudes 29.1 and 28.9 give
		// "28.9,29.1".
		if (firstGeographicPoint.getLongitude() < secondGeographicPoint
				.getLongitude()) {
			longitudes = String.valueOf(firstGeographicPoint.getLongitude())
					+ ","
					+ String.valueOf(secondGeographicPoint.getLongitude());
		} else {
			longitudes = String.valueOf(secondGeographicPoint.getLongitude())
					+ ","
					+ String.valueOf(firstGeographicPoint.getLongitude());
		}

		item.setLatitudes(latitudes);
		item.setLongitudes(longitudes);
		item.setLocationSearchField(locationSearchField);

		// setDistance is never called on this item, unlike circleSearch.
		Map<String, String> searchParams = locationSearch(item);
		try {
			String url = URLConstants.DEFAULT_OBSALIO_URL
					+ "/social/rest/content/locationSearch";

			String respContent = ObsalioConnectionUtils.makePostRequest(url,
					searchParams);

			// A blank body throws EC_INVALID_RESPONSE and a missing entry array throws
			// EC_INVALID_JSON, as in circleSearch.
			if (StringUtils.isNotBlank(respContent)) {
				JSONObject jo = new JSONObject(respContent);
				jsonArray = jo.getJSONArray("entry");
			} else {
				throw new ObsalioException(
						ErrorCode.EC_INVALID_RESPONSE,
						"Error occurred while extracting data from response in box search method");
			}
		} catch (JSONException e) {
			throw new ObsalioException(ErrorCode.EC_INVALID_JSON,
					"Json in the response of box search method is invalid");
		}

		Obsalio.finish();

		return convertJsonArrayToObsalioContent(jsonArray);
	}

	/**
	 * <p>
	 * Method retrieves a list of content from Obsalio in background regarding
	 * to the parameters of specified locationSearchField name. It gets called
	 * to search the items within the range of the given locationSearchField
	 * parameters.
	 * </p>
	 * 
	 * @param firstGeographicPoint
	 *            used to start searching geographic points
	 * @param secondGeographicPoint
	 *            is used to end searching geographic points
	 * @param locationSearchField
	 *            name of the location field to search
	 * @param callback
	 *            callback that receives the results or the error
	 * 
	 */
	public void boxSearchInBackground(
			final ObsalioGeoLocation firstGeographicPoint,
			final ObsalioGeoLocation secondGeographicPoint,
			final String locationSearchField,
			final ObsalioCallback<List<ObsalioContent>> callback) {

		BackgroundService<List<ObsalioContent>> searchService = new BackgroundService<List<ObsalioContent>>(
				callback) {

			@Override
			public List<ObsalioContent> run() throws ObsalioException {
				return boxSearch(firstGeographicPoint,
						secondGeographicPoint, locationSearchField);
			}
		};

		BackgroundService.execute(searchService);

	}

	/**
	 * Searches contents with the given text, path and must/not-must conditions
	 * in parameters.
	 * 
	 * @return search result as list
	 * @throws ObsalioException
	 *             If there is a technical problem while querying.
	 * @see ObsalioService#setCacheType(CacheType)
	 * @see ObsalioService#setMax(int)
	 * @see ObsalioService#setPage(int)
	 */
	public List<ObsalioContent> search() throws ObsalioException {
		
		if (!AppConfig.hasServicePermission("QUERY_SEARCH")) {
			throw new ObsalioException(
					ErrorCode.EC_ACCOUNT_TYPE_LIMIT,
					"Your account is not allowed to do this action: Query Search");
		}

		List<ObsalioContent> result = null;

		// DEFAULT and FROM_NETWORK behave identically here; both also stop searchFromNetwork from
		// writing results into the cache.
		if (cacheType == CacheType.DEFAULT
				|| cacheType == CacheType.FROM_NETWORK) {
			result = searchFromNetwork();
		} else if (cacheType == CacheType.FROM_CACHE) {
			// A cache miss gives an empty list rather than an error, because
			// convertCacheResultToList returns an empty list for a blank string.
			result = searchFromCache();
		} else if (cacheType == CacheType.FIRST_CACHE_THEN_NETWORK) {
			// Cache first: an empty or null cached list, or any exception from the cache read,
			// falls back to the network. For example, an IO failure while reading the cache still
			// returns fresh network results.
			try {
				result = searchFromCache();
				if (result == null || result.size() == 0)
					result = searchFromNetwork();
			} catch (Exception e) {
				result = searchFromNetwork();
			}
		} else if (cacheType == CacheType.FIRST_NETWORK_THEN_CACHE) {
			// Network first: any exception, including a permission, response or JSON error, falls
			// back to the cache, which may return an empty list. An exception from the cache
			// itself then propagates to the caller.
			try {
				result = searchFromNetwork();
			} catch (Exception e) {
				result = searchFromCache();
			}
		}

		return result;
	}

	/**
	 * Searches content with the given text, path and must/not-must conditions
	 * in parameters regardless of cache type.
	 * 
	 * @return search result as list
	 * @throws ObsalioException
	 *             If there is a technical problem while querying.
	 */
	private List<ObsalioContent> searchFromNetwork() throws ObsalioException{

		// The same check search() already made; it repeats on every network attempt, including
		// fallback calls.
		if (!AppConfig.hasServicePermission("QUERY_SEARCH")) {
			throw new ObsalioException(
					ErrorCode.EC_ACCOUNT_TYPE_LIMIT,
					"Your account is not allowed to do this action: Query Search");
		}
		
		RequestItem item = new RequestItem();

		JSONObject jo = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		if (searchText != null)
			item.setSearchText(searchText);

		item.setPath("/mobimeracontents");
		item.setContentType("obsalio-mobimera:mobimera");

		item.setMax(max);

		item.setPage(page);

		item.setSortBy(sortBy);
		item.setSortOrder(sortOrder);

		item.setCustomCondition(getCustomCondition());

		Map<String, String> searchParams = searchContents(item);
		try {

			String url = URLConstants.DEFAULT_OBSALIO_URL
					+ "/social/rest/content/search";

			String respContent = ObsalioConnectionUtils.makePostRequest(url,
					searchParams);

			if (StringUtils.isNotBlank(respContent)) {
				jo = new JSONObject(respContent);
				jsonArray = jo.getJSONArray("entry");
				// Results are cached only in the caching modes, under a key that
				// ObsalioCache.generateCacheKey computes from this RequestItem. searchFromCache
				// rebuilds the item field by field, so both methods must fill it identically for a
				// later hit.
				if (!cacheType.equals(CacheType.DEFAULT)
						&& !cacheType.equals(CacheType.FROM_NETWORK)) {
					String reqKey = ObsalioCache.generateCacheKey(item);
					ObsalioCache.addToCache(reqKey, jsonArray.toString());
				}
			} else{ 
				// Thrown inside the try but not caught by it, since only IOException and
				// JSONException are handled.
				throw new ObsalioException(
						ErrorCode.EC_INVALID_RESPONSE,
						"Error occurred while extracting data from response in search method");
			}

		} catch (IOException e) {
			// count() calls makePostRequest without catching IOException, so the IOException here
			// comes from the ObsalioCache calls, for example a failed cache write.
			throw new ObsalioException(
					ErrorCode.EC_IO_EXCEPTION,
					"IO Exception occurred in search method, content can not be added to cache!");
		} catch (JSONException e) {
			throw new ObsalioException(
					ErrorCode.EC_INVALID_JSON,
					"Json in the response of search method is invalid");			
		}

		// Reached only when the request, parsing and any cache write all succeeded.
		Obsalio.finish();

		return convertJsonArrayToObsalioContent(jsonArray);

	}

	/**
	 * Searches contents with the given text, path and must/not-must conditions
	 * in parameters while retrieving result from cache.
	 * 
	 * @return search result as list, empty if nothing is cached
	 * @throws ObsalioException 
	 *             If the cache cannot be read or its content is invalid.
	 */
	private List<ObsalioContent> searchFromCache() throws ObsalioException{
		if (!AppConfig.hasServicePermission("QUERY_SEARCH"))
			throw new ObsalioException(
					ErrorCode.EC_ACCOUNT_TYPE_LIMIT,
					"Your account is not allowed to do this action: Query Search");

		// Filled exactly as in searchFromNetwork so that generateCacheKey yields the key that
		// method stored the array under. Adding a field to one method without the other makes
		// cached results unreachable.
		RequestItem item = new RequestItem();

		if (searchText != null)
			item.setSearchText(searchText);

		item.setPath("/mobimeracontents");
		item.setContentType("obsalio-mobimera:mobimera");

		item.setMax(max);

		item.setPage(page);

		item.setSortBy(sortBy);
		item.setSortOrder(sortOrder);

		item.setCustomCondition(getCustomCondition());

		String jsonString = null;
		try {
			// Entries older than maxCacheAge are handled by ObsalioCache; this method only passes
			// the limit through.
			jsonString = ObsalioCache.getFromCache(
					ObsalioCache.generateCacheKey(item), maxCacheAge);
		} catch (IOException e) {
			throw new ObsalioException(
					ErrorCode.EC_IO_EXCEPTION,
					"IO Exception occurred while retrieving data from cache in search method");
		}

		// When the cached string is rejected by isNotBlank, the result is an empty list, not null.
		return convertCacheResultToList(jsonString);
	}

	/**
	 * Converter method for cache result.
	 * 
	 * @param jsonString
	 *            cached JSON array as string
	 * @return list of contents, empty if the string is blank
	 * @throws ObsalioException 
	 *             If the cached JSON is invalid.
	 */
	private List<ObsalioContent> convertCacheResultToList(String jsonString) throws ObsalioException {
		List<ObsalioContent> contentList = new ArrayList<ObsalioContent>();

		JSONArray jsonArray = null;
		if (StringUtils.isNotBlank(jsonString)) {
			try {
				// The cache holds the bare entry array stored by the network methods, so it is
				// parsed as a JSONArray, not as a full response object.
				jsonArray = new JSONArray(jsonString);
				for (int i = 0; i < jsonArray.length(); i++) {
					// Unlike convertJsonArrayToObsalioContent, each item here is constructed with
					// objectName.
					ObsalioContent content = new ObsalioContent(objectName);
					JSONObject obj = jsonArray.getJSONObject(i);
					content.setContent(obj);
					contentList.add(content);
				}
			} catch (JSONException e) {
				// One malformed element aborts the whole list; no partial result is returned.
				throw new ObsalioException(
						ErrorCode.EC_INVALID_JSON,
						"Json retrieved from cache is invalid");
			}
		}
		return contentList;
	}

	/**
	 * Method retrieves a list of content from Obsalio in background regarding
	 * to the parameters of specified Path. It gets called with a String object
	 * name in parameters to search the items within the range of the given Path
	 * parameters.
	 * 
	 * @see ObsalioService#search()
	 * @see ObsalioService#setMax(int)
	 * @see ObsalioService#setPage(int)
	 */
	public void searchInBackground(final ObsalioCallback<List<ObsalioContent>> callback) {

		// Delegates to search(), so cacheType and all accumulated criteria apply, read at the time
		// the background run starts.
		BackgroundService<List<ObsalioContent>> searchService = new BackgroundService<List<ObsalioContent>>(
				callback) {

			@Override
			public List<ObsalioContent> run() throws ObsalioException {
				return search();
			}

		};
		BackgroundService.execute(searchService);
	}

	/**
	 * Returns content with the given path.
	 * 
	 * @return ObsalioContent
	 * @throws ObsalioException
	 *             If there is a technical problem while querying.
	 * @see ObsalioService#setPath(String)
	 * @see ObsalioService#setCacheType(CacheType)
	 */
	public ObsalioContent get() throws ObsalioException {
		
		if (!AppConfig.hasServicePermission("QUERY_SEARCH"))
			throw new ObsalioException(
					ErrorCode.EC_ACCOUNT_TYPE_LIMIT,
					"Your account is not allowed to do this action: Query Search");


		ObsalioContent result = null;

		// The same cache modes as search(), with single-object results.
		if (cacheType == CacheType.DEFAULT
				|| cacheType == CacheType.FROM_NETWORK) {
			result = getFromNetwork();
		} else if (cacheType == CacheType.FROM_CACHE) {
			result = getFromCache();
		} else if (cacheType == CacheType.FIRST_CACHE_THEN_NETWORK) {
			// Cache first: getFromCache returns null on a miss, which triggers the network, and
			// any cache exception does the same.
			try {
				result = getFromCache();
				if (result == null)
					result = getFromNetwork();
			} catch (Exception e) {
				result = getFromNetwork();
			}
		} else if (cacheType == CacheType.FIRST_NETWORK_THEN_CACHE) {
			try {
				// Network first: any failure, including the EC_INVALID_PATH thrown when nothing
				// matches, falls back to the cache, which returns null on a miss.
				result = getFromNetwork();
			} catch (Exception e) {
				result = getFromCache();
			}
		}

		return result;
	}
	
	/**
	 * Return the model instance from the content received from the server
	 * @param content Content object received from the server
	 * @param classOfT User class that will be populated and returned
	 * 
	 * @return Model object that populated from the response or null if the content is null
	 * @throws ObsalioException
	 *             If the content cannot be converted to the model class.
	 */
	private <T> T getModelInstanceFromContent(ObsalioContent content, Class<T> classOfT) throws ObsalioException {
		if (content != null) {
			try {
				JSONObject object = content.getContent();
				
				// Only the nested data object is mapped. Path and both dates are copied into it
				// from the ObsalioContent so model classes can declare fields with those names.
				// Content without data yields null rather than an error.
				if (object != null && object.has("data")) {
					object = object.getJSONObject("data");
					object.put("path", content.getPath());
					object.put("createDate", content.getCreateDate());
					object.put("updateDate", content.getUpdateDate());
					
					// The date pattern must match how createDate and updateDate appear in
					// object.toString(); otherwise Gson fails on Date fields and the generic catch
					// below reports it.
					Gson gson = new GsonBuilder().setDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy").create();
					return gson.fromJson(object.toString(), classOfT);					
				}
			} catch (JSONException e) {
				// Thrown when the data member is not an object or a put fails.
				throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON,
						 "Invalid JSON");	
			} catch (Exception e) {
				// Any other failure, typically a Gson mapping error, is reported as
				// EC_INVALID_DATA_TYPE with the full stack trace as its message. This keeps the
				// cause visible even though the original exception is not attached.
				Writer writer = new StringWriter();
				PrintWriter pWriter = new PrintWriter(writer);
				e.printStackTrace(pWriter);
				String stackTrace = writer.toString();
				throw new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_DATA_TYPE,
						 stackTrace);
			}
		} 
		
		// Reached for null content or content without a data object.
		return null;
	}
	
	/**
	 * Returns the instance of the model class that the {@link #get()} method would have returned.
	 * 
	 * @param classOfT
	 *            User class that will be populated and returned
	 * @return Content object that populated from the response
	 * 
	 * @throws ObsalioException 
	 *             If there is a technical problem while querying or converting.
	 */
	public <T> T get(Class<T> classOfT) throws ObsalioException {
		// Follows the same cache rules as get(); a null content, possible in the cache-only mode,
		// maps to null.
		ObsalioContent content = get();
		
		return getModelInstanceFromContent(content, classOfT);
	}
	
	/**
	 * Retrieves in background the instance of the model class that the
	 * {@link #getInBackground(ObsalioCallback)} method would have returned.
	 * 
	 * @param classOfT
	 *            User class that will be populated and returned
	 * @param callback
	 *            callback that receives the populated object or the error
	 */
	public <T> void getInBackground(final Class<T> classOfT, final ObsalioCallback<T> callback) {
		
		// Chains onto the content-level getInBackground, so fetching runs in the background
		// service and mapping runs in its onSuccess. A mapping failure is replaced by a generic
		// EC_INVALID_JSON error, so its stack-trace message is not passed on.
		getInBackground(new ObsalioCallback<ObsalioContent>() {
			
			@Override
			public void onSuccess(ObsalioContent content) {
				try {
					T model = getModelInstanceFromContent(content, classOfT);
					callback.onSuccess(model);
				} catch (ObsalioException e) {
					callback.onFail(new ObsalioException(ObsalioException.ErrorCode.EC_INVALID_JSON,
							 "Invalid JSON"));
				}
				
			}
			
			@Override
			public void onFail(ObsalioException exception) {
				// Fetch errors reach the caller unchanged.
				callback.onFail(exception);
			}
		});
	}
	
	/**
	 * Returns the instance list of the model class that the {@link #search()} method would have returned.
	 * 
	 * @param classOfT
	 *            User class that will be populated and returned
	 * @return list of objects populated from the response
	 * 
	 * @throws ObsalioException 
	 *             If there is a technical problem while querying or converting.
	 */
	public <T> List<T> search(Class<T> classOfT) throws ObsalioException {
		List<ObsalioContent> contents = search();

		List<T> listOfModel = new ArrayList<T>();
		// Contents without a data object map to null and are skipped, so the list can be shorter
		// than the fetched page. The first mapping error aborts the whole call with an exception.
		for (ObsalioContent content : contents) {
			T model = getModelInstanceFromContent(content, classOfT);
			
			if (model != null)
				listOfModel.add(model);
		}

		return listOfModel;
	}
	
	/**
	 * Retrieves in background the instance list of the model class that the
	 * {@link #searchInBackground(ObsalioCallback)} method would have returned.
	 * 
	 * @param classOfT
	 *            User class that will be populated and returned
	 * @param callback
	 *            callback that receives the populated objects or the error
	 */
	public <T> void searchInBackground(final Class<T> classOfT, final ObsalioCallback<List<T>> callback) {
		searchInBackground(new ObsalioCallback<List<ObsalioContent>>() {
			
			@Override
			public void onSuccess(List<ObsalioContent> result) {
				// A content that fails to map is reported through onFail and left out. The loop
				// continues, and onSuccess then receives the items that did map, so both callbacks
				// can fire for one search.
				List<T> listOfModel = new ArrayList<T>();
				for (ObsalioContent content : result) {
					try {
						T model = getModelInstanceFromContent(content, classOfT);
						
						if (model != null)
							listOfModel.add(model);
					} catch (ObsalioException e) {
						callback.onFail(e);
					}
				}
				callback.onSuccess(listOfModel);
			}
			
			@Override
			public void onFail(ObsalioException exception) {
				// Search errors reach the caller unchanged.
				callback.onFail(exception);				
			}
		});
	}

	/**
	 * Get the {@link ObsalioContent} object of the content by path
	 * regardless of the cache type.
	 * 
	 * @return ObsalioContent object if content found.
	 * @throws ObsalioException
	 *             If there is a technical problem while querying or if content
	 *             type of the content is different than the service's one, or
	 *             if content is not found for the given path.
	 * 
	 */
	private ObsalioContent getFromNetwork() throws ObsalioException {

		RequestItem item = new RequestItem();

		JSONArray jsonArray = new JSONArray();
		JSONObject jo = new JSONObject();

		// Checked before any request is built, so a missing path fails without a network call.
		if (path == null || path.length() == 0)
			throw new ObsalioException(ErrorCode.EC_NULL_EXCEPTION, "Path cannot be null or empty");

		// The request targets the fixed contents path; the requested path travels only inside the
		// custom condition below.
		item.setPath("/mobimeracontents");
		item.setContentType("obsalio-mobimera:mobimera");

		// Only the first match is requested and only the first entry is used.
		item.setMax(1);

		item.setPage(0);

		// This condition ignores every where* criterion and the search text, matching only the
		// content type and the path. It yields, for example, {'obsalio-mobimera:api-content-type'
		// : "news",'path' : "/a/b"}.
		StringBuilder customCondition = new StringBuilder();

		customCondition.append("{");
		customCondition.append("'obsalio-mobimera:api-content-type' : ")
				.append(JSONObject.quote(objectName)).append(",");
		customCondition.append("'path' : ").append(JSONObject.quote(path));
		customCondition.append("}");

		item.setCustomCondition(customCondition.toString());

		Map<String, String> searchParams = searchContents(item);
		try {

			String url = URLConstants.DEFAULT_OBSALIO_URL
					+ "/social/rest/content/search";

			String respContent = ObsalioConnectionUtils.makePostRequest(url,
					searchParams);

			if (StringUtils.isNotBlank(respContent)) {
				jo = new JSONObject(respContent);
				jsonArray = jo.getJSONArray("entry");
				// Cached under the same rule as in searchFromNetwork, keyed from this
				// single-result item.
				if (!cacheType.equals(CacheType.DEFAULT)
						&& !cacheType.equals(CacheType.FROM_NETWORK)) {
					String reqKey = ObsalioCache.generateCacheKey(item);
					ObsalioCache.addToCache(reqKey, jsonArray.toString());
				}
			}else{ 
				throw new ObsalioException(
						ErrorCode.EC_INVALID_RESPONSE,
						"Error occurred while extracting data from response in get method");
			}

		} catch (IOException e) {
			// As in searchFromNetwork, this IOException comes from the cache calls.
			throw new ObsalioException(ErrorCode.EC_IO_EXCEPTION,
					"IO Exception occurred in get method");
		} catch (JSONException e) {
			throw new ObsalioException(ErrorCode.EC_INVALID_JSON,
					"Json in the response of get method is invalid");
		}

		Obsalio.finish();

		List<ObsalioContent> contents = convertJsonArrayToObsalioContent(jsonArray);

		// An empty entry array is reported as EC_INVALID_PATH. In FIRST_NETWORK_THEN_CACHE mode,
		// this not-found case therefore also falls back to the cache.
		if (contents.size() > 0)
			return contents.get(0);
		else
			throw new ObsalioException(ErrorCode.EC_INVALID_PATH,
					"The path is invalid, please make sure the path is correct");
	}

	/**
	 * Get the {@link ObsalioContent} object of the content by path
	 * while retrieving content from cache.
	 * 
	 * @return ObsalioContent object if content found in cache, otherwise null.
	 * @throws ObsalioException
	 *             If the path is empty, or if the cache cannot be read or its
	 *             content is invalid.
	 * 
	 */
	private ObsalioContent getFromCache() throws ObsalioException{
		
		RequestItem item = new RequestItem();

		// The same guard as getFromNetwork, so a cache-only get also rejects a missing path.
		if (path == null || path.length() == 0)
			throw new ObsalioException(ErrorCode.EC_NULL_EXCEPTION, "Path cannot be null or empty");

		item.setPath(path);
		item.setContentType("obsalio-mobimera:mobimera");

		item.setMax(1);

		item.setPage(0);

		StringBuilder customCondition = new StringBuilder();

		customCondition.append("{");
		customCondition.append("'obsalio-mobimera:api-content-type' : ")
				.append(JSONObject.quote(objectName)).append(",");
		customCondition.append("'path' : ").append(JSONObject.quote(path));
		customCondition.append("}");

		item.setCustomCondition(customCondition.toString());

		String jsonString = null;
		try {
			jsonString = ObsalioCache.getFromCache(
					ObsalioCache.generateCacheKey(item), maxCacheAge);
		} catch (IOException e) {
			throw new ObsalioException(ErrorCode.EC_IO_EXCEPTION,
					"IO Exception occurred while retrieving data from cache in search method");
		}
		// A blank cached string gives an empty list here, which becomes null below.
		List<ObsalioContent> contents = convertCacheResultToList(jsonString);

		// A miss returns null instead of throwing, which is what lets get() fall back to the
		// network in cache-first mode.
		return contents.size() > 0 ? contents.get(0) : null;
	}

	/**
	 * This method retrieves a {@link ObsalioContent} from Obsalio in background
	 * regarding to the given parameters. Retrieved {@link ObsalioContent} or
	 * given error info returns via callback.
	 * 
	 * @param callback
	 *            a callback to retrieve the ObsalioContent or Error Information
	 * @see ObsalioService#get()
	 * @see ObsalioService#searchInBackground(ObsalioCallback)
	 */
	public void getInBackground(final ObsalioCallback<ObsalioContent> callback) {

		// Delegates to get(), so the cache mode and path in effect when the background run starts
		// apply.
		BackgroundService<ObsalioContent> getService = new BackgroundService<ObsalioContent>(
				callback) {

			@Override
			public ObsalioContent run() throws ObsalioException {
				return ObsalioService.this.get();
			}
		};

		BackgroundService.execute(getService);

	}

	/**
	 * Query for {@link ObsalioUser}s in accordance with specified parameters in
	 * {@link ObsalioService} object. If query works fine, this method returns
	 * an {@link ObsalioUser} list and if no user is found with the given
	 * parameters, then it returns an empty list.
	 * 
	 * @throws ObsalioException Technical problem is occurred.
	 * @return list of {@link ObsalioUser}s queried by the parameters specified
	 *         in {@link ObsalioService} object.
	 * @see ObsalioService#searchUserInBackground(ObsalioCallback)
	 * @see ObsalioService#setMax(int)
	 * @see ObsalioService#setPage(int)
	 * 
	 */
	public List<ObsalioUser> searchUser() throws ObsalioException {
		
		// User search is gated by the CRUD permission, not QUERY_SEARCH.
		if (!AppConfig.hasServicePermission("CRUD"))
			throw new ObsalioException(
					ErrorCode.EC_ACCOUNT_TYPE_LIMIT,
					"Your account is not allowed to do this action: User Search");


		RequestItem item = new RequestItem();

		JSONArray jsonArray = new JSONArray();
		JSONObject jo = new JSONObject();

		if (searchText != null)
			item.setSearchText(searchText);

		// Users are searched under the people path with no content type. getUserCustomCondition
		// omits the api-content-type clause, so the null objectName of a service from
		// getObsalioUserService is never quoted.
		item.setPath("/people");

		item.setMax(max);

		item.setPage(page);

		item.setSortBy(sortBy);
		item.setSortOrder(sortOrder);

		item.setCustomCondition(getUserCustomCondition());

		// searchUsers leaves out contentType and categoryPaths; max, page and sorting are added by
		// insertRequestItems.
		Map<String, String> searchParams = searchUsers(item);
		try {

			String url = URLConstants.DEFAULT_OBSALIO_URL
					+ "/social/rest/people/search";

			String respContent = ObsalioConnectionUtils.makePostRequest(url,
					searchParams);

			if (StringUtils.isNotBlank(respContent)) {
				jo = new JSONObject(respContent);
				// A missing entry array becomes EC_INVALID_JSON through the catch below; a blank
				// body throws EC_INVALID_RESPONSE directly.
				jsonArray = jo.getJSONArray("entry");
			}
			else { throw new ObsalioException(
					ErrorCode.EC_INVALID_RESPONSE,
					"Error occurred while extracting data from response in searchUser method"); }			
		} catch (JSONException e) {
			throw new ObsalioException(
					ErrorCode.EC_INVALID_JSON,
					"Json in the response of searchUser method is invalid");			
		}

		Obsalio.finish();

		// No cache is read or written for user search, whatever cacheType says.
		return convertJsonArrayToObsalioUser(jsonArray);
	}

	/**
	 * Method retrieves a list of {@link ObsalioUser}s from Obsalio in
	 * background regarding to the given parameters. Retrieved
	 * {@link ObsalioUser}s or given error info returns via callback.
	 * 
	 * @param callback
	 *            a callback to return results.
	 * @see ObsalioService#searchUser()
	 * 
	 */
	public void searchUserInBackground(
			final ObsalioCallback<List<ObsalioUser>> callback) {

		// Delegates to searchUser(), reading criteria and paging when the background run starts.
		BackgroundService<List<ObsalioUser>> searchUserService = new BackgroundService<List<ObsalioUser>>(callback) {

			@Override
			public List<ObsalioUser> run() throws ObsalioException {
				return searchUser();
			}
		};

		BackgroundService.execute(searchUserService);
	}

	/**
	 * Creates a ObsalioService object that can search user.
	 * 
	 * @return a new ObsalioService for user search
	 */
	public static ObsalioService getObsalioUserService() {
		// Uses the private constructor, so max and page start at 0 and are not sent until setMax
		// or setPage are called; cacheType is null and maxCacheAge is 0.
		return new ObsalioService();
	}

	/**
	 * Builds one object: every query fragment followed by a comma, then the merged range operators
	 * and a comma, then the content-type clause last. Ending with that clause is what makes every
	 * comma before it valid. For example, fragment "a" : 1 plus {b: " $gt : 2"} gives {"a" : 1,"b"
	 * : {  $gt : 2 } ,'obsalio-mobimera:api-content-type' : "x"}.
	 */
	private String getCustomCondition() {
		StringBuilder strBuild = new StringBuilder();

		strBuild.append("{");

		if (queries.size() > 0) {
			for (String query : queries) {
				strBuild.append(query).append(",");
			}
		}

		String conditionalQueries = createConditionalQueries();
		if (!conditionalQueries.equals("")) {
			strBuild.append(conditionalQueries).append(",");
		}

		strBuild.append("'obsalio-mobimera:api-content-type' : ")
				.append(JSONObject.quote(objectName));

		strBuild.append("}");

		return strBuild.toString();
	}

	/**
	 * Builds the same braced object without the content-type clause, so commas go only between
	 * query fragments; two fragments f1 and f2 give {f1,f2}, and the merged range operators follow
	 * after one more comma.
	 */
	private String getUserCustomCondition() {

		StringBuilder strBuild = new StringBuilder();

		strBuild.append("{");

		int size = queries.size();

		for (int i = 0; i < size; i++) {
			strBuild.append(queries.get(i));
			if (i < (size - 1))
				strBuild.append(",");
		}

		String conditionalQueries = createConditionalQueries();
		if (!conditionalQueries.equals("")) {
			if (size > 0)
				strBuild.append(",");
			strBuild.append(conditionalQueries);
		}

		strBuild.append("}");

		return strBuild.toString();
	}

	/**
	 * Turns conditionalMap into comma-separated "key" : { ops } entries. For example, {age: " $lt
	 * : 9"} gives "age" : {  $lt : 9 } . An empty map returns an empty string, which the callers
	 * test to skip their separator. HashMap iteration order is unspecified, so key order in the
	 * output can vary between runs.
	 */
	private String createConditionalQueries() {
		StringBuilder strBuild = new StringBuilder();

		Iterator<String> itr = conditionalMap.keySet().iterator();

		int count = 0;

		int mapSize = conditionalMap.keySet().size();

		while (itr.hasNext()) {

			String key = itr.next();
			String value = conditionalMap.get(key);

			strBuild.append(JSONObject.quote(key)).append(" : { ").append(value).append(" } ");

			// count tracks the position so that no comma follows the last entry.
			if (count < (mapSize - 1)) {
				strBuild.append(", ");
			}

			count++;
		}

		return strBuild.toString();
	}

	/**
	 * Construct parameter map for service call.
	 */
	private Map<String, String> searchContents(RequestItem item) {

		// Only non-blank values are added, so an unset search text or condition is left out of the
		// form rather than sent empty.
		Map<String, String> map = new HashMap<String, String>();

		if (StringUtils.isNotBlank(item.getPath())) {
			map.put("path", item.getPath());
		}

		if (StringUtils.isNotBlank(item.getSearchText())) {
			map.put("searchText", item.getSearchText());
		}

		if (StringUtils.isNotBlank(item.getContentType())) {
			map.put("contentType", item.getContentType());
		}

		if (StringUtils.isNotBlank(item.getCustomCondition())) {
			map.put("customCondition", item.getCustomCondition());
		}

		// Category paths are forwarded only when the item has them; no method in this class sets
		// them.
		if (item.getCategoryPaths() != null) {
			String categoryPathsJoined = StringUtils.join(
					item.getCategoryPaths(), ",");
			map.put("categoryPaths", categoryPathsJoined);
		}

		// Paging, field list, sorting and filtering are shared with the other parameter builders
		// through insertRequestItems.
		insertRequestItems(item, map);

		return map;
	}

	private Map<String, String> searchUsers(RequestItem item) {

		// Unlike searchContents, no contentType or categoryPaths are sent for user search.
		Map<String, String> map = new HashMap<String, String>();

		if (StringUtils.isNotBlank(item.getPath())) {
			map.put("path", item.getPath());
		}

		if (StringUtils.isNotBlank(item.getSearchText())) {
			map.put("searchText", item.getSearchText());
		}

		if (StringUtils.isNotBlank(item.getCustomCondition())) {
			map.put("customCondition", item.getCustomCondition());
		}

		insertRequestItems(item, map);

		return map;
	}

	/**
	 * Construct parameter map for location search service call.
	 */
	private Map<String, String> locationSearch(RequestItem item) {

		Map<String, String> map = new HashMap<String, String>();

		if (StringUtils.isNotBlank(item.getPath())) {
			map.put("path", item.getPath());
		}

		if (StringUtils.isNotBlank(item.getSearchText())) {
			map.put("searchText", item.getSearchText());
		}

		if (StringUtils.isNotBlank(item.getContentType())) {
			map.put("contentType", item.getContentType());
		}

		if (StringUtils.isNotBlank(item.getCustomCondition())) {
			map.put("customCondition", item.getCustomCondition());
		}

		if (item.getCategoryPaths() != null) {
			String categoryPathsJoined = StringUtils.join(
					item.getCategoryPaths(), ",");
			map.put("categoryPaths", categoryPathsJoined);
		}

		if (item.getSearchType() != null) {
			map.put("searchType", item.getSearchType());
		}

		// The location field name gets a fixed suffix; for example, "place" becomes
		// "place_obsalio_mobile_loc".
		if (item.getLocationSearchField() != null) {
			String fieldName = item.getLocationSearchField() + "_obsalio_mobile_loc";
			map.put("fieldName", fieldName);
		}

		if (item.getLatitudes() != null) {
			map.put("latitude", item.getLatitudes());
		}

		if (item.getLongitudes() != null) {
			map.put("longitude", item.getLongitudes());
		}

		if (String.valueOf(item.getDistance()) != null
				&& item.getDistance() != 0) {
			map.put("distance", String.valueOf(item.getDistance()));
		}

		insertRequestItems(item, map);

		return map;
	}

	/**
	 * Insert search parameters into request parameters.
	 */
	private void insertRequestItems(RequestItem item,
			Map<String, String> paramMap) {

		// Zero values are not sent, so the first page, and the unset max of a user service, leave
		// the choice to the server.
		if (item.getMax() != 0) {
			paramMap.put("max", String.valueOf(item.getMax()));
		}

		if (item.getPage() != 0) {
			paramMap.put("page", String.valueOf(item.getPage()));
		}

		if (item.getFields() != null) {
			// The length check keeps a comma out of the front, so fields [a, b] become "a,b". No
			// method in this class sets fields.
			StringBuilder builder = new StringBuilder();
			for (String field : item.getFields()) {
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(field);
			}
			paramMap.put("fields", builder.toString());
		}

		// Sorting is sent only as a complete pair; a sortBy without a sortOrder is silently
		// dropped.
		if (StringUtils.isNotBlank(item.getSortBy())
				&& item.getSortOrder() != null) {
			paramMap.put("sortBy", item.getSortBy());
			paramMap.put("sortOrder", item.getSortOrder().toString());
		}

		// The filter parameters are sent only when both name and value are non-blank; no method in
		// this class sets them.
		if (StringUtils.isNotBlank(item.getFilterBy())
				&& StringUtils.isNotBlank(item.getFilterValue())) {
			paramMap.put("filterBy", item.getFilterBy());
			paramMap.put("filterValue", item.getFilterValue());
			paramMap.put("filterOp", item.getFilterOp().toString());
		}
	}

	private List<ObsalioContent> convertJsonArrayToObsalioContent(
			JSONArray jsonArray) throws ObsalioException {
		List<ObsalioContent> contentList = new ArrayList<ObsalioContent>();

		// Items are built with the no-argument ObsalioContent constructor, and one malformed
		// element aborts the whole conversion with EC_INVALID_JSON.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				ObsalioContent content = new ObsalioContent();
				content.setContent(json);
				contentList.add(content);
			} catch (JSONException e) {
				throw new ObsalioException(
						ErrorCode.EC_INVALID_JSON,
						"Json contains content is invalid");
			}
		}

		return contentList;
	}

	private List<ObsalioUser> convertJsonArrayToObsalioUser(
			JSONArray jsonArray) throws ObsalioException {
		List<ObsalioUser> userList = new ArrayList<ObsalioUser>();

		if (jsonArray == null)
			throw new ObsalioException(
					ErrorCode.EC_NULL_EXCEPTION,
					"Json contains user information is null");

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				String email = null;
				// Only the first email address is inspected. An empty emails array makes get(0)
				// throw JSONException, so the whole conversion fails with EC_INVALID_JSON.
				if (json.has("emails")) {
					JSONObject emailObj = (JSONObject) json.getJSONArray(
							"emails").get(0);
					if (emailObj.has("value")) {
						email = emailObj.getString("value");
					}
				}
				// anonymous users are left out of the result
				if ("anonymous@anonymous.com".equals(email))
					continue;

				// Users without an emails array, or without a value in the first entry, are kept,
				// because email stays null.
				ObsalioUser user = new ObsalioUser();
				user.setUser(json);
				userList.add(user);
			} catch (JSONException e) {
				throw new ObsalioException(
						ErrorCode.EC_INVALID_JSON,
						"Json contains user information is invalid");
			}
		}

		return userList;
	}

	/**
	 * Character counts as a string, so a single character is quoted; for example, 'x' becomes "x".
	 * Any other object, including collections, is appended through toString() by the callers.
	 */
	private boolean isValueStringOrChar(Object val) {
		if (val instanceof String || val instanceof Character) {
			return true;
		} else {
			return false;
		}
	}
}
