package com.calvetro.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.CustomDataManager;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Singleton wrapper around the Facebook object that also listens for its own auth and logout
 * events to keep the cached 'me' data in step.
 */
public class FacebookSDK implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

	public enum IMAGE_SIZE {small, normal, square, large};
	
	// OTHER CONSTANTS
	private static final String TAG = "FacebookSDK";
	private static final String GRAPH_API_BASE_SECURE = "https://graph.facebook.com/";
	private static final String IMAGE_SIZE_PARAM = "type=";
	private static final String ACCESS_TOKEN_PARAM = "access_token=";
	private static final String LIKES_NODE = "/likes";
	private static final String COMMENTS_NODE = "/comments";
	private static final String PICTURE_NODE = "/picture";
	private static FacebookSDK instance;

	// SDK Fields
	Facebook facebook;
	/**
	 * Set by each request() call before its thread starts; each request keeps its own copy for its
	 * listener.
	 */
	boolean deltaUpdate = false;
	private Me me;

	/**
	 * Singleton - obtain through getInstance()
	 */
	private FacebookSDK() {
		// Any failure here is only logged, so getInstance() still returns an object whose facebook
		// field may be null.
		try {
			String appId = Configuration.facebookAppId(); 
			// An empty app id stops setup before any session or listener is created.
			if (appId.length() == 0) {
				Diagnostics.e(TAG, "AppId not set");
				throw new IllegalStateException("facebook_app_id property not set");
			}
			refreshSession(appId);
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
	}

	public static FacebookSDK getInstance() {
		// Lazy creation with no locking; request threads also call getInstance(), so the first
		// call should happen on one thread.
		if (instance == null) {
			instance = new FacebookSDK();
		}
		return instance;
	}
	
	/**
	 * Replaces the Facebook object and the 'me' holder, registers this instance for session events
	 * and then restores any saved token into the new object.
	 */
	private void refreshSession(String appId) {
		this.facebook = new Facebook(appId);
		this.me = new Me();
		
		// Add Facebook SDK listeners
		SessionEvents.addLogoutListener(this);
		SessionEvents.addAuthListener(this);
		
		// Restore session for Facebook object
		SessionStore.restore(this.facebook, Configuration.getActivityContext());
	}

	public static boolean isLoggedIn() {
		// Both the stored login flag and a valid session on the live Facebook object are required.
		return SessionStore.loggedIn(Configuration.getActivityContext())  && getInstance().facebook.isSessionValid();
	}

	public static boolean isAuthorized() {
		String tok = getInstance().facebook.getAccessToken();
		// A null or empty access token counts as not authorized.
		return (tok != null) && (tok.length() > 0);
	}

	/**
	 * Returns the link unchanged.
	 */
	public static String authorizeLinkIfNeeded(String link) {
		return link;
	}

	/**
	 * get my name from stored  'me' data
	 * @return
	 */
	public static String getMyName() {
		return (getInstance().me == null) ? "" : getInstance().me.getName();
	}
	/**
	 * get my id from stored 'me' data
	 * @return
	 */
	public static String getMyId() {
		return (getInstance().me == null) ? "" : getInstance().me.getId() ;
	}
	
	/**
	 * check current item liked against 'me' data
	 * @return
	 */
	public static boolean isItemLikedByCurrentUser(String currentItemId) {
		return (getInstance().me == null) ? false : getInstance().me.isItemLiked(currentItemId);
	}

	/**
	 * Requests a data update for the facebook feed when not yet authorized or logged in.
	 */
	public void login() {
		// Only asks for a feed refresh when either the token or the stored login is missing.
		if (!(FacebookSDK.isAuthorized() && FacebookSDK.isLoggedIn()))
			CustomDataManager.getInstance().requestDataUpdate("[facebook]",null);
	}
	/**
	 * Clears any authorization and auth tokens and triggers logout
	 */
	public static void logout() {
		Diagnostics.i(TAG, "logout");
		// Stored session data is cleared first and synchronously; the network logout follows on a
		// separate thread.
		SessionStore.clear(Configuration.getActivityContext());
		// the facebook logout call runs on its own thread
		Thread me = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					getInstance().facebook.logout(Configuration.getActivityContext());
				} catch (IOException e) {
					// Ignoring on purpose - the token has been cleared
					Diagnostics.w(TAG, "IO Exception attempting to logout; token cleared.");
				}finally {
					// Logout listeners are notified even when the network logout fails.
					SessionEvents.onLogoutFinish();
				}

			}
		});
		me.start();
	}
	
	/**
	 * Send a facebook GET request for updates since the given time
	 * @param updatesSince
	 * @param path
	 * @param listener
	 */

	public static void requestUpdatesSince(long updatesSince,String path,FacebookResultsListener listener){
		
		// Fetches at most MAX_ITEMS_RETAINED (50) items; "since" is added only for a positive
		// time, which marks the request as a delta update.
		PostBundle params = new PostBundle();
		params.setUpdatesSince(updatesSince);
		params.setLimit(FacebookUtil.MAX_ITEMS_RETAINED);

		// The request is sent before the login check below, so it goes out even when not logged
		// in.
		request(path, params.getBundle(), listener, FacebookUtil.GET_METHOD);
		
		// now the boring stuff - check if me has been set up...
		if (getInstance().me == null) {
			if (!isLoggedIn()) {
				Diagnostics.w(TAG,"Can't update - not logged in");
				return;
			}
			// Recreates the 'me' holder only for a logged-in user, loading any saved id and name.
			getInstance().me = new Me();
		}
		// Requests the user's id only when none is stored and no request for it is running.
		if (getInstance().me.isIdUpdateNeeded()){
			getInstance().me.requestMyId();
		}
	}
	
	/**
	 * Send a facebook request (Asynchronous)
	 * @param path activated with either get/post method or alone
	 * @param parameters hashMap collection params
	 * @param listener facebook listener onFacebookResponse callback
	 * @param httpMethod HTTP METHOD is either get ot post.
	 */
	private static void request(final String path,final Bundle parameters,
			final FacebookResultsListener listener,final String httpMethod) {
		// Runs the Graph request on a new thread; listener callbacks therefore arrive off the UI
		// thread.
		try {
			//populate delta update
			if (parameters != null && parameters.containsKey(FacebookUtil.SINCE_PARAM)) {
				getInstance().deltaUpdate = true;	
			} else {
				getInstance().deltaUpdate = false;
			}
			final boolean delta = getInstance().deltaUpdate;
			Thread t = new Thread(new Runnable() {

				public void run() {
					try {
						FacebookSDK _instance = getInstance();
						String response = _instance.facebook.request(path, parameters, httpMethod);
						// An error is detected only when "\"error\":" appears in the first 20
						// characters; responses of 20 characters or fewer are always passed on as
						// results.
						if ((response.length() > 20) &&  response.substring(0, 20).contains("\"error\":")) {
							JSONObject responseObject = new JSONObject(response);
							Diagnostics.e(TAG, response);
							// An OAuthException ends the session with a full logout before the
							// listener is told of the error.
							if (responseObject.has("error") &&
								FacebookUtil.getJSONString(responseObject.getJSONObject("error"), "type")
									.equals("OAuthException")) {
									Diagnostics.e(TAG, "OAuthException detected, logout!");
									logout();
							}
							if (listener != null) {
								listener.onFacebookError();
							}
						} else if (listener != null) {
							listener.onFacebookResponse(response,delta);
						} else if (Diagnostics.getInstance()
								.isEnabled(3)) {
							Diagnostics.i(TAG, "FB response="+response);
						}
					} catch (Exception ioe) {
						Diagnostics.w(TAG, ioe);
						if (listener != null) {
							listener.onFacebookError();
						}
					}
				}
			});
			t.start();
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
	}
	public static void request(final String path,
			final FacebookResultsListener listener) {

		// GET with an empty parameter bundle.
		request(path, new Bundle(), listener,FacebookUtil.GET_METHOD);

	}

	/**
	 * Send a facebook request
	 * @param path
	 * @param params
	 * @param listener
	 */
	public static void request(final String path, final Bundle params,
			final FacebookResultsListener listener){

		request(path, params, listener, FacebookUtil.GET_METHOD);
	}

	
	/**
	 * Launch an authorize or SSO dialog
	 * @param activity
	 * @param dialogListener
	 */
	public static void authorize(Activity activity,
			Facebook.DialogListener dialogListener) {
		// Authorizes with no extra permissions.
		authorize(activity, FacebookUtil.PERMISSIONS_BASIC, dialogListener);
	}

	public static void authorize(Activity activity, String[] permissions,
			Facebook.DialogListener dialogListener) {
		getInstance().facebook.authorize(activity, permissions, dialogListener);
	}

	
	/**
	 *  Build the graph URL of the picture of an item with a given size
	 * @param id
	 * @param size
	 * @return
	 */
	public static String constructPictureURL(String id,
			IMAGE_SIZE size) {
		StringBuilder url = new StringBuilder();
		url.append(GRAPH_API_BASE_SECURE);
		// The id is URL encoded with the platform default charset.
		url.append(URLEncoder.encode(id));
		url.append(PICTURE_NODE).append("?");
		url.append(IMAGE_SIZE_PARAM).append(size.name()).append("&");
		url.append(FacebookUtil.SSL_RESOURCES).append("&");
		url.append(ACCESS_TOKEN_PARAM).append(
				getInstance().facebook.getAccessToken());
		return url.toString();
	}
	
	public static void postViaDialog(Context context, String action,
			PostBundle parameters, Facebook.DialogListener listener) {
		getInstance().facebook.dialog(context, action, parameters.getBundle(),
				listener);	
	}
	/**
	 * Delete a facebook comment
	 * @param commentId
	 */
	public static void deleteComment(String commentId) {
		deleteComment(commentId,null);
	}
	/**
	 * Delete a facebook comment
	 * @param commentId
	 */
	public static void deleteComment(String commentId,FacebookResultsListener listener) {
		PostBundle postParams;
		postParams = new PostBundle();
		// The delete is sent as a GET carrying method=delete in its parameters.
		postParams.setAsDeleteMethod();
		
		StringBuilder commentStringBuilder = new StringBuilder(commentId);
		commentStringBuilder.append(COMMENTS_NODE);
		// The listener argument is passed on so completion is reported to the caller.
		request(commentStringBuilder.toString(), postParams.getBundle(), listener, FacebookUtil.GET_METHOD);
	}
	/**
	 * Post a like
	 * @param id like id
	 */
	public static void postLike(String id) {
		postLike(id,null);
	}
	/**
	 * Post a like
	 * @param id like 
	 */
	public static void postLike(String id,FacebookResultsListener listener) {
		// Posting a like sends a POST with no parameters to <id>/likes.
		likeRequest(id, new Bundle(),listener, FacebookUtil.POST_METHOD);
	}
	
	/**
	 *  Delete a facebook like
	 * @param id
	 */
	public static void deleteLike(String id) {
		deleteLike(id,null);
	}
	/**
	 *  Delete a facebook like
	 * @param id
	 */
	public static void deleteLike(String id,FacebookResultsListener listener) {
		PostBundle postParams = new PostBundle();
		postParams.setAsDeleteMethod();
		// Like the comment delete, this is a GET with method=delete.
		likeRequest(id, postParams.getBundle(),listener, FacebookUtil.GET_METHOD);
	}

	private static void likeRequest(String id,
			Bundle params,FacebookResultsListener listener,final String httpMethod) {
		// Without a caller listener, a default one refreshes the feed on success or shows a toast
		// otherwise.
		if (listener == null) {
			listener = new FacebookResultsListener(){
				
				@Override
				public void onFacebookResponse(String response, boolean deltaResponse) {
	
					// Only a body of exactly "true", in any case, counts as success.
					if (response.equalsIgnoreCase("true")) {
						((Activity)Configuration.getActivityContext()).runOnUiThread(new Runnable(){
	
							@Override
							public void run() {
								CustomDataManager.getInstance().requestDataUpdate("[facebook]",null);
								
							}});
						
					} else {
						((Activity)Configuration.getActivityContext()).runOnUiThread(new Runnable(){
	
							@Override
							public void run() {
							    Toast.makeText(Configuration.getActivityContext(), "Unable to complete request", Toast.LENGTH_LONG).show();
								
							}});
					}
					
				}

				@Override
				public void onFacebookError() {
					// Errors reuse the failure branch by passing "false".
					onFacebookResponse("false", false);
				}
				
			};
		}
		StringBuilder likeStringBuilder = new StringBuilder(id);
		likeStringBuilder.append(LIKES_NODE);
		request(likeStringBuilder.toString(), params, listener, httpMethod);
	}

	public static void postComment(FacebookItem item, String comment,FacebookResultsListener listener) {
		
		PostBundle post = new PostBundle();
		post.setUserMessage(comment);
		
		// The comment text goes in the "message" parameter.
		commentRequest(item.getId(), post.getBundle(), listener, FacebookUtil.POST_METHOD);

	}
	/**
	 * Sends a comment request
	 * @param id
	 * @param params
	 * @param listener
	 * @param httpMethod
	 */
	private static void commentRequest(String id,
			Bundle params,FacebookResultsListener listener,final String httpMethod) {
		// Same default handling as likeRequest: feed refresh on "true", toast otherwise.
		if (listener == null) {
			listener = new FacebookResultsListener() {
				@Override
				public void onFacebookResponse(String response, boolean deltaResponse) {

					if (response.equalsIgnoreCase("true")) {
						((Activity) Configuration.getActivityContext())
								.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										CustomDataManager.getInstance()
												.requestDataUpdate("[facebook]",
														null);
									}
								});

					} else {
						((Activity) Configuration.getActivityContext())
								.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(Configuration
												.getActivityContext(), "Unable to complete request",
												Toast.LENGTH_LONG).show();
									}
								});
					}

				}

				@Override
				public void onFacebookError() {
					onFacebookResponse("false", false);
				}

			};
		}
		StringBuilder commentStringBuilder = new StringBuilder(id);
		commentStringBuilder.append(COMMENTS_NODE);
		request(commentStringBuilder.toString(), params, listener, httpMethod);
	}
	public static void requestAllComments(FacebookItem item,FacebookResultsListener listener) {
		// A limit of -1 means no limit or offset is sent, so the server default page is returned.
		requestMoreComments(item,listener,-1,0);
	}
	public static void requestMoreComments(FacebookItem item,FacebookResultsListener listener,int commentLimit,int commentOffset) {
		PostBundle params;
		params = new PostBundle();
		if (commentLimit != -1) {
			params.setLimit(commentLimit);
			params.setOffset(commentOffset);
		}
		StringBuilder commentStringBuilder = new StringBuilder(item.getId());
		commentStringBuilder.append(COMMENTS_NODE);
		request(commentStringBuilder.toString(), params.getBundle(), listener, FacebookUtil.GET_METHOD);
	}
	
	/**
	 * Clears the stored 'me' data when authorization fails
	 */
	@Override
	public void onAuthFail(String error) {
		Diagnostics.i(TAG, "onAuthFail");
		// Clears the stored id and name; this assumes 'me' is not null.
		me.logout();
	}
	/**
	 * Ensures the 'me' data holder exists after login success
	 */
	@Override
	public void onAuthSucceed() {
		Diagnostics.i(TAG, "onAuthSucceed");
		if (me == null) {
			// Existing 'me' data is kept; a new holder loads whatever is saved in preferences.
			me = new Me();
		}
	}
	/**
	 * When logout begins, this is the hook to do any other logout
	 * specific processing -- nothing for now.
	 */
	@Override
	public void onLogoutBegin() {	
	}
	/**
	 * At the end of logout, clears the stored 'me' data
	 */
	@Override
	public void onLogoutFinish() {
		Diagnostics.i(TAG, "onLogoutFinish");
		// Runs on the logout thread, since onLogoutFinish is raised from there.
		me.logout();
	}
}
