package com.alletra.goblindefenders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.easyndk.classes.AndroidNDKHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest
{
	private GoblinDefenders activity;

	@Before
	public void start()
	{
		while (AndroidNDKHelper.NextNativeMessage() != null)
			;
		activity = Robolectric.buildActivity(GoblinDefenders.class).setup().get();
	}

	@Test
	public void nativeCallReachesTheWrapperAndItsMessageComesBack() throws Exception
	{
		AndroidNDKHelper.ReceiveNativeCall("JoinGroupSN", new JSONObject("{\"group\":\"g1\"}"));
		AndroidNDKHelper.ReceiveNativeCall("JoinGroupSN", new JSONObject());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onJoinedGroup {\"group\":\"g1\"}", AndroidNDKHelper.NextNativeMessage());
		assertNull(AndroidNDKHelper.NextNativeMessage());
	}

	@Test
	public void showDialogShowsTitleAndMessage()
	{
		activity.showDialog("Error", "Check it");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Check it", shadowOf(dialog).getMessage().toString());
	}
}
