/*
 * Drives each Facebook job end to end. Each test hands native calls to a GameHost made fresh in
 * start and compares the messages and dialog lines that come back, in order. Most tests log in
 * first through loggedIn, since the calls they check run as the logged-in player. With accept set
 * to false, the host closes every page that opens from then on.
 */
package com.alletra.goblindefenders2;

import static com.alletra.goblindefenders2.GameHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.widget.WebDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each Facebook job from the native call through GoblinDefenders, the SDK and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest
{
	/**
	 * A gift to two friends with bonus 5; accepted, it gives onRequestSent naming both friends,
	 * and closed, onRequestCanceled.
	 */
	private static final String GIFT = "SendRequestWithDataSN {\"friends\":[\"1002\",\"1003\"],\"title\":\"Gift\",\"message\":\"For you\",\"bonus\":\"5\",\"isSendGift\":\"1\",\"enableSocialRequests\":\"1\"}";
	/**
	 * A story with every field; the same call with only a title sends nothing.
	 */
	private static final String STORY = "PostStorySN {\"title\":\"Won\",\"store\":\"http://s\",\"picture\":\"http://p\",\"message\":\"m\",\"game\":\"g\"}";
	private GameHost host;

	@Before
	public void start() throws Exception
	{
		host = new GameHost();
	}

	/**
	 * The login's own messages are dropped, so the returned list holds only what the given calls
	 * send after the login has run until quiet.
	 */
	private List<String> loggedIn(String... calls) throws Exception
	{
		host.play("LoginSN {}");
		return host.play(calls);
	}

	@Test
	public void logInSendsUserInfoPermissionsAndProfilePicture() throws Exception
	{
		List<String> out = host.play("LoginSN {}");
		JSONObject user = sent(out, "onLoginSuccessful");
		assertEquals("1001", user.getString("id"));
		assertEquals("Robin Player", user.getString("name"));
		assertEquals("http://graph.facebook.com/1001/picture?width=168&height=168", user.getString("photoUrl"));
		// onGotUserInfo must carry exactly the JSON sent with onLoginSuccessful.
		assertEquals(user.toString(), sent(out, "onGotUserInfo").toString());
		assertEquals("[\"public_profile\",\"user_friends\"]", sent(out, "onGetPermissions").getJSONArray("granted").toString());
		String file = sent(out, "onProfilePictureReady").getString("file");
		// The same profile picture file is named again in deletePicFromCache after it was
		// announced.
		assertEquals(file, sent(out, "deletePicFromCache").getString("file"));
		assertTrue(file.endsWith("/profile1001") && new File(file).length() > 0);
		// A second login while logged in sends nothing at all.
		assertEquals(Collections.emptyList(), host.play("LoginSN {}"));
	}

	@Test
	public void savedLoginIsRestoredAfterARestartAndLogoutClearsIt() throws Exception
	{
		host.play("LoginSN {}");
		// A new host clears the SDK's session statics, so only the login saved by the first host
		// can bring the player back.
		GameHost restarted = new GameHost();
		List<String> out = restarted.play("CheckIfLoggedInSN {}");
		// After a restore, the permissions message comes before the user info.
		assertTrue(out.get(0).startsWith("onGetPermissions "));
		assertEquals("1001", sent(out, "onGotUserInfo").getString("id"));
		restarted.play("LogoutSN {}");
		// After the logout, a third start finds no saved login and sends nothing.
		assertEquals(Collections.emptyList(), new GameHost().play("CheckIfLoggedInSN {}"));
	}

	@Test
	public void friendsWhoPlayAndInvitableFriends() throws Exception
	{
		// Friends who play come as id to name, with the invite value of the call echoed back.
		assertEquals("{\"1002\":\"Ada Stone\",\"1003\":\"Ben Marsh\",\"invite\":\"0\"}", sent(loggedIn("GetFriendsSN {\"invite\":\"0\"}"), "onGotFriends").toString());
		// Invitable friends differ in shape: 1004 comes as an object with name and picture url,
		// 1005 only as a name.
		JSONObject invitable = sent(host.play("GetFriendsSN {\"invite\":\"1\"}"), "onGotFriends");
		assertEquals("Cleo Fenn", invitable.getJSONObject("1004").getString("name"));
		assertEquals("http://graph.facebook.com/1004/picture", invitable.getJSONObject("1004").getString("url"));
		assertEquals("Dag Holm", invitable.getString("1005"));
		assertEquals("1", invitable.getString("invite"));
	}

	@Test
	public void friendsInfoForTheAskedIds() throws Exception
	{
		JSONObject info = sent(loggedIn("GetFriendsInfoSN {\"friends\":[\"1003\"]}"), "onGetUsersInfo");
		// Only the asked id is in usersInfo, though the player has more friends.
		assertEquals("[{\"name\":\"Ben Marsh\",\"uid\":\"1003\",\"userSex\":\"0\"}]", info.getJSONArray("usersInfo").toString());
	}

	@Test
	public void readAndPublishPermissions() throws Exception
	{
		assertEquals(Arrays.asList("onGetPermission {\"permission\":\"email\"}"), loggedIn("RequestPermissionSN {\"permission\":\"email\"}"));
		// The publish request names publish_actions in its answer although its parameters are
		// empty.
		assertEquals(Arrays.asList("onGetPermission {\"permission\":\"publish_actions\"}"), host.play("RequestPublishPermissionFB {}"));
	}

	@Test
	public void storyPostedOrClosed() throws Exception
	{
		// A published story sends its message with null parameters.
		assertEquals(Arrays.asList("onStoryPublished null"), loggedIn(STORY));
		host.accept = false;
		assertEquals(Arrays.asList("onShareDialogClosed null"), host.play(STORY));
		// With only a title, the story is dropped and no message is sent.
		assertEquals(Collections.emptyList(), host.play("PostStorySN {\"title\":\"Won\"}"));
	}

	@Test
	public void openGraphStoryCarriesTheReward() throws Exception
	{
		List<String> out = loggedIn("PostStoryOGFB {\"og_path\":\"me/gd:defeat\",\"og_objId\":\"boss\",\"og_obj\":\"gd:boss\",\"title\":\"Boss\",\"url\":\"http://u\",\"message\":\"m\",\"picture\":\"http://p\",\"reward_id\":\"r7\"}");
		// The reward_id given in the call is the only field sent back with onStoryPublished.
		assertEquals(Arrays.asList("onStoryPublished {\"reward_id\":\"r7\"}"), out);
	}

	@Test
	public void requestSentThroughTheDialogOrAtOnce() throws Exception
	{
		JSONObject sentRequest = sent(loggedIn(GIFT), "onRequestSent");
		assertEquals("[\"1002\",\"1003\"]", sentRequest.getJSONArray("selectedFriends").toString());
		// The request id comes from the page's redirect and must be all digits.
		assertTrue(sentRequest.getString("fb_request_id").matches("\\d+"));
		assertEquals("request", sentRequest.getString("type"));
		// An invite with no friends and isSendGift 2 sends onRequestSent at once, of type invite
		// and without a request id.
		JSONObject invite = sent(host.play("SendRequestWithDataSN {\"friends\":[],\"title\":\"t\",\"message\":\"m\",\"bonus\":\"0\",\"isSendGift\":\"2\",\"enableSocialRequests\":\"0\"}"), "onRequestSent");
		assertEquals("invite", invite.getString("type"));
		assertFalse(invite.has("fb_request_id"));
	}

	@Test
	public void requestClosedOrIncompleteIsCanceled() throws Exception
	{
		host.play("LoginSN {}");
		// A request without its other fields is reported as canceled even though the page was not
		// closed.
		assertEquals(Arrays.asList("onRequestCanceled null"), host.play("SendRequestWithDataSN {\"friends\":[],\"title\":\"t\"}"));
		host.accept = false;
		assertEquals(Arrays.asList("onRequestCanceled null"), host.play(GIFT));
	}

	@Test
	public void inviteAFriendOpensTheRequestsPageAndSendsNothing() throws Exception
	{
		assertEquals(Collections.emptyList(), loggedIn("RequestFriendSN {\"title\":\"Join\",\"message\":\"Play\"}"));
		// The requests page stays open as the latest dialog, and nothing is sent.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
	}

	@Test
	public void deleteARequest() throws Exception
	{
		// The fbid from the call comes back unchanged once the object is deleted.
		assertEquals(Arrays.asList("onRequestDeleted {\"fbid\":\"7001_1001\"}"), loggedIn("DeleteRequestSN {\"fbid\":\"7001_1001\"}"));
	}

	@Test
	public void loginPageClosedIsALoginError() throws Exception
	{
		host.accept = false;
		// Closing the login page gives onLoginError with null parameters.
		assertEquals(Arrays.asList("onLoginError null"), host.play("LoginSN {}"));
	}

	@Test
	public void noSavedLoginOrBadInviteSendsNothing() throws Exception
	{
		assertEquals(Collections.emptyList(), host.play("CheckIfLoggedInSN {}"));
		// An invite value other than "0" or "1" sends nothing.
		assertEquals(Collections.emptyList(), loggedIn("GetFriendsSN {\"invite\":\"yes\"}"));
	}

	@Test
	public void failedFriendsRequestShowsTheErrorDialog() throws Exception
	{
		// Asking for friends without a login fails, and the only output is the error dialog, read
		// back by the host as "dialog Title: message".
		assertEquals(Arrays.asList("dialog Error: Please check your Internet connection and try again."), host.play("GetFriendsSN {\"invite\":\"0\"}"));
	}
}
