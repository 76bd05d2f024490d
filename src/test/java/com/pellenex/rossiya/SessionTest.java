package com.pellenex.rossiya;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.ChannelList;

@RunWith(AppTestRunner.class)
public class SessionTest {

	@After
	public void serveFile() {
		ChannelList.serve(null);
	}

	/** An empty list shows as a failure and is not stored; a refused request shows the stored list. */
	@Test
	public void storedListOutlivesEmptyAndRefusedAnswers() {
		Session session = new Session(RuntimeEnvironment.getApplication());
		HashMap<String, List<Channel>> map = new HashMap<String, List<Channel>>();
		List<String> names = new ArrayList<String>();
		Session.WEB_SERVICE = "http://localhost:8280/russia_update_v2_0.php?apikey=rossiya-android";
		session.createList(map, names);
		assertEquals(ChannelActivityTest.NAMES, names);
		ChannelList.serve("{\"channels\": [], \"version\": {}, \"announcement\": \"\"}");
		session.createList(map, names);
		assertTrue(map.isEmpty() && names.isEmpty());
		Session.WEB_SERVICE = "http://localhost:8280/russia_update_v2_0.php?apikey=";
		session.createList(map, names);
		assertEquals(ChannelActivityTest.NAMES, names);
		assertEquals(2, map.get("Perviy Kanal").size());
	}
}
