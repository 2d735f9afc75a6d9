/*
 * Answers every http(s) request of the JVM in-process once install() has run. Graph calls go
 * through Connection to graph(), which reads users from graph.json, keeps tokens, grants and
 * object ids in static maps, and serves picture.png; answerPage turns a page URL into the redirect
 * that ends it. All state is static and shared by every caller.
 */
package facebookserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's servers and pages, which can't be reached here. install() makes every
 * http(s) URL of this JVM answer in-process: the Graph API from the small social graph in
 * graph.json beside this file (users with name, friends, whether they play the game and have a
 * picture; the player; objects already on the server), and pictures with picture.png. For a
 * Facebook page (login, permissions, feed, app requests), answerPage computes the redirect the page
 * ends with, as a player who accepts or closes it.
 */
public class FacebookServer extends URLStreamHandler
{
	private static final String SUCCESS = "fbconnect://success";
	private static JSONObject users;
	private static String player;
	private static final Map<String, String> tokenUsers = new HashMap<String, String>();
	private static final Map<String, Set<String>> grants = new HashMap<String, Set<String>>();
	private static final Set<String> objects = new HashSet<String>();
	private static byte[] picture;
	private static long lastId = 900000;

	public static synchronized void install() throws Exception
	{
		if (users != null)
			return;
		JSONObject graph = new JSONObject(new String(read(FacebookServer.class.getResourceAsStream("graph.json")), StandardCharsets.UTF_8));
		users = graph.getJSONObject("users");
		player = graph.getString("player");
		JSONArray known = graph.getJSONArray("objects");
		for (int i = 0; i < known.length(); i++)
			objects.add(known.getString(i));
		picture = read(FacebookServer.class.getResourceAsStream("picture.png"));
		// The JVM lets this factory be set only once and throws an Error on a second try, which is
		// why the users check above makes repeat calls return early.
		URL.setURLStreamHandlerFactory(protocol -> protocol.startsWith("http") ? new FacebookServer() : null);
	}

	/** The redirect that ends the page opened at pageUrl: accepted, or closed by the player. */
	public static synchronized String answerPage(String pageUrl, boolean accept)
	{
		if (!accept)
			return "fbconnect://cancel";
		URI page = URI.create(pageUrl);
		Map<String, String> p = parameters(page.getRawQuery());
		String user = p.containsKey("access_token") ? userOf(p) : player;
		String dialog = page.getPath().substring(page.getPath().lastIndexOf('/') + 1);
		if (dialog.equals("oauth"))
		{
			Set<String> granted = grants.computeIfAbsent(user, u -> new LinkedHashSet<String>());
			for (String scope : p.getOrDefault("scope", "").split(","))
				if (!scope.isEmpty() && !declines(user).contains(scope))
					granted.add(scope);
			String token = "token" + newId();
			tokenUsers.put(token, user);
			return SUCCESS + "#access_token=" + token + "&expires_in=5184000";
		}
		if (dialog.equals("feed"))
			return SUCCESS + "?post_id=" + newObject(user + "_");
		if (dialog.equals("apprequests"))
		{
			String request = newObject("");
			String answer = SUCCESS + "?request=" + request;
			String[] to = p.getOrDefault("to", "").split(",");
			for (int i = 0; i < to.length; i++)
				if (!to[i].isEmpty())
				{
					objects.add(request + "_" + to[i]);
					answer += "&to%5B" + i + "%5D=" + to[i];
				}
			return answer;
		}
		return SUCCESS;
	}

	@Override
	protected URLConnection openConnection(URL url)
	{
		return new Connection(url);
	}

	/** Answers one Graph call: a JSONObject, or the picture's bytes. */
	private static synchronized Object graph(String method, String path, Map<String, String> p) throws Exception
	{
		String[] at = path.replaceFirst("^/*(v\\d+\\.\\d+/+)?", "").split("/");
		if (at[0].equals("me"))
			at[0] = userOf(p);
		JSONObject user = users.optJSONObject(at[0]);
		// Any POST succeeds with a fresh id, whatever its path or fields, unlike the Graph API,
		// which checks them.
		if (method.equals("POST"))
			return new JSONObject().put("id", newObject(""));
		if (method.equals("DELETE"))
		{
			if (!objects.remove(at[0]))
				throw new IllegalArgumentException("Unsupported delete request: unknown object " + at[0]);
			return new JSONObject().put("success", true);
		}
		if (at.length == 1)
			return user == null ? new JSONObject().put("id", at[0]) : new JSONObject().put("id", at[0]).put("name", user.getString("name"));
		if (user == null)
			throw new IllegalArgumentException("Unknown user " + at[0]);
		JSONArray data = new JSONArray();
		switch (at[1])
		{
		case "picture":
			return picture;
		case "permissions":
			for (String scope : grants.getOrDefault(at[0], new HashSet<String>()))
				data.put(new JSONObject().put("permission", scope).put("status", "granted"));
			for (String scope : declines(at[0]))
				data.put(new JSONObject().put("permission", scope).put("status", "declined"));
			break;
		case "friends":
		case "invitable_friends":
			boolean playing = at[1].equals("friends");
			JSONArray friends = user.getJSONArray("friends");
			for (int i = 0; i < friends.length(); i++)
			{
				String id = friends.getString(i);
				JSONObject friend = users.getJSONObject(id);
				if (friend.getBoolean("plays") != playing)
					continue;
				JSONObject entry = new JSONObject().put("id", id).put("name", friend.getString("name"));
				if (!playing)
					entry.put("picture", new JSONObject().put("data", new JSONObject().put("is_silhouette", !friend.getBoolean("picture")).put("url", "http://graph.facebook.com/" + id + "/picture")));
				data.put(entry);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown path " + path);
		}
		return new JSONObject().put("data", data);
	}

	private static String userOf(Map<String, String> p)
	{
		String user = tokenUsers.get(p.get("access_token"));
		if (user == null)
			throw new IllegalArgumentException("Invalid OAuth access token.");
		return user;
	}

	private static List<String> declines(String user)
	{
		List<String> declined = new ArrayList<String>();
		JSONArray listed = users.optJSONObject(user).optJSONArray("declines");
		for (int i = 0; listed != null && i < listed.length(); i++)
			declined.add(listed.optString(i));
		return declined;
	}

	private static String newObject(String prefix)
	{
		String id = prefix + newId();
		objects.add(id);
		return id;
	}

	private static long newId()
	{
		return ++lastId;
	}

	static Map<String, String> parameters(String query)
	{
		Map<String, String> p = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.contains("="))
					p.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return p;
	}

