/*
 * Part of the Facebook stand-in (not an SDK member the app calls): the small in-memory Graph that
 * Facebook.request and Facebook.dialog answer from. It answers exactly the calls the app makes
 * (com.calvetro.facebook.FacebookSDK, Me, FacebookAdapter, FacebookItem):
 *   GET  me                             -> {"id","name"} of the signed-in user
 *   GET  me/home (also me/feed)         -> {"data":[posts]}, newest update first; "since" (a
 *                                          Date.toGMTString() time) keeps posts updated after it;
 *                                          "limit" caps the count
 *   POST <post>/likes                   -> "true", the user now likes the post
 *   GET  <post>/likes + method=delete   -> "true", the user's like is removed
 *   POST <post>/comments + message      -> {"id"} of the new comment
 *   GET  <post>/comments [limit,offset] -> {"data":[comments], "count"}, oldest first
 *   GET  <comment>/comments + method=delete -> "true", that comment is removed
 *   GET  <album>/photos [limit]         -> {"data":[{"id","name","images":[{"source",...}]}]}
 * Anything else answers a GraphMethodException error. Likes and comments also move the post's
 * updated_time, so a delta update ("since") sees the change. Times are Graph's
 * "yyyy-MM-dd'T'HH:mm:ssZ" in UTC, e.g. 2012-05-01T12:00:00+0000.
 */
package com.facebook.android;

import android.os.Bundle;

import com.calvetro.mpp.data.Configuration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Graph as static state that is seeded once when the class loads, so it lives for the
 * whole process and is shared by every Facebook object and every sign-in. answer splits the path
 * into segments and picks a case by their count, the last segment and the request kind, changing
 * sPosts under the class lock. The private builders then turn posts, comments and photos into
 * Graph-style JSON.
 */
final class GraphStore
{
	static final String ME_ID = "100000000000001";
	static final String ME_NAME = "Pat Reader";

	private static final String ALEX_ID = "100000000000002";
	private static final String SAM_ID = "100000000000003";
	private static final String JO_ID = "100000000000004";
	/** The pictures are the stand-in content server's, at the address of the mpp-baseurl property. */
	private static final String IMG = Configuration.getProperty("mpp-baseurl").replaceAll("/mpp$", "") + "/img/fb/";
	private static final long HOUR = 60L * 60 * 1000;

	private static final class Comment
	{
		String id;
		String fromId;
		String fromName;
		String message;
		long created;
	}

	private static final class Post
	{
		String id;
		String fromId;
		String fromName;
		String type;
		String message;
		String name;
		String link;
		String caption;
		String description;
		String picture;
		String objectId;
		long created;
		long updated;
		final LinkedHashMap<String, String> likes = new LinkedHashMap<String, String>();
		final ArrayList<Comment> comments = new ArrayList<Comment>();
	}

	private static final class Photo
	{
		String id;
		String name;
		String source;
	}

	private static final ArrayList<Post> sPosts = new ArrayList<Post>();
	private static final LinkedHashMap<String, ArrayList<Photo>> sAlbums = new LinkedHashMap<String, ArrayList<Photo>>();
	private static int sNextId = 2000;

	static
	{
		long now = System.currentTimeMillis();

		Post p = newPost(ALEX_ID + "_1001", ALEX_ID, "Alex Morgan", "status", now - 2 * HOUR);
		p.message = "Great ride this morning: 80 km along the coast, legs ready for race day.";
		p.likes.put(SAM_ID, "Sam Lee");
		p.likes.put(JO_ID, "Jo Kim");
		addComment(p, SAM_ID, "Sam Lee", "Nice pace! See you at the start line.", now - HOUR);

		p = newPost(SAM_ID + "_1002", SAM_ID, "Sam Lee", "link", now - 5 * HOUR);
		p.message = "Worth a read before the weekend.";
		p.name = "Race report: a first full distance";
		p.link = "http://www.example.com/race-report";
		p.caption = "www.example.com";
		p.description = "Swim, bike, run: what went right and what to change next time.";
		p.picture = IMG + "race-report.jpg";

		p = newPost(JO_ID + "_1003", JO_ID, "Jo Kim", "photo", now - 9 * HOUR);
		p.message = "Finish line photos are up.";
		p.name = "Finish line";
		p.link = "http://www.facebook.com/photo.php?fbid=3001&set=a.5001.2001." + JO_ID + "&type=1";
		p.picture = IMG + "finish1_s.jpg";
		p.objectId = "3001";
		p.likes.put(ME_ID, ME_NAME);

		ArrayList<Photo> album = new ArrayList<Photo>();
		album.add(newPhoto("3001", "Crossing the line", IMG + "finish1_n.jpg"));
		album.add(newPhoto("3002", "Medals", IMG + "finish2_n.jpg"));
		album.add(newPhoto("3003", "Team after the race", IMG + "finish3_n.jpg"));
		sAlbums.put("5001", album);

		p = newPost(ME_ID + "_1004", ME_ID, ME_NAME, "status", now - 26 * HOUR);
		p.message = "Long run tomorrow, early start.";
	}

