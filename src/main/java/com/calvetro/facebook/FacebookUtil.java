package com.calvetro.facebook;

import com.calvetro.mpp.debug.Diagnostics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom fields/defaults/globals
 * 
 * 
 */
public class FacebookUtil {

	// JSON
	public static final String ERROR = "error";
	public static final String ERROR_MSG = "error_msg";
	public static final String ERROR_CODE = "error_code";
	/**
	 * Maximum number of items asked for on each feed update.
	 */
	public static final int MAX_ITEMS_RETAINED = 50;
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String LIMIT="limit";
	public static final String OFFSET="offset";

	// HTTP
	public static final String GET_METHOD = "GET";
	public static final String POST_METHOD = "POST";

	// OTHER CONSTANTS
	public static final String TAG = "FacebookUtil";
	/**
	 * Shown for counts from 100 to 999.
	 */
	private static final String s99PLUS = "99+";

	private static final String K = "k";
	
	public static final int LIMIT_COMMENT_COUNT = 20;

	// PERMISSIONS
	/**
	 * No extra permissions requested.
	 */
	public static final String[] PERMISSIONS_BASIC = new String[] {};

	/**
	 * Default permissions of FacebookSimpleController.
	 */
	public static final String[] PERMISSIONS_STREAM = new String[] {
		"offline_access",
		"read_stream",
		"publish_stream",
		"user_photos",
		"friends_photos"
		};
	

	// More JSON Fields
	public static final String DATA = "data";
	public static final String FEED_NODE = "feed";

	// Schema
	/**
	 * secure
	 */
	public static final String HTTPS_FACEBOOK = "https://www.facebook";

	/**
	 * non-secure.
	 */
	public static final String HTTP_FACEBOOK = "http://www.facebook";

	// Photos
	/**
	 * picture
	 */
	public static final String PICTURE = "picture";

	/**
	 * source
	 */
	public static final String SOURCE = "source";
	/**
	 * images
	 */
	public static final String IMAGES = "images";
	/**
	 * photos
	 */
	public static final String PHOTOS = "photos";
	/**
	 * Constant to limit photos per album
	 */
	public static final int MAX_PHOTOS_PER_ALBUM = 20;


	/**
	 * Small (jpg typically)
	 */
	public static final String SMALL_JPEG = "_s.jpg";

	/**
	 * Normal (jpg typically)
	 */
	public static final String NORMAL_JPEG = "_n.jpg";

	/**
	 * "_q" suffix (jpg typically)
	 */
	public static final String Q_JPEG = "_q.jpg";
	
	/**
	 * JPEG extension
	 */
	public static final String JPEG = ".jpg";
	
	/**
	 * type
	 */
	public static final String TYPE = "type";
	
	/**
	 * message
	 */
	public static final String MESSAGE = "message";
	
	/**
	 * link
	 */
	public static final String LINK = "link";
	
	/**
	 * description
	 */
	public static final String DESCRIPTION = "description";
	
	/**
	 * caption
	 */
	public static final String CAPTION = "caption";
	
	/**
	 * method
	 */
	public static final String METHOD = "method";
	
	/**
	 * comment
	 */
	public static final String COMMENT = "comment";
	
	/**
	 * delete
	 */
	public static final String DELETE = "delete";

	public static final String SET_PARAM = "set=";

	public static final String SINCE_PARAM = "since";
	/**
	 * Requests SSL resource URLs.
	 */
	public static final String SSL_RESOURCES = "return_ssl_resources=1";

	/**
	 * Utility method to pull values from a JSONObject that may not exist.
	 * 
	 * @param node
	 * @param name
	 * @return empty string if name not in node, else value of name in node
	 */
	public static String getJSONString(JSONObject node, String name) {
		String value = "";
		try {
			// A missing key or a non-string value gives "", so callers never see null.
			if (node.has(name)) {
				value = node.getString(name);
			}
		} catch (JSONException e) {
			Diagnostics.w(TAG, "getJSONString - not a string" + name);
		}
		return value;
	}

	/**
	 * Abbreviates a count: up to 99 as is, 100-999 as "99+", above that in thousands with "k".
	 * 
	 * @param count
	 * @return
	 */
	public static String getCountAbbrev(int count) {
		String s;
			// Negative counts also fall here and are shown as they are.
			if (count <= 99) {
				s = String.valueOf(count);
			} else if (count > 999) {
				StringBuilder sb = new StringBuilder();
				// Integer division truncates, so 1999 becomes "1k" and 12500 becomes "12k".
				sb.append(count / 1000).append(
						K);
				s = sb.toString();
			} else if (count > 99) { // 100-999 -> 99+
				s = s99PLUS;
			} else {
				s = "";
			}
		return s;
	}
}