	private static byte[] read(InputStream in) throws IOException
	{
		try (InputStream stream = in)
		{
			return stream.readAllBytes();
		}
	}

	/** One HTTP exchange, answered when the caller first asks for the response. */
	private static class Connection extends HttpURLConnection
	{
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private byte[] answer;

		Connection(URL url)
		{
			super(url);
		}

		@Override
		public void connect()
		{
			// No socket is opened here, unlike a real HttpURLConnection; the answer is computed
			// only when respond first runs.
			connected = true;
		}

		@Override
		public void disconnect()
		{
		}

		@Override
		public boolean usingProxy()
		{
			return false;
		}

		@Override
		public OutputStream getOutputStream()
		{
			return body;
		}

		@Override
		public int getResponseCode() throws IOException
		{
			respond();
			return responseCode;
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			if (getResponseCode() >= 400)
				throw new IOException("HTTP " + responseCode + " for " + url);
			return new ByteArrayInputStream(answer);
		}

		@Override
		public InputStream getErrorStream()
		{
			return responseCode >= 400 ? new ByteArrayInputStream(answer) : null;
		}

		private void respond() throws IOException
		{
			if (answer != null)
				return;
			try
			{
				answer = answer();
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		private byte[] answer() throws IOException, JSONException
		{
			Map<String, String> p = parameters(url.getQuery());
			p.putAll(form());
			Object result;
			if (p.containsKey("batch"))
			{
				JSONArray batch = new JSONArray(p.get("batch"));
				JSONArray results = new JSONArray();
				for (int i = 0; i < batch.length(); i++)
				{
					JSONObject call = batch.getJSONObject(i);
					URI relative = URI.create(call.getString("relative_url"));
					Map<String, String> cp = new HashMap<String, String>(p);
					cp.putAll(parameters(relative.getRawQuery()));
					cp.putAll(parameters(call.optString("body", null)));
					Object[] one = call(call.getString("method"), relative.getPath(), cp);
					results.put(new JSONObject().put("code", one[0]).put("body", one[1].toString()));
				}
				result = results;
				responseCode = 200;
			}
			else
			{
				Object[] one = call(method, url.getPath(), p);
				responseCode = (Integer)one[0];
				result = one[1];
			}
			return result instanceof byte[] ? (byte[])result : result.toString().getBytes(StandardCharsets.UTF_8);
		}

		private static Object[] call(String method, String path, Map<String, String> p)
		{
			try
			{
				return new Object[] { 200, graph(method, path, p) };
			}
			catch (Exception e)
			{
				JSONObject error = new JSONObject();
				try
				{
					error.put("error", new JSONObject().put("message", e.getMessage()).put("type", "GraphMethodException").put("code", 100));
				}
				catch (Exception ignored)
				{
				}
				return new Object[] { 400, error };
			}
		}

		/** The request body's fields: url-encoded or multipart, gzipped or not. */
		private Map<String, String> form() throws IOException
		{
			byte[] sent = body.toByteArray();
			if ("gzip".equals(getRequestProperty("Content-Encoding")) && sent.length > 0)
				sent = read(new GZIPInputStream(new ByteArrayInputStream(sent)));
			String text = new String(sent, StandardCharsets.UTF_8);
			String type = String.valueOf(getRequestProperty("Content-Type"));
			if (!type.contains("boundary="))
				return parameters(text);
			Map<String, String> p = new HashMap<String, String>();
			Matcher part = Pattern.compile("name=\"([^\"]*)\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)), Pattern.DOTALL).matcher(text);
			while (part.find())
				p.put(part.group(1), part.group(2));
			return p;
		}
	}
}
