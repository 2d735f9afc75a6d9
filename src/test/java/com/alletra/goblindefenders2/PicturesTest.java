/*
 * Checks users' pictures: a picture is saved under the user id and then deleted, a download
 * cancelled in the same play leaves nothing, and a user unknown to the Graph server gets no file.
 */
package com.alletra.goblindefenders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Users' pictures: GetUserPictureSN, DeletePictureSN and CancelAllDownloadsSN through GoblinDefenders. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest
{
	private GameHost host;
	private File picture;

	@Before
	public void start() throws Exception
	{
		host = new GameHost();
		// PictureDownloader names the file after the uid alone, so this path is where the picture
		// of 1002 lands.
		picture = new File(host.game.getExternalFilesDir(""), "1002");
	}

	@Test
	public void pictureSavedThenDeleted() throws Exception
	{
		// JSONObject writes each slash as \/, so the expected path is escaped the same way.
		String file = "\"file\":\"" + picture.getAbsolutePath().replace("/", "\\/") + "\"";
		assertEquals(Arrays.asList("onUserPictureReady {\"id\":\"1002\"," + file + "}"), host.play("GetUserPictureSN {\"uid\":\"1002\"}"));
		assertTrue(picture.length() > 0);
		assertEquals(Arrays.asList("deletePicFromCache {" + file + "}"), host.play("DeletePictureSN {\"id\":\"1002\"}"));
		assertFalse(picture.exists());
	}

	@Test
	public void cancelledDownloadSendsNothingAndLeavesNoFile() throws Exception
	{
		// Both calls go in one play, so the cancel runs on the main thread before the download can
		// report, and no file is left.
		assertEquals(Collections.emptyList(), host.play("GetUserPictureSN {\"uid\":\"1002\"}", "CancelAllDownloadsSN {}"));
		assertFalse(picture.exists());
	}

	@Test
	public void unknownUserSendsNothing() throws Exception
	{
		// The server answers 400 for an unknown user, the picture stream throws, and the
		// downloader deletes its file and sends nothing.
		assertEquals(Collections.emptyList(), host.play("GetUserPictureSN {\"uid\":\"4040\"}"));
		assertFalse(new File(host.game.getExternalFilesDir(""), "4040").exists());
	}
}