	private GraphStore()
	{
	}

	static synchronized String answer(String path, Bundle params, String httpMethod)
	{
		try
		{
			boolean delete = "delete".equals(params.getString("method"));
			boolean post = "POST".equalsIgnoreCase(httpMethod) && !delete;
			String[] parts = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");

			if (parts.length == 1 && parts[0].equals("me") && !post && !delete)
				return user(ME_ID, ME_NAME).toString();

			if (parts.length == 2 && parts[0].equals("me") && (parts[1].equals("home") || parts[1].equals("feed"))
					&& !post && !delete)
				return feed(params).toString();

			if (parts.length == 2 && parts[1].equals("likes"))
			{
				Post p = findPost(parts[0]);
				if (p != null && post)
				{
					p.likes.put(ME_ID, ME_NAME);
					p.updated = System.currentTimeMillis();
					return "true";
				}
				if (p != null && delete)
				{
					p.likes.remove(ME_ID);
					p.updated = System.currentTimeMillis();
					return "true";
				}
			}

			if (parts.length == 2 && parts[1].equals("comments"))
			{
				Post p = findPost(parts[0]);
				if (p != null && post)
				{
					String message = params.getString("message");
					if (message == null || message.length() == 0)
						return error("GraphMethodException", "(#100) Missing message or attachment");
					Comment c = addComment(p, ME_ID, ME_NAME, message, System.currentTimeMillis());
					JSONObject o = new JSONObject();
					o.put("id", c.id);
					return o.toString();
				}
				if (p != null && !delete)
					return comments(p, params).toString();
				if (p == null && delete && deleteComment(parts[0]))
					return "true";
			}

			if (parts.length == 2 && parts[1].equals("photos") && !post && !delete)
			{
				ArrayList<Photo> album = sAlbums.get(parts[0]);
				if (album != null)
					return photos(album, params).toString();
			}

			return error("GraphMethodException", "Unsupported " + (post ? "post" : delete ? "delete" : "get") + " request.");
		}
		catch (JSONException e)
		{
			return error("GraphMethodException", e.toString());
		}
	}

	/**
	 * Adds a post by the signed-in user from the feed dialog's parameters; returns its id.
	 */
	static synchronized String postToFeed(Bundle params)
	{
		Post p = newPost(ME_ID + "_" + (sNextId++), ME_ID, ME_NAME, "status", System.currentTimeMillis());
		p.message = params.getString("message");
		p.link = params.getString("link");
		// The feed dialog's own "name" parameter is ignored here, unlike Graph, which uses it as
		// the link title. The caption fills both the title and the caption line.
		p.name = params.getString("caption");
		p.caption = params.getString("caption");
		p.description = params.getString("description");
		p.picture = params.getString("picture");
		if (p.link != null)
			p.type = "link";
		return p.id;
	}

	static String error(String type, String message)
	{
		try
		{
			JSONObject e = new JSONObject();
			e.put("message", message);
			e.put("type", type);
			JSONObject o = new JSONObject();
			o.put("error", e);
			return o.toString();
		}
		catch (JSONException e)
		{
			return "{\"error\":{\"type\":\"" + type + "\"}}";
		}
	}

	private static Post newPost(String id, String fromId, String fromName, String type, long created)
	{
		Post p = new Post();
		p.id = id;
		p.fromId = fromId;
		p.fromName = fromName;
		p.type = type;
		p.created = created;
		p.updated = created;
		sPosts.add(p);
		return p;
	}

	private static Photo newPhoto(String id, String name, String source)
	{
		Photo photo = new Photo();
		photo.id = id;
		photo.name = name;
		photo.source = source;
		return photo;
	}

	private static Comment addComment(Post p, String fromId, String fromName, String message, long created)
	{
		Comment c = new Comment();
		c.id = p.id + "_" + (sNextId++);
		c.fromId = fromId;
		c.fromName = fromName;
		c.message = message;
		c.created = created;
		p.comments.add(c);
		p.updated = Math.max(p.updated, created);
		return c;
	}

	private static Post findPost(String id)
	{
		for (Post p : sPosts)
		{
			if (p.id.equals(id))
				return p;
		}
		return null;
	}

	private static boolean deleteComment(String commentId)
	{
		for (Post p : sPosts)
		{
			Iterator<Comment> it = p.comments.iterator();
			while (it.hasNext())
			{
				if (it.next().id.equals(commentId))
				{
					it.remove();
					p.updated = System.currentTimeMillis();
					return true;
				}
			}
		}
		return false;
	}

