package com.pellenex.rossiya;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		ChannelActivity a = Robolectric.buildActivity(ChannelActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.channelGrid));
	}
}
