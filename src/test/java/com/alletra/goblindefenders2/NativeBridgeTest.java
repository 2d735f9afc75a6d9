/*
 * Checks the bridge on its own: a native call reaches the wrapper's method by name and its message
 * comes back, and showDialog's dialog is read back as one line.
 */
package com.alletra.goblindefenders2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native side's calls reach the wrapper through GoblinDefenders, and its messages come back. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest
{
	@Test
	public void nativeCallReachesTheWrapperAndItsMessageComesBack() throws Exception
	{
		// Only the first call sends a message; the second, with no group, sends nothing.
		assertEquals(Arrays.asList("onJoinedGroup {\"group\":\"g1\"}"), new GameHost().play("JoinGroupSN {\"group\":\"g1\"}", "JoinGroupSN {}"));
	}

	@Test
	public void showDialogShowsTitleAndMessage() throws Exception
	{
		GameHost host = new GameHost();
		host.game.showDialog("Error", "Check it");
		assertEquals(Arrays.asList("dialog Error: Check it"), host.run());
	}
}
