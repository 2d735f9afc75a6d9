package com.alletra.gd2utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads a picture into <external files dir>/<fileId>. Run as execute(fileId, url, message):
 * when the file is saved, message goes to the native side with {"id": fileId, "file": path}. A
 * failed or cancelled download leaves no file and sends nothing.
 */
public class PictureDownloader extends AsyncTask<String, Void, Boolean>
{
	private final Activity activity;
	private String fileId;
	private String message;
	private File file;

	public PictureDownloader(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(String... prms)
	{
		fileId = prms[0];
		message = prms[2];
		try
		{
			file = new File(activity.getExternalFilesDir("").getAbsolutePath() + "/" + fileId);
			try (InputStream in = new URL(prms[1]).openStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int n;
				while (!isCancelled() && (n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				return !isCancelled();
			}
		}
		catch (Exception e)
		{
			Log.e("PictureDownloader", "download of " + prms[1] + " failed", e);
			if (file != null)
				file.delete();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean saved)
	{
		if (!saved)
			return;
		try
		{
			JSONObject back = new JSONObject();
			back.put("id", fileId);
			back.put("file", file.getAbsolutePath());
			AndroidNDKHelper.SendMessageWithParameters(message, back);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled(Boolean saved)
	{
		if (file != null)
			file.delete();
	}
}
