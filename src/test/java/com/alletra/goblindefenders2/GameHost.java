package com.alletra.goblindefenders2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import facebookserver.FacebookServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the parts around the app under Robolectric: the host that starts GoblinDefenders with the
 * Facebook server stand-in, the native side that calls the wrapper and reads its messages, and the
 * player, who accepts (or, with accept false, closes) each Facebook page that opens.
 */
class GameHost
{
	final GoblinDefenders game;
	boolean accept = true;
	private IntentForResult loginIntent;
	private ActivityController<LoginActivity> login;
	private Dialog answered;
	private AlertDialog shown;

	GameHost() throws Exception
	{
		FacebookServer.install();
		// A new start, as a new process: the SDK's statics from an earlier start are dropped.
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		while (AndroidNDKHelper.NextNativeMessage() != null)
			;
		game = Robolectric.buildActivity(GoblinDefenders.class).setup().get();
	}

	/** Hands the native call "Method {json}" to the app. */
	void call(String line) throws Exception
	{
		int space = line.indexOf(' ');
		AndroidNDKHelper.ReceiveNativeCall(space < 0 ? line : line.substring(0, space), new JSONObject(space < 0 ? "{}" : line.substring(space + 1)));
	}

	/** Hands the native calls to the app together, then lets it run; returns what run returns. */
	List<String> play(String... calls) throws Exception
	{
		for (String line : calls)
			call(line);
		return run();
	}

	/** The parameters of the message name among out, or null when it was not sent. */
	static JSONObject sent(List<String> out, String name) throws Exception
	{
		for (String m : out)
			if (m.startsWith(name + " "))
				return new JSONObject(m.substring(name.length() + 1));
		return null;
	}

	/**
	 * Lets the app run until it is quiet: for 200 ms, no message, page, activity result or background
	 * task. Returns the messages to the native side and the dialogs shown, in order.
	 */
	List<String> run() throws Exception
	{
		List<String> out = new ArrayList<String>();
		long quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - quiet < 200)
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean acted = login() | page();
			int before = out.size();
			for (String m = AndroidNDKHelper.NextNativeMessage(); m != null; m = AndroidNDKHelper.NextNativeMessage())
				out.add(m);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != shown && dialog.isShowing())
			{
				shown = dialog;
				out.add("dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			}
			ThreadPoolExecutor background = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
			if (acted || out.size() > before || background.getActiveCount() > 0 || !background.getQueue().isEmpty())
				quiet = System.currentTimeMillis();
			else
				Thread.sleep(10);
		}
		return out;
	}

	/** Starts the LoginActivity that the game asked for, and hands its result back once it finishes. */
	private boolean login()
	{
		if (login == null && (loginIntent = shadowOf(game).getNextStartedActivityForResult()) != null)
		{
			login = Robolectric.buildActivity(LoginActivity.class, loginIntent.intent);
			shadowOf(login.get()).setCallingPackage(game.getPackageName());
			login.setup();
			return true;
		}
		if (login == null || !login.get().isFinishing())
			return false;
		shadowOf(game).receiveResult(loginIntent.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
		login = null;
		return true;
	}

	/** Answers the Facebook page that the latest WebDialog opened. */
	private boolean page()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof WebDialog) || dialog == answered || !dialog.isShowing())
			return false;
		WebView view = ReflectionHelpers.getField(dialog, "webView");
		answered = dialog;
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, FacebookServer.answerPage(shadowOf(view).getLastLoadedUrl(), accept));
		return true;
	}
}
