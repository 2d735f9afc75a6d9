package com.alletra.goblindefenders2;

import com.alletra.gd2utils.PictureDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads users' Facebook pictures for the native side, each announced as onUserPictureReady.
 */
public class PictureManager
{
	private static final List<PictureDownloader> downloads = new ArrayList<PictureDownloader>();

	public static void addPicture(String uid, GoblinDefenders activity)
	{
		PictureDownloader downloader = new PictureDownloader(activity);
		downloads.add(downloader);
		downloader.execute(new String[] { uid, "http://graph.facebook.com/" + uid + "/picture?width=168&height=168", "onUserPictureReady" });
	}

	/** Cancels the downloads not finished yet: they send no message and leave no file. */
	public static void clear()
	{
		for (PictureDownloader downloader : downloads)
			downloader.cancel(true);
		downloads.clear();
	}
}
