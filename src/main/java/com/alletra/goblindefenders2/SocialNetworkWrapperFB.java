/*
 * Connects the game's native side to the Facebook SDK: each public method takes a JSONObject of
 * parameters from native code, starts a session action, Graph API request or dialog, and reports
 * the outcome later by sending a named message with a JSONObject through AndroidNDKHelper. Login
 * runs through LoginSN or CheckIfLoggedInSN, whose status callbacks, once the active session
 * opens, fetch the granted permissions and call GetUserInfoFacebook, which reports the user and
 * downloads the profile picture. The activity is held in a static field set by the constructor, so
 * the static helpers rely on an instance having been constructed first. Two static flags stop
 * duplicate friend-list requests, and a static field holds the most recent permission callback.
 */
package com.alletra.goblindefenders2;

import android.os.Bundle;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.alletra.gd2utils.PictureDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworkWrapperFB
{
	/**
	 * Log tag; only the login-failure branch of statusCallback uses it, while the other log calls
	 * pass literal tags.
	 */
	static String TAG = "SocialNetworkWrapperFB";
	/**
	 * Static so that the static GetUserInfoFacebook and DeletePicture can reach it; each new
	 * instance overwrites it, and it stays null until the first instance is constructed.
	 */
	private static GoblinDefenders m_activity = null;
	
	/**
	 * Read permissions asked for by the interactive login in LoginSN; CheckIfLoggedInSN asks only
	 * for public_profile.
	 */
	private static final List<String> basicPermissionsFB = Arrays.asList(new String[] { "public_profile", "user_friends" });

	/**
	 * Supplied by the activity; PostStorySN hands it the native share dialog call so that dialog's
	 * result is tracked through the activity lifecycle.
	 */
	private UiLifecycleHelper uiHelper;

	SocialNetworkWrapperFB(GoblinDefenders activity, UiLifecycleHelper uiHlpr)
	{
		m_activity = activity;
		uiHelper = uiHlpr;
	}

	/**
	 * Builds a session for the app id from the string resources and makes it the active one
	 * without opening it; LoginSN calls this only when no session is active and opens the session
	 * itself.
	 */
	void createSession()
	{
		Session session = new Session.Builder(m_activity).setApplicationId(m_activity.getString(R.string.facebook_app_id)).setTokenCachingStrategy(null).build();

		Session.setActiveSession(session);
	}

	/**
	 * Status callback for the interactive login. A closed or failed state clears the active
	 * session's token, detaches this callback, drops the active session and reports onLoginError;
	 * an opened state fetches the user info and the permission list. Other states, such as
	 * opening, are ignored.
	 */
	Session.StatusCallback statusCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (state == SessionState.CLOSED_LOGIN_FAILED || state == SessionState.CLOSED)
			{
				if (Session.getActiveSession() != null)
				{
					// The token is cleared and the callback removed before the active session is
					// set to null, because after that getActiveSession() no longer returns this
					// session.
					Session.getActiveSession().closeAndClearTokenInformation();
					Session.getActiveSession().removeCallback(statusCallback);
					Session.setActiveSession(null);
				}
				Log.d(TAG, "onLoginError");
				AndroidNDKHelper.SendMessageWithParameters("onLoginError", null);
			}
			else if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED)
			{
				// Checked because the active session may already have been cleared, for instance
				// by LogoutSN, before this callback runs.
				if (Session.getActiveSession() != null)
				{
					// Detached first so later state changes of this session, such as a token
					// update, do not repeat the user-info and permission requests.
					Session.getActiveSession().removeCallback(statusCallback);
					GetUserInfoFacebook();

					// /me/permissions returns a data array of permission and status entries; every
					// entry whose status is not declined is reported, so public_profile granted
					// and user_friends declined yields {"granted":["public_profile"]} as
					// onGetPermissions.
					Request.newGraphPathRequest(session, "/me/permissions", new Request.Callback()
					{
						@Override
						public void onCompleted(Response response)
						{
							try
							{
								// If the response carries no graph object, the resulting exception
								// is only printed and no onGetPermissions message is sent.
								JSONObject responseJSON = response.getGraphObject().getInnerJSONObject();
								JSONArray grantedPermissions = new JSONArray();
								JSONArray permissionsData = responseJSON.getJSONArray("data");

								for (int i = 0; i < permissionsData.length(); i++)
								{
									JSONObject permission = (JSONObject)permissionsData.get(i);
									if (!permission.getString("status").equals("declined"))
									{
										String permName = permission.getString("permission");
										grantedPermissions.put(permName);
									}
								}

								JSONObject back = new JSONObject();
								back.put("granted", grantedPermissions);
								AndroidNDKHelper.SendMessageWithParameters("onGetPermissions", back);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

						}
					}).executeAsync();
				}
			}
		}
	};

	// check if logged in
	public void CheckIfLoggedInSN(JSONObject prms)
	{
		// Opens the session without login UI and with only public_profile, so it can succeed only
		// from an existing token. Nothing is returned here; on success reloginCallback sends
		// onGetPermissions and the user info, and no message at all is sent when the session does
		// not open.
		List<String> permissions = Arrays.asList(new String[] { "public_profile" });

		Session.openActiveSession(m_activity, false, permissions, reloginCallback);
	}

	/**
	 * Status callback for the silent check; unlike statusCallback it has no branch for closed or
	 * failed states, so a failed check sends no onLoginError.
	 */
	Session.StatusCallback reloginCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED)
			{
				if (Session.getActiveSession() != null)
				{
					// Detached before the request so later state changes of the session do not
					// start another permissions fetch.
					Session.getActiveSession().removeCallback(reloginCallback);

					Request.newGraphPathRequest(session, "/me/permissions", new Request.Callback()
					{
						@Override
						public void onCompleted(Response response)
						{
							try
							{
								JSONObject responseJSON = response.getGraphObject().getInnerJSONObject();
								if (responseJSON != null)
								{
									JSONArray grantedPermissions = new JSONArray();
									JSONArray permissionsData = responseJSON.getJSONArray("data");

									List<String> readPerms = new ArrayList<String>();
									List<String> writePerms = new ArrayList<String>();

									for (int i = 0; i < permissionsData.length(); i++)
									{
										JSONObject permission = (JSONObject)permissionsData.get(i);
										// An entry counts as granted unless its status is exactly
										// declined, so any other status value is reported as
										// granted.
										if (!permission.getString("status").equals("declined"))
										{
											String permName = permission.getString("permission");
											grantedPermissions.put(permName);

											if (permName.startsWith("publish"))
												writePerms.add(permName);
											else
												readPerms.add(permName);
										}
									}

									JSONObject back = new JSONObject();
									back.put("granted", grantedPermissions);

									AndroidNDKHelper.SendMessageWithParameters("onGetPermissions", back);

									// In this path the user-info request starts only after the
									// permissions response has been handled, whereas
									// statusCallback starts both requests at once.
									SocialNetworkWrapperFB.GetUserInfoFacebook();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								// The session is open even when its permissions can't be read.
								SocialNetworkWrapperFB.GetUserInfoFacebook();
							}

						}

					}).executeAsync();

				}
			}
		}
	};

	/**
	 * Creates a session only when none is active, then opens it with the login UI unless it is
	 * already open. When the session is already open nothing is sent back, so a repeated call
	 * produces no login messages.
	 */
	public void LoginSN(JSONObject prms)
	{
		if (Session.getActiveSession() == null)
			createSession();

		if (!Session.getActiveSession().isOpened())
			Session.openActiveSession(m_activity, true, basicPermissionsFB, statusCallback);
	}

	/**
	 * Requests /me for the active session. On success it sends the same JSON (id, name, a fixed
	 * userSex of "0", and a 168x168 picture URL built from the id) as both onLoginSuccessful and
	 * onGotUserInfo, deletes any cached picture for the user, then downloads the new one.
	 */
	public static void GetUserInfoFacebook()
	{
		// make request to the /me API
		Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback()
		{

			// callback after Graph API response with user object
			@Override
			public void onCompleted(GraphUser user, Response response)
			{
				if (response != null && user != null)
				{
					JSONObject back = new JSONObject();
					try
					{
						back.put("id", user.getId());
						back.put("name", user.getName());
						back.put("userSex", "0");
						back.put("photoUrl", "http://graph.facebook.com/" + user.getId() + "/picture?width=168&height=168");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					AndroidNDKHelper.SendMessageWithParameters("onLoginSuccessful", back);
					AndroidNDKHelper.SendMessageWithParameters("onGotUserInfo", back);

					String url = "http://graph.facebook.com/" + user.getId() + "/picture?width=168&height=168";
					try
					{
						JSONObject prms = new JSONObject();
						// The profile picture is stored under the name profile plus the id, e.g.
						// profile12345 for id 12345; deleting it first removes both the file and
						// the native cache entry so the fresh download replaces them.
						prms.put("id", "profile" + user.getId());
						SocialNetworkWrapperFB.DeletePicture(prms);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// Runs asynchronously; the array passes the file name, the picture URL and the
					// message name onProfilePictureReady to the downloader.
					new PictureDownloader(m_activity).execute(new String[] { "profile" + user.getId(), url, "onProfilePictureReady" });

				}
				else
				{
					// No message reaches the native side in this branch, not even onLoginError;
					// the user only sees the connection error dialog.
					m_activity.showDialog(m_activity.getString(R.string.error), m_activity.getString(R.string.check_internets));
				}
			}
		}).executeAsync();
	}

	/**
	 * Clears the token and drops the active session without sending any message; a session must be
	 * active, as getActiveSession() is used directly.
	 */
	public void LogoutSN(JSONObject prms)
	{
		Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	public void GetUserInfoSN(JSONObject prms)
	{

	}

	/**
	 * Reads invite as an integer string; a value above zero asks for invitable friends, which
	 * include picture data, and any other number asks for /me/friends. A missing or non-numeric
	 * invite ends the call with no message. The reply, onGotFriends, maps each friend id to the
	 * name or, for invitable friends with a real photo, to an object with uid, url and name.
	 */
	public void GetFriendsSN(JSONObject prms)
	{
		// read invite key
		boolean invite = false;
		try
		{
			// For example "1" selects invitable friends, "0" or "-3" selects the plain list, and
			// "yes" throws NumberFormatException and returns.
			invite = Integer.parseInt(prms.getString("invite")) > 0;
		}
		catch (NumberFormatException | JSONException e2)
		{
			e2.printStackTrace();
			return;
		}

		// Copied to a final variable so the anonymous callback below can read it.
		final boolean invitable = invite;

		// request friends
		if (Session.getActiveSession() != null)
		{
			if (!invitable)
			{
				// Each kind is single-flight: while one request of that kind is pending, another
				// call returns silently. The flag is set before the request starts and cleared
				// only in its callback, so it stays set if the request never completes.
				if (getFriendNotInviteActive)
					return;
				getFriendNotInviteActive = true;
			}
			else
			{
				if (getFriendInviteActive)
					return;
				getFriendInviteActive = true;
			}

			Request r = new Request(Session.getActiveSession(), invitable ? "me/invitable_friends" : "/me/friends", null, HttpMethod.GET, new Request.Callback()
			{
				@Override
				public void onCompleted(Response response)
				{
					// The in-flight flag is cleared first, so it resets even when parsing below fails.
					if (!invitable)
						getFriendNotInviteActive = false;
					else
						getFriendInviteActive = false;

					try
					{
						JSONObject friends = new JSONObject();
						JSONArray users = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

						for (int i = 0; i < users.length(); i++)
						{
							JSONObject f = (JSONObject)users.get(i);
							String fid = f.getString("id");
							String fname = f.getString("name");
							// An invitable friend whose picture is a real photo is stored as an
							// object; a silhouette falls through to the plain id-to-name entry
							// below. An entry lacking picture or data throws JSONException, which
							// the catch handles.
							if (invitable)
							{

								JSONObject pic = f.getJSONObject("picture");
								if (pic != null)
								{
									JSONObject data = pic.getJSONObject("data");
									if (data != null)
									{
										boolean is_silh = data.getBoolean("is_silhouette");
										if (!is_silh)
										{
											String url = data.getString("url");
											JSONObject friendInfo = new JSONObject();
											friendInfo.put("uid", fid);
											friendInfo.put("url", url);
											friendInfo.put("name", fname);
											friends.put(fid, friendInfo);
											continue;
										}
									}
								}
							}

							friends.put(fid, fname);
						}
						// The request's invite value is echoed in the reply because both kinds of
						// request answer with the same onGotFriends message.
						friends.put("invite", prms.getString("invite"));
						AndroidNDKHelper.SendMessageWithParameters("onGotFriends", friends);
					}
					catch (Exception e)
					{
						// Failure handling differs by kind: the plain list shows the connection
						// error dialog and sends nothing, while the invitable list still sends
						// onGotFriends holding only the invite key, as an empty result.
						if (!invitable)
						{
							e.printStackTrace();
							m_activity.showDialog(m_activity.getString(R.string.error), m_activity.getString(R.string.check_internets));
						}
						else
						{
							try
							{
								JSONObject friends = new JSONObject();
								friends.put("invite", prms.getString("invite"));
								AndroidNDKHelper.SendMessageWithParameters("onGotFriends", friends);
							}
							catch (JSONException e1)
							{
								e1.printStackTrace();
							}
						}
					}

				}
			});
			r.executeAsync();
		}
	}

	/**
	 * Set in GetFriendsSN while a request of that kind is in flight, and cleared at the start of
	 * that request's callback.
	 */
	private static boolean getFriendInviteActive = false;
	private static boolean getFriendNotInviteActive = false;

	/**
	 * Works only when the active session is open; otherwise nothing is sent. A permission starting
	 * with publish goes through requestNewPublishPermissions and reports onGetPermission or
	 * onGetPermissionError; any other goes through requestNewReadPermissions and reports only
	 * success. Both replies echo the incoming prms, so the native side sees which permission was
	 * asked for.
	 */
	public void RequestPermissionSN(final JSONObject prms)
	{
		Session s = Session.getActiveSession();
		if (s != null && s.isOpened())
		{
			try
			{
				String perm = prms.getString("permission");
				// For example publish_actions takes the publish branch and user_friends takes the
				// read branch.
				if (perm.startsWith("publish"))
				{
					// Each callback removes itself from its session once it has reported. The static
					// field only holds the latest one; a second request made before the first
					// completes overwrites it.
					lastCallback = new Session.StatusCallback()
					{

						@Override
						public void call(Session session, SessionState state, Exception exception)
						{
							if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED)
							{
								session.removeCallback(this);
								AndroidNDKHelper.SendMessageWithParameters("onGetPermission", prms);
							}
							else
							{
								session.removeCallback(this);
								AndroidNDKHelper.SendMessageWithParameters("onGetPermissionError", prms);
							}
						}
					};

					s.requestNewPublishPermissions(new Session.NewPermissionsRequest(m_activity, perm).setCallback(lastCallback));
				}
				else
				{
					// Unlike the publish callback, this one stays attached when the state is not
					// opened and sends no error message.
					lastCallback = new Session.StatusCallback()
					{

						@Override
						public void call(Session session, SessionState state, Exception exception)
						{
							if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED)
							{
								session.removeCallback(this);
								AndroidNDKHelper.SendMessageWithParameters("onGetPermission", prms);
							}
						}

					};

					s.requestNewReadPermissions(new Session.NewPermissionsRequest(m_activity, perm).setCallback(lastCallback));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static Session.StatusCallback lastCallback;

	public void CheckIfJoinedGroupsSN(JSONObject prms)
	{
	}

	public void GetAllFriendsSN(JSONObject prms)
	{
	}

	/**
	 * Makes no Facebook call: it echoes the group value back at once as onJoinedGroup, and a
	 * missing group key sends nothing.
	 */
	public void JoinGroupSN(JSONObject prms)
	{
		try
		{
			String group = prms.getString("group");
			JSONObject back = new JSONObject();
			back.put("group", group);
			AndroidNDKHelper.SendMessageWithParameters("onJoinedGroup", back);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows the requests dialog with the given title and message and no recipient list; the result
	 * is only logged, so the native side gets no message either way. A missing title or message
	 * ends the call before any dialog is built.
	 */
	public void RequestFriendSN(JSONObject prms)
	{
		String title = "";
		String message = "";
		try
		{
			title = prms.getString("title");
			message = prms.getString("message");
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			return;
		}
		Bundle param = new Bundle();
		param.putString("title", title);
		param.putString("message", message);

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(m_activity, Session.getActiveSession(), param)).setOnCompleteListener(new WebDialog.OnCompleteListener()
		{
			@Override
			public void onComplete(Bundle values, FacebookException error)
			{
				if (error == null)
				{
					// Get the request ID.
					final String requestId = values.getString("request");
					if (requestId != null)
					{
						Log.d("FB", "Request Sent: " + requestId);
					}
				}
			}

		}).build();
		requestsDialog.show();
	}

	/**
	 * Sends a Graph DELETE on the object id given as fbid and echoes prms as onRequestDeleted once
	 * any response arrives. The callback does not inspect the response, so a failed delete is
	 * reported the same way.
	 */
	public void DeleteRequestSN(JSONObject prms)
	{
		String fbid = "";
		try
		{
			fbid = prms.getString("fbid");

			Request r = new Request(Session.getActiveSession(), fbid, null, HttpMethod.DELETE, new Request.Callback()
			{
				@Override
				public void onCompleted(Response response)
				{
					AndroidNDKHelper.SendMessageWithParameters("onRequestDeleted", prms);
				}
			});
			r.executeAsync();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	public void DeleteAppRequestsSN(JSONObject prms)
	{

	}

	/**
	 * Reads title, store, picture, message and game; a missing key ends the call with no message.
	 * The native share dialog is used when the installed Facebook app supports it, with its result
	 * tracked through uiHelper and no message sent here. Otherwise it falls back to the web feed
	 * dialog, whose listener reports onStoryPublished or onShareDialogClosed.
	 */
	public void PostStorySN(JSONObject prms)
	{
		String title = "";
		String store = "";
		String imgLink = "";
		String description = "";
		String market = "";

		try
		{
			title = prms.getString("title");
			store = prms.getString("store");
			imgLink = prms.getString("picture");
			description = prms.getString("message");
			market = prms.getString("game");

		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			return;
		}

		// If the Facebook app is installed and we can present the share dialog
		boolean canPresentShareDialog = FacebookDialog.canPresentShareDialog(m_activity.getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
		if (canPresentShareDialog)
		{
			// Keys map as store to link, title to name, game to caption, picture to picture and
			// message to description; the feed dialog below uses the same mapping.
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(m_activity).setLink(store).setName(title).setCaption(market).setPicture(imgLink).setDescription(description).build();

			uiHelper.trackPendingDialogCall(shareDialog.present());
		}

		// Otherwise present the feed dialog
		else
		{
			Bundle params = new Bundle();
			params.putString("link", store);
			params.putString("name", title);
			params.putString("caption", market);
			params.putString("picture", imgLink);
			params.putString("description", description);

			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(m_activity, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener()
			{

				@Override
				public void onComplete(Bundle values, FacebookException error)
				{
					if (error == null)
					{
						// When the story is posted, echo the success
						// and the post Id.
						final String postId = values.getString("post_id");
						if (postId != null)
						{
							Log.d("FB", "Posted story, id: " + postId);
							AndroidNDKHelper.SendMessageWithParameters("onStoryPublished", null);
						}
						else
						{
							// User clicked the Cancel button
							Log.d("FB", "User canceled story publishing.");
							AndroidNDKHelper.SendMessageWithParameters("onShareDialogClosed", null);
						}
					}
					else if (error instanceof FacebookOperationCanceledException)
					{
						// User clicked the "x" button
						Log.d("FB", "User canceled story publishing.");
						AndroidNDKHelper.SendMessageWithParameters("onShareDialogClosed", null);
					}
					else
					{
						// Generic, ex: network error
						Log.d("FB", "Error posting story");
						AndroidNDKHelper.SendMessageWithParameters("onShareDialogClosed", null);
					}
				}

			}).build();
			feedDialog.show();
		}
	}

	/**
	 * Takes a JSON array of ids, fetches the whole /me/friends list and replies onGetUsersInfo
	 * with name, uid and a fixed userSex "0" for each friend whose id was requested; requested ids
	 * that are not among the friends are left out.
	 */
	public void GetFriendsInfoSN(JSONObject prms)
	{
		String flist = "";
		try
		{
			// join quotes string elements and replace strips the quotes, so ["12","34"] becomes
			// 12,34 and then the list [12, 34]. An empty array yields a list holding one empty
			// string, which matches no friend.
			flist = ((JSONArray)prms.get("friends")).join(",").replace("\"", "");
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			return;
		}

		final List<String> userIds = Arrays.asList(flist.split(","));

		Request r = new Request(Session.getActiveSession(), "/me/friends", null, HttpMethod.GET, new Request.Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				try
				{
					JSONArray usersInfoArr = new JSONArray();
					JSONArray friends = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

					// keep only the requested friends
					for (int i = 0; i < friends.length(); i++)
					{
						JSONObject f = (JSONObject)friends.get(i);
						String fid = f.getString("id");
						if (userIds.contains(fid))
						{
							JSONObject userInfo = new JSONObject();
							String fname = f.getString("name");
							userInfo.put("name", fname);
							userInfo.put("uid", fid);
							userInfo.put("userSex", "0");
							usersInfoArr.put(userInfo);
						}
					}

					JSONObject usersInfoDict = new JSONObject();
					usersInfoDict.put("usersInfo", usersInfoArr);
					AndroidNDKHelper.SendMessageWithParameters("onGetUsersInfo", usersInfoDict);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any failure, including a response without a graph object, shows the
					// connection error dialog and sends no onGetUsersInfo.
					m_activity.showDialog(m_activity.getString(R.string.error), m_activity.getString(R.string.check_internets));
				}
			}
		});
		r.executeAsync();
	}

	/**
	 * Posts an Open Graph story in two steps: it creates an object of type og_obj by POSTing to
	 * me/objects/ plus og_obj, then objectCallback POSTs an action to og_path that refers to the
	 * new object id. onStoryPublished is sent only after the action post succeeds, and errors at
	 * either step are only logged. A missing og_path, og_objId, og_obj, title, url, message or
	 * picture throws JSONException to the caller.
	 */
	public void PostStoryOGFB(JSONObject prms) throws JSONException
	{

		Log.i("FB-java", "PostStoryOGFB start...");

		String og_path = prms.getString("og_path");
		String og_objId = prms.getString("og_objId");
		String og_obj = prms.getString("og_obj");

		final RequestBatch requestBatch = new RequestBatch();
		final JSONObject jsonBack = new JSONObject();
		try
		{
			String reward_id = prms.getString("reward_id");
			// When reward_id is absent, jsonBack stays empty and onStoryPublished carries an empty
			// object.
			jsonBack.put("reward_id", reward_id);
		}
		catch (JSONException e)
		{
			// reward_id is optional
		}

		// Create the callback for the action post

		Request.Callback actionsCallback = new Request.Callback()
		{
			public void onCompleted(Response response)
			{
				FacebookRequestError error = response.getError();
				if (error != null)
				{
					Log.e("FB-java", "FB Graph Post Error =>" + error.getErrorMessage());
				}
				else
				{
					AndroidNDKHelper.SendMessageWithParameters("onStoryPublished", jsonBack);
					Log.i("FB-java", "FB Graph Post all ok => " + response.toString());
				}
			}
		};

		// Create the callback for the object post; posts the action once the object id is known
		Request.Callback objectCallback = new Request.Callback()
		{
			public void onCompleted(Response response)
			{
				FacebookRequestError error = response.getError();
				if (error != null)
				{
					Log.e("FB-java", "FB Open Graph Error =>" + error.getErrorMessage());
				}
				else
				{
					Log.i("FB-java", "all ok => " + response.toString());
					String objectId = null;
					try
					{
						objectId = response.getGraphObject().getInnerJSONObject().getString("id");
					}
					catch (Exception e)
					{
						Log.e("FB-java", "FB Graph response JSON error " + e.getMessage());
						return;
					}
					if (objectId != null)
					{
						// Create a bundle for the object action
						Bundle action = new Bundle();
						// The object id goes under a property named by og_objId; for example
						// og_objId "level" with new object id 987 sends level=987.
						action.putString(og_objId, objectId);
						action.putString("fb:explicitly_shared", "true");

						RequestBatch actionBatch = new RequestBatch();
						actionBatch.add(new Request(Session.getActiveSession(), og_path, action, HttpMethod.POST, actionsCallback));
						actionBatch.executeAsync();
					} // objectId != null
				}
			}
		};

		JSONObject ogObject = new JSONObject();
		ogObject.put("type", prms.getString("og_obj"));
		ogObject.put("title", prms.getString("title"));
		ogObject.put("url", prms.getString("url"));
		ogObject.put("description", prms.getString("message"));
		ogObject.put("image", prms.getString("picture"));

		// Set the create action on the object
		ogObject.put("create_object", "true");
		ogObject.put("fbsdk:create_object", "true");

		// Create the data bundle for the object request
		final Bundle oParams = new Bundle();
		oParams.putString("object", ogObject.toString());

		// Create the object request
		Request objectRequest = new Request(Session.getActiveSession(), "me/objects/" + og_obj, oParams, HttpMethod.POST, objectCallback);
		// Add the object command to the batch command
		requestBatch.add(objectRequest);

		// Post the object and then on to action in the Request callback
		requestBatch.executeAsync();
	}

	/**
	 * Hands the uid and the activity to PictureManager; any exception, including a missing uid, is
	 * only printed.
	 */
	public void GetUserPictureSN(JSONObject prms)
	{
		try
		{
			String id = prms.getString("uid");
			PictureManager.addPicture(id, m_activity);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void DeletePictureSN(JSONObject prms)
	{
		DeletePicture(prms);
	}

	/**
	 * Static so GetUserInfoFacebook can call it. The file name is the id, e.g. profile12345, under
	 * the app's external files directory. deletePicFromCache with the absolute path is sent even
	 * when no file exists, and then the file is removed if present.
	 */
	private static void DeletePicture(JSONObject prms)
	{
		try
		{
			String id = prms.getString("id");

			if (id != null)
			{
				// If external storage is unavailable, getExternalFilesDir returns null and the
				// resulting exception is caught, so no message is sent.
				File f = new File(m_activity.getExternalFilesDir("").getAbsolutePath() + "/" + id);
				JSONObject dta = new JSONObject();
				dta.put("file", f.getAbsolutePath());
				AndroidNDKHelper.SendMessageWithParameters("deletePicFromCache", dta);
				if (f.exists())
					f.delete();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Delegates entirely to PictureManager.clear and sends no message.
	 */
	public void CancelAllDownloadsSN(JSONObject prms)
	{
		PictureManager.clear();
	}

	public void CheckAuthSN(JSONObject prms)
	{

	}

	/**
	 * Ignores its argument and asks for publish_actions through RequestPermissionSN, so the reply
	 * is onGetPermission or onGetPermissionError carrying {"permission":"publish_actions"}.
	 */
	public void RequestPublishPermissionFB(JSONObject prms)
	{
		try
		{
			JSONObject dt = new JSONObject();
			dt.put("permission", "publish_actions");
			this.RequestPermissionSN(dt);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads friends, title, message, bonus and isSendGift, and a missing key sends
	 * onRequestCanceled. An isSendGift of "-1" skips Facebook and reports straight through
	 * OnRequestSent. Otherwise enableSocialRequests decides: "1" shows the requests dialog and
	 * reports through OnRequestSent only once Facebook returns a request id, and any other value
	 * reports success at once without a dialog.
	 */
	public void SendRequestWithDataSN(final JSONObject prms)
	{
		JSONArray friends = null;
		String title = "";
		String message = "";
		String bonus = "";
		String isSendGift = "";
		try
		{
			friends = (JSONArray)prms.get("friends");
			title = (String)prms.get("title");
			message = (String)prms.get("message");
			bonus = (String)prms.get("bonus");
			isSendGift = (String)prms.get("isSendGift");
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			AndroidNDKHelper.SendMessageWithParameters("onRequestCanceled", null);
			return;
		}

		if (isSendGift.equals("-1"))
		{
			OnRequestSent(prms);
		}
		else
		{
			Bundle data = new Bundle();
			data.putString("bonus", bonus);
			data.putString("isSendGift", isSendGift);

			String flist = "";
			String enableSocialRequests = "";

			try
			{
				flist = friends.join(",").replace("\"", "");
				enableSocialRequests = (String)prms.get("enableSocialRequests");

			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
				AndroidNDKHelper.SendMessageWithParameters("onRequestCanceled", null);
				return;
			}

			Bundle param = new Bundle();
			param.putString("title", title);
			param.putString("message", message);
			param.putBundle("data", data);
			// to gets the friend ids comma separated, e.g. ["12","34"] becomes 12,34, by the same
			// joining as in GetFriendsInfoSN.
			param.putString("to", flist);

			if (enableSocialRequests.equals("1"))
			{
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(m_activity, Session.getActiveSession(), param)).setOnCompleteListener(new WebDialog.OnCompleteListener()
				{
					@Override
					public void onComplete(Bundle values, FacebookException error)
					{
						if (error == null)
						{
							// Get the request ID.
							try
							{
								final String requestId = values.getString("request");
								if (requestId != null)
								{
									Log.d("FB", "Request Sent: " + requestId);
									// The request id is added to the caller's prms object, which
									// OnRequestSent then copies into its reply as fb_request_id.
									prms.put("fb_request_id", requestId);
									OnRequestSent(prms);
								}
								else
								{
									Log.d("FB", "User canceled request.");
									AndroidNDKHelper.SendMessageWithParameters("onRequestCanceled", null);
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								AndroidNDKHelper.SendMessageWithParameters("onRequestCanceled", null);
							}
						}
						else if (error instanceof FacebookOperationCanceledException)
						{
							Log.d("FB", "User canceled request.");
							AndroidNDKHelper.SendMessageWithParameters("onRequestCanceled", null);
						}
						else
						{
							Log.d("FB", "Error sending request.");
							AndroidNDKHelper.SendMessageWithParameters("onRequestCanceled", null);
						}
					}

				}).build();
				requestsDialog.show();
			}
			else
			{
				Log.d("fb", "successful request is successful");
				OnRequestSent(prms);
			}
		}
	}

	/**
	 * Builds the onRequestSent reply from prms. friends, bonus and isSendGift are required, and a
	 * missing one means nothing is sent. requestsData, title, message, requestStatus and
	 * fb_request_id are copied when present, and the presence of put is passed on as the value
	 * "put".
	 */
	public void OnRequestSent(JSONObject prms)
	{
		try
		{
			JSONArray friends = (JSONArray)prms.get("friends");
			String bonus = (String)prms.get("bonus");
			String isSendGift = (String)prms.get("isSendGift");
			boolean put = prms.has("put");
			boolean fb = prms.has("fb_request_id");

			JSONObject obj = new JSONObject();
			obj.put("selectedFriends", friends);
			obj.put("bonus", bonus);
			obj.put("isSendGift", isSendGift);

			if (prms.has("requestsData"))
			{
				JSONArray requestsData = (JSONArray)prms.get("requestsData");
				obj.put("requestsData", requestsData);
			}

			if (prms.has("title"))
			{
				String title = (String)prms.get("title");
				obj.put("title", title);
			}

			if (prms.has("message"))
			{
				String message = (String)prms.get("message");
				obj.put("message", message);
			}

			if (prms.has("requestStatus"))
			{
				String status = (String)prms.get("requestStatus");
				obj.put("requestStatus", status);
			}

			if (fb)
				obj.put("fb_request_id", (String)prms.get("fb_request_id"));

			if (put)
				obj.put("put", "put");

			String type = "request";

			// For example "2" gives type invite, while "-1", "1" or any other value gives request.
			if (isSendGift.equals("2"))
				type = "invite";

			obj.put("type", type);
			AndroidNDKHelper.SendMessageWithParameters("onRequestSent", obj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

}
