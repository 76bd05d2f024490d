/*
 * Tests content objects end to end under the app name content-app. The first test creates a note
 * holding a string, an int, a double, a boolean, a location and a photo, then reads it back by
 * path through a service. It checks the photo and its thumbnail, updates one key and deletes the
 * note. The second test checks that private content is found only in a search filtered by its
 * owner. Every run works under its own type name, so searches see only what that run created.
 */
package com.obsalio.mobile;

import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_KEY;
import static com.obsalio.mobile.ObsalioException.ErrorCode.EC_INVALID_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obsalio.mobile.util.ObsalioPrivacy;
import com.pellenex.rossiya.AppTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ObsalioContentTest {

	/**
	 * System.nanoTime gives each run its own type, so content left by earlier runs does not appear
	 * in the searches below.
	 */
	private final String type = "note" + System.nanoTime();

	@Before
	public void setUp() {
		Sdk.start("content-app");
	}

	/** S4: created with typed values, a location and a photo, read back, updated, deleted. */
	@Test
	public void createsReadsUpdatesAndDeletes() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 400 by 200 PNG; the thumbnail check further down expects a width of 100.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		ObsalioContent note = new ObsalioContent(type);
		note.add("title", "Hello");
		note.add("count", 3);
		note.add("price", 2.5);
		note.add("done", true);
		note.add("home", new ObsalioGeoLocation(41.0, 29.5));
		note.add("photo", new ObsalioMedia(png.toByteArray()));
		// The path is read only after the background create has returned through Sdk.background.
		Sdk.<ObsalioContent>background(note::createInBackground);
		String path = note.getPath();

		ObsalioService service = new ObsalioService(type);
		service.setPath(path);
		ObsalioContent read = service.get();
		assertEquals("Hello", read.getString("title"));
		assertEquals(3, read.getInt("count"));
		assertEquals(2.5, read.getDouble("price"), 0);
		assertTrue(read.getBoolean("done"));
		assertEquals(29.5, read.getObsalioGeoLocation("home").getLongitude(), 0);
		// No privacy was set on the note, so it reads back as PUBLIC.
		assertEquals(ObsalioPrivacy.PUBLIC, read.getPrivacy());
		// The full-size photo must come back byte for byte as the PNG written above.
		assertArrayEquals(png.toByteArray(), Sdk.<ObsalioMedia>background(callback -> read.getObsalioMediaInBackground("photo", callback)).getData());
		ObsalioMedia thumbnail = read.getObsalioMedia("photo", ObsalioMedia.PhotoSize.THUMBNAIL);
		// The THUMBNAIL size brings the 400-pixel-wide photo down to 100 pixels wide.
		assertEquals(100, ImageIO.read(new ByteArrayInputStream(thumbnail.getData())).getWidth());
		// The photo key reads as a string equal to the URL that the thumbnail reports.
		assertEquals(read.getString("photo"), thumbnail.getUrl());
		// A key that was never added gives null rather than a failure.
		assertNull(read.getObsalioMedia("none", ObsalioMedia.PhotoSize.SMALL));

		// An update sends only its keys; the server keeps the others.
		ObsalioContent change = new ObsalioContent(type);
		change.setPath(path);
		change.add("count", 4);
		change.update();
		// change was only given count, yet after update it also holds title.
		assertEquals("Hello", change.getString("title"));
		assertEquals(4, service.get().getInt("count"));

		assertTrue(Sdk.<Boolean>background(note::deleteInBackground));
		// Once the note is deleted, a read by the same path fails with EC_INVALID_PATH, and a
		// delete through change fails with EC_INVALID_KEY.
		assertEquals(EC_INVALID_PATH.getValue(), Sdk.failure(service::get));
		assertEquals(EC_INVALID_KEY.getValue(), Sdk.failure(change::delete));
	}

	/** Private content, with a photo too, is seen by its owner alone; a user's search finds only that user's content. */
	@Test
	public void privateContentIsSeenOnlyByItsOwner() throws Exception {
		ObsalioUser owner = login("owner");
		ObsalioContent diary = new ObsalioContent(type);
		diary.add("text", "secret");
		diary.add("photo", new ObsalioMedia(new byte[] {1, 2, 3}));
		diary.setPrivacy(ObsalioPrivacy.PRIVATE);
		diary.setOwner(owner);
		diary.create();
		// The privacy set before create is still PRIVATE afterwards.
		assertEquals(ObsalioPrivacy.PRIVATE, diary.getPrivacy());
		ObsalioContent open = new ObsalioContent(type);
		open.add("text", "open");
		open.create();

		// Without an owner filter the search returns only the public note and leaves the private
		// diary out.
		assertEquals(List.of("open"), texts(new ObsalioService(type)));
		assertEquals(List.of("secret"), texts(new ObsalioService(type).whereOwnerEqual(owner)));
		ObsalioUser other = login("other");
		// A second user who owns nothing of this type finds an empty list.
		assertEquals(List.of(), texts(new ObsalioService(type).whereOwnerEqual(other)));
	}

	/**
	 * Registers a user whose email is made unique by nanoTime, then returns the user from the
	 * login call.
	 */
	private ObsalioUser login(String nickname) throws Exception {
		ObsalioUser user = new ObsalioUser();
		user.setEmail(nickname + System.nanoTime() + "@example.org");
		user.setPassword("pw");
		user.setNickname(nickname);
		user.register();
		return ObsalioUser.login(user.getEmail(), "pw");
	}

	/**
	 * Collects each result's text value in the order the search returns them.
	 */
	private static List<String> texts(ObsalioService service) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (ObsalioContent content : service.search()) {
			texts.add(content.getString("text"));
		}
		return texts;
	}
}
