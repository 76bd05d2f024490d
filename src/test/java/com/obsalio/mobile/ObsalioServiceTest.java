/*
 * Tests ObsalioService queries under the app name query-app against five items that setUp creates
 * under a type unique to each test. It covers criteria, sorting and paging, count, get by path,
 * location and user searches, and the typed forms mapped onto Item. It also covers a connection
 * dropped mid-body and the five cache types, with the server stopped after a fetch that filled the
 * cache.
 */
package com.obsalio.mobile;

import static com.obsalio.mobile.ObsalioCache.CacheType.DEFAULT;
import static com.obsalio.mobile.ObsalioCache.CacheType.FIRST_CACHE_THEN_NETWORK;
import static com.obsalio.mobile.ObsalioCache.CacheType.FIRST_NETWORK_THEN_CACHE;
import static com.obsalio.mobile.ObsalioCache.CacheType.FROM_CACHE;
import static com.obsalio.mobile.ObsalioCache.CacheType.FROM_NETWORK;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_IO_EXCEPTION;
import static com.obsalio.mobile.ObsalioService.SortOrder.descending;
import static org.junit.Assert.assertEquals;

import com.obsalio.mobile.ObsalioCache.CacheType;
import com.pellenex.rossiya.AppTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class ObsalioServiceTest {

	/** A model class, as an app maps its content. */
	public static class Item {
		String name;
		int n;
		String path;
	}

	private final String type = "item" + System.nanoTime();
	/**
	 * Paths in creation order, so paths.get(2) is item 3.
	 */
	private final List<String> paths = new ArrayList<String>();

	/** Items 1 to 5: "Item one" to "Item five", tags odd and all, even, and a location 1.1 km apart. */
	@Before
	public void setUp() throws Exception {
		Sdk.start("query-app");
		String[] names = {"one", "two", "three", "four", "five"};
		for (int n = 1; n <= 5; n++) {
			ObsalioContent item = new ObsalioContent(type);
			item.add("n", n);
			item.add("name", "Item " + names[n - 1]);
			// Odd items get the tags odd and all, even items only all plus the key even set to
			// true.
			item.add("tags", new JSONArray(n % 2 == 1 ? List.of("odd", "all") : List.of("all")));
			if (n % 2 == 0) {
				item.add("even", true);
			}
			// Item n sits at latitude 41 + n times 0.01 and longitude 29, so item 1 is at 41.01
			// and item 5 at 41.05.
			item.add("at", new ObsalioGeoLocation(41.0 + n * 0.01, 29.0));
			item.create();
			paths.add(item.getPath());
		}
	}

	private ObsalioService items() {
		return new ObsalioService(type);
	}

	private static List<Integer> numbers(List<ObsalioContent> contents) throws Exception {
		List<Integer> numbers = new ArrayList<Integer>();
		for (ObsalioContent content : contents) {
			numbers.add(content.getInt("n"));
		}
		return numbers;
	}

	/** S5: criteria with sorting and paging, count, get and the typed forms, location and user search. */
	@Test
	public void searchesCountsGetsAndFindsUsers() throws Exception {
		ObsalioService range = items().whereGreaterThan("n", 1).whereLessThanOrEqual("n", 4);
		range.setSortBy("n");
		range.setSortOrder(descending);
		range.setMax(2);
		range.setPage(1);
		// The range holds 2, 3 and 4; sorted descending that is 4, 3, 2, and in pages of two page
		// 1 holds only 2.
		assertEquals(List.of(2), numbers(range.search()));
		// The count ignores paging and reports all three matches.
		assertEquals(3L, (long) Sdk.<Long>background(range::countInBackground));
		List<Item> models = Sdk.<List<Item>>background(callback -> range.searchInBackground(Item.class, callback));
		// The typed search gives the same first match, n = 2, named Item two.
		assertEquals("Item two", models.get(0).name);

		ObsalioService one = items();
		one.setPath(paths.get(2));
		assertEquals(3, Sdk.<ObsalioContent>background(one::getInBackground).getInt("n"));
		assertEquals(paths.get(2), one.get(Item.class).path);

		ObsalioService near = items();
		near.setSortBy(ObsalioService.SortBy.NEARBY);
		near.setSortOrder(descending);
		// From 41.0, 29.0 a radius of 2.5 takes in items 1 and 2 but not item 3; descending NEARBY
		// puts the farther item 2 first.
		assertEquals(List.of(2, 1), numbers(near.circleSearch(new ObsalioGeoLocation(41.0, 29.0), 2.5, "at")));
		ObsalioGeoLocation corner = new ObsalioGeoLocation(41.045, 29.1);
		ObsalioGeoLocation other = new ObsalioGeoLocation(41.025, 28.9);
		// Latitudes 41.025 to 41.045 take in items 3 and 4; longitudes 28.9 to 29.1 take in every
		// item.
		assertEquals(List.of(3, 4), numbers(Sdk.<List<ObsalioContent>>background(
				callback -> items().boxSearchInBackground(corner, other, "at", callback))));

		ObsalioUser user = new ObsalioUser();
		user.setEmail("finder" + System.nanoTime() + "@example.org");
		user.setPassword("pw");
		user.setNickname("finder" + type);
		user.register();
		// The nickname made from finder and the unique type picks out only the user just
		// registered.
		ObsalioService people = ObsalioService.getObsalioUserService().whereEqual("nickname", "finder" + type)
				.whereGreaterThan("email", "finder");
		List<ObsalioUser> found = Sdk.<List<ObsalioUser>>background(people::searchUserInBackground);
		assertEquals(user.getEmail(), found.get(0).getEmail());
	}

	/** Each criterion against the five items. */
	@Test
	public void criteria() throws Exception {
		// With true the match ignores case, so item three finds Item three; without it nothing
		// matches.
		assertEquals(List.of(3), numbers(items().whereEqual("name", "item three", true).search()));
		assertEquals(List.of(), numbers(items().whereEqual("name", "item three").search()));
		assertEquals(List.of(1, 2, 4, 5), numbers(items().whereNotEqual("n", 3).search()));
		assertEquals(List.of(5), numbers(items().whereGreaterThanOrEqual("n", 5).search()));
		assertEquals(List.of(1), numbers(items().whereLessThan("n", 2).search()));
		assertEquals(List.of(2, 4), numbers(items().whereExists("even", true).search()));
		// whereExists with false selects the odd items, which lack the key even.
		assertEquals(List.of(1, 3, 5), numbers(items().whereExists("even", false).search()));
		// Ignoring case, item t finds Item two and Item three.
		assertEquals(List.of(2, 3), numbers(items().whereStartsWith("name", "item t", true).search()));
		assertEquals(List.of(), numbers(items().whereStartsWith("name", "item t").search()));
		assertEquals(List.of(1, 3, 5), numbers(items().whereEndsWith("name", "e").search()));
		assertEquals(List.of(4, 5), numbers(items().whereMatches("name", "^Item f").search()));
		// 9 matches no item, so the result holds only 1 and 2.
		assertEquals(List.of(1, 2), numbers(items().whereContainedIn("n", List.of(1, 2, 9)).search()));
		// Only the odd items hold both tags.
		assertEquals(List.of(1, 3, 5), numbers(items().whereAllContainedIn("tags", List.of("odd", "all")).search()));
		assertEquals(List.of(3), numbers(items().addSearchText("three").search()));
	}

	/** A body cut short by a dropped connection is an IO failure, not a shorter answer. */
	@Test
	public void aDroppedConnectionFailsTheCall() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					// Reads request lines until the blank line that ends the head.
					while (!request.readLine().isEmpty()) {
						// the request's head
					}
					// Promises a 100-byte body but writes only nine bytes, then closes the socket.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"entry\":".getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			String url = "http://localhost:" + server.getLocalPort() + "/social/rest/content/search";
			assertEquals(EC_IO_EXCEPTION.getValue(), Sdk.failure(() -> ObsalioConnectionUtils.makePostRequest(url, null)));
		}
	}

	/** The five cache types, with the server down after one fetch that filled the cache. */
	@Test
	public void cacheTypes() throws Exception {
		ObsalioService some = items().whereLessThan("n", 3);
		ObsalioService one = items();
		one.setPath(paths.get(0));
		some.setCacheType(FIRST_NETWORK_THEN_CACHE);
		one.setCacheType(FIRST_NETWORK_THEN_CACHE);
		// One network fetch for each of some (items 1 and 2) and one (item 1 by path) fills the
		// cache.
		assertEquals(List.of(1, 2), numbers(some.search()));
		// The same search again rewrites its cache entry instead of adding one beside it.
		int entries = ObsalioCache.getCacheDirectory().list().length;
		some.search();
		assertEquals(entries, ObsalioCache.getCacheDirectory().list().length);
		one.get();
		// With the server down, the three cache types in the first loop must answer from the
		// entries filled above.
		StubServer.stop();
		try {
			for (CacheType cached : new CacheType[] {FIRST_NETWORK_THEN_CACHE, FROM_CACHE, FIRST_CACHE_THEN_NETWORK}) {
				some.setCacheType(cached);
				one.setCacheType(cached);
				assertEquals(List.of(1, 2), numbers(some.search()));
				assertEquals(1, one.get().getInt("n"));
			}
			for (CacheType network : new CacheType[] {DEFAULT, FROM_NETWORK}) {
				some.setCacheType(network);
				// DEFAULT and FROM_NETWORK do not fall back to the cache, so each search fails
				// with EC_IO_EXCEPTION.
				assertEquals(EC_IO_EXCEPTION.getValue(), Sdk.failure(some::search));
			}
		} finally {
			// Restarts the server even if an assertion failed, so later tests can reach it.
			StubServer.start();
		}
	}
}