	private static JSONObject feed(Bundle params) throws JSONException
	{
		ArrayList<Post> posts = new ArrayList<Post>(sPosts);
		Collections.sort(posts, new Comparator<Post>()
		{
			public int compare(Post a, Post b)
			{
				return Long.compare(b.updated, a.updated);
			}
		});
		// A "since" this parser cannot read, such as a Unix timestamp (which Graph itself
		// accepts), gives 0 here. Every post then comes back, where Graph would return a filtered
		// list.
		long since = parseSince(params.getString("since"));
		int limit = parseInt(params.getString("limit"), 25);
		JSONArray data = new JSONArray();
		for (Post p : posts)
		{
			if (data.length() >= limit)
				break;
			if (p.updated > since)
				data.put(post(p));
		}
		// Unlike Graph, no "paging" object is added, so a caller that follows next links finds
		// none. "limit" only cuts the list.
		JSONObject o = new JSONObject();
		o.put("data", data);
		return o;
	}

	private static JSONObject comments(Post p, Bundle params) throws JSONException
	{
		int limit = parseInt(params.getString("limit"), 25);
		int offset = parseInt(params.getString("offset"), 0);
		JSONArray data = new JSONArray();
		for (int i = offset; i < p.comments.size() && data.length() < limit; i++)
			data.put(comment(p.comments.get(i)));
		JSONObject o = new JSONObject();
		o.put("data", data);
		o.put("count", p.comments.size());
		return o;
	}

	private static JSONObject photos(ArrayList<Photo> album, Bundle params) throws JSONException
	{
		int limit = parseInt(params.getString("limit"), 25);
		JSONArray data = new JSONArray();
		for (int i = 0; i < album.size() && i < limit; i++)
		{
			Photo photo = album.get(i);
			JSONObject image = new JSONObject();
			image.put("source", photo.source);
			// Every image is reported as 720 by 480 whatever the file's real size, while Graph
			// reports each image's own dimensions.
			image.put("width", 720);
			image.put("height", 480);
			JSONObject o = new JSONObject();
			o.put("id", photo.id);
			o.put("name", photo.name);
			o.put("images", new JSONArray().put(image));
			data.put(o);
		}
		JSONObject o = new JSONObject();
		o.put("data", data);
		return o;
	}

	private static JSONObject post(Post p) throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("id", p.id);
		o.put("from", user(p.fromId, p.fromName));
		putIfSet(o, "message", p.message);
		putIfSet(o, "name", p.name);
		putIfSet(o, "link", p.link);
		putIfSet(o, "caption", p.caption);
		putIfSet(o, "description", p.description);
		putIfSet(o, "picture", p.picture);
		putIfSet(o, "object_id", p.objectId);
		o.put("type", p.type);
		o.put("created_time", time(p.created));
		o.put("updated_time", time(p.updated));

		String postId = p.id.substring(p.id.indexOf('_') + 1);
		String postLink = "http://www.facebook.com/" + p.fromId + "/posts/" + postId;
		JSONArray actions = new JSONArray();
		actions.put(new JSONObject().put("name", "Comment").put("link", postLink));
		actions.put(new JSONObject().put("name", "Like").put("link", postLink));
		o.put("actions", actions);

		JSONArray likeData = new JSONArray();
		for (Map.Entry<String, String> like : p.likes.entrySet())
			likeData.put(user(like.getKey(), like.getValue()));
		JSONObject likes = new JSONObject();
		likes.put("data", likeData);
		likes.put("count", p.likes.size());
		o.put("likes", likes);

		JSONArray commentData = new JSONArray();
		for (Comment c : p.comments)
			commentData.put(comment(c));
		JSONObject comments = new JSONObject();
		comments.put("data", commentData);
		comments.put("count", p.comments.size());
		o.put("comments", comments);
		return o;
	}

	private static JSONObject comment(Comment c) throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("id", c.id);
		o.put("from", user(c.fromId, c.fromName));
		o.put("message", c.message);
		o.put("created_time", time(c.created));
		return o;
	}

	private static JSONObject user(String id, String name) throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("name", name);
		return o;
	}

	private static void putIfSet(JSONObject o, String key, String value) throws JSONException
	{
		if (value != null)
			o.put(key, value);
	}

	private static String time(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/**
	 * "since" as Date.toGMTString() writes it ("1 May 2012 12:00:00 GMT"); 0 when absent or unreadable.
	 */
	private static long parseSince(String since)
	{
		if (since == null)
			return 0;
		SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try
		{
			return format.parse(since).getTime();
		}
		catch (ParseException e)
		{
			return 0;
		}
	}

	private static int parseInt(String value, int fallback)
	{
		try
		{
			return (value == null) ? fallback : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}
}
