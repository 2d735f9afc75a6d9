/*
 * Runs the game's Android activity. Each lifecycle callback first runs the Activity's own method
 * and then forwards the same event to the Facebook UiLifecycleHelper made in onCreate, so that
 * helper must exist before any other callback. showDialog shows a titled message with one OK
 * button.
 */
package com.alletra.goblindefenders2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.UiLifecycleHelper;

/**
 * The game's activity. It owns the Facebook UiLifecycleHelper, builds the SocialNetworkWrapperFB
 * and hands it to AndroidNDKHelper as the receiver of the native side's calls.
 */
public class GoblinDefenders extends Activity
{
	private UiLifecycleHelper uiHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		// The wrapper gets this same helper, so the Facebook work it does for the native side
		// follows this activity's lifecycle; the receiver is set only after the helper has seen
		// onCreate.
		AndroidNDKHelper.SetNDKReceiver(new SocialNetworkWrapperFB(this, uiHelper));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward the helper never sees the result of the login activity the wrapper
		// starts.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		uiHelper.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		uiHelper.onDestroy();
	}

	public void showDialog(String title, String message)
	{
		// A null listener on the OK button leaves only the dialog's own dismissal.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
}
