/*
 * Caches the logged-in user's own id and name in private SharedPreferences, loading them in the
 * constructor. requestMyId marks the id with a sentinel and asks FacebookSDK for the "me" node in
 * the background. The reply saves the new id and name, and an error clears both. logout clears the
 * stored values.
 */
package com.calvetro.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;

import org.json.JSONObject;

/**
 * Represents "me" facebook entity data
 * 
 */
public class Me extends FacebookSimpleItem {

	private static final String TAG = "FacebookSDK.Me";
	// special case of collecting My Id
	private static final String IN_PROGRESS = "inProgress";
	private static final String ME_NODE = "me";

	public Me() {
		// Needs Configuration.getActivityContext() to be non-null; keys never saved load as "".
		reloadPrefs();
	}
	private static final String ME_PREFS = "fb_me_prefs";
	private static final String PREF_MY_ID = "me_id";
	private static final String PREF_MY_NAME = "me_name";

	private void reloadPrefs() {
		SharedPreferences prefs = Configuration.getActivityContext()
				.getSharedPreferences(ME_PREFS, Context.MODE_PRIVATE);
		this.id = prefs.getString(PREF_MY_ID, "");
		this.name = prefs.getString(PREF_MY_NAME, "");
	}

	private void savePrefs() {
		SharedPreferences prefs = Configuration.getActivityContext()
				.getSharedPreferences(ME_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_MY_ID, id);
		editor.putString(PREF_MY_NAME, name);
		// commit() writes synchronously on the calling thread.
		editor.commit();
	}

	public void logout() {
		clearPrefs();
	}
	
	public void login() {
		// get updates if needed
		if (this.isIdUpdateNeeded()) {
			requestMyId();
		}
	}

	/**
	 * do we need to update?
	 * @return
	 */
	public boolean isIdUpdateNeeded() {
		// The sentinel is non-empty, so this is false while a request is pending, which stops
		// duplicate requests.
		return (this.id.length() == 0);
	}

	public String getName() {
		return this.name;
	}
	/**
	 * get my id; an id request still in progress yields an empty id
	 * @return
	 */
	public  String getId() {
		// Hides the sentinel from callers, but it also sets id to "", so a later isIdUpdateNeeded
		// returns true even though a request may still be pending.
		if (this.id.equals(IN_PROGRESS)) {
			this.id = "";
		}
		return this.id;
	}
	private void clearPrefs() {
		this.id = "";
		this.name = "";
		savePrefs();
	}

	public void requestMyId() {
		// A second call while a request is pending does nothing.
		if (!this.id.equals(IN_PROGRESS)) {
			this.id = IN_PROGRESS;
			FacebookSDK.request(ME_NODE, new FacebookResultsListener() {

				@Override
				public void onFacebookError() {
					// Clearing and saving empties the id, so the next isIdUpdateNeeded check asks
					// again.
					clearPrefs();
				}

				@Override
				public void onFacebookResponse(String response, boolean deltaResponse) {
					JSONObject object;
					try {
						object = new JSONObject(response);
						if (object.has("id")) {
							id = (String) object.get("id");
						}
						if (object.has("name")) {
							name = (String) object.get("name");
						}
						Diagnostics.v(TAG, "I am  " +name+"/"+ id );
					} catch (Exception e) {
						Diagnostics.e(TAG, e);
						// A failed parse empties only the id; the name is kept and savePrefs still
						// runs below.
						id = "";
					}
					try {
						savePrefs();
					} catch (Exception e) {
						Diagnostics.e(TAG, e);
					}
				}
			});
		}
	}
	
	/**
	 * check current item liked against 'me' data
	 * 
	 * @return
	 */
	public boolean isItemLiked(String currentItemId) {
		// An empty id always gives false, so an empty currentItemId never matches.
		return (this.id.length() > 0) ? this.id.equals(currentItemId)
				: false;
	}
}
