/*
 * Runs a share-to-Facebook screen: it reads the story's link, title, message and thumbnail from
 * the launching intent, makes sure the user is authorized, then opens the feed dialog. The
 * controller is the Facebook.DialogListener for both the authorize dialog and the feed dialog, so
 * every callback checks currentState to tell the two stages apart. A successful authorization
 * saves the session, fires the login-success event and calls post(). A finished post shows a toast
 * when a post id comes back, then ends the activity with RESULT_OK. Cancel and errors also finish
 * the activity.
 */
package com.calvetro.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.controller.BaseActivityController;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;

public class FacebookSimpleController extends BaseActivityController implements
		Facebook.DialogListener {
	private static final String TAG = "FacebookSimpleController";
	
	private enum CONTROLLER_STATE { AUTHORIZE, POST };
	
	/**
	 * Starts as AUTHORIZE and is switched to POST only by post(), so a callback before post() is
	 * read as an authorization result and one after it as a feed result.
	 */
	private CONTROLLER_STATE currentState = CONTROLLER_STATE.AUTHORIZE;
	
	private String mUrl = null;
	private String mStoryThumb;
	private String mStoryTitle;
	private String mMsg = null;
	private String[] mPermissions;

	public FacebookSimpleController() {
		super();
		// The default constructor asks for the stream permissions; the other constructor lets the
		// caller choose them.
		mPermissions = FacebookUtil.PERMISSIONS_STREAM;
	}

	public FacebookSimpleController(String[] permissions) {
		super();
		mPermissions = permissions;
	}
	
	/**
	 * The link is read from the intent extra android.intent.extra.TEXT, the
	 * title from android.intent.extra.TITLE, the message from
	 * android.intent.extra.SUBJECT and the thumbnail from EXTRA_THUMB.
	 */
	@Override
	public void onCreate(BaseActivity context, Bundle savedInstanceState) {
		super.onCreate(context, savedInstanceState);
		try {

			// make sure AppId is set
			String appId = Configuration.facebookAppId(); 
			// With no app id the activity is finished and the intent is never read.
			if (appId.length() == 0) {
				Diagnostics.e(TAG, "AppId not set");
				getActivity().finish();
			}else{
				// get intent data from caller
				mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
				mStoryThumb = getIntent().getStringExtra("EXTRA_THUMB");
				mStoryTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
				mMsg = getIntent().getStringExtra(
						Intent.EXTRA_SUBJECT);
	
				// do we already have fb permission?
				if (FacebookSDK.isAuthorized() && FacebookSDK.isLoggedIn()) {
					// An existing valid session skips the authorize dialog and goes straight to
					// the feed dialog.
					post();
				} else {
					authorizeViaController();
				}
			}
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
	}

	/**
	 * Authorize with Facebook and request the configured permissions
	 */
	private void authorizeViaController() {		
		// The outcome comes back through onComplete, onError or onFacebookError, with currentState
		// still AUTHORIZE when this is called from onCreate.
		FacebookSDK.authorize(getActivity(), mPermissions, this);
	}
	
	/**
	 * Prompt user for details and send to Facebook
	 */
	private void post() {
		// Set before any dialog opens, so the callbacks below treat what follows as the result of
		// the post.
		currentState = CONTROLLER_STATE.POST;

		// Becomes true if at least one extra is non-null; each present extra goes to its own
		// bundle key (caption, description, link, picture).
		boolean post = false;
		final PostBundle postData = new PostBundle();
		if (mStoryTitle != null) {
			postData.setTitle(mStoryTitle);
			post = true;
		}
		if (mMsg != null) {
			postData.setMessage(mMsg);
			post = true;
		}
		if (mUrl != null) {
			postData.setLink(mUrl);
			post = true;
		}
		if (mStoryThumb != null) {
			postData.setThumbImage(mStoryThumb);
			post = true;
		}
		// With no content, onComplete(null) runs in the POST state: errorCode stays empty, postId
		// stays empty, so no toast is shown and the activity finishes with RESULT_OK.
		if (!post) {
			// no facebook dialog is launched without content, so complete directly
			onComplete(null);
			return;		
		}
		FacebookSDK.postViaDialog(getActivity(), "feed", postData, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; every other key returns false and is left to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getActivity().finish();
			return true;
		}
		return false;
	}

	/**
	 * Callback invoked by the fb. sdk when our login returns
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the login activity's result to the Facebook SDK so the authorization can finish
		// and reach this listener.
		FacebookSDK.getInstance().facebook.authorizeCallback(requestCode, resultCode, data);
	}


	/* (non-Javadoc)
	 * @see com.facebook.android.Facebook.DialogListener#onCancel()
	 */
	@Override
	public void onCancel() {
		Diagnostics.v(TAG, "Facebook dialog cancel!");
		// Cancelling either dialog just closes the activity without setting a result.
		getActivity().finish();
	}


	/* (non-Javadoc)
	 * @see com.facebook.android.Facebook.DialogListener#onComplete(android.os.Bundle)
	 */
	@Override
	public void onComplete(Bundle values) {
		try {
			Diagnostics.v(TAG, "FB onComplete!" + values);

			// Starts empty so a null bundle counts as success; a bundle without an error_code key
			// yields null, which the check below also treats as success.
			String errorCode = "";
			if (values != null) {
				errorCode = (String) values.get(FacebookUtil.ERROR_CODE);
			}
			if (errorCode != null && errorCode.length() > 0) {
				// Example: error_code "190" while in the POST state starts authorization again
				// instead of failing; the same code in the AUTHORIZE state is reported as an
				// ordinary error.
				if (errorCode.equals("190") && currentState != CONTROLLER_STATE.AUTHORIZE) {
					authorizeViaController();
				} else {
					String message = "";
					// Stays -1 when error_code is missing or not numeric; the parse exception is
					// only logged, and the message stays empty if error_msg is absent.
					int errorcode = -1;
					try {
						if (values.containsKey(FacebookUtil.ERROR_MSG)) {
							message = (String) values.get(FacebookUtil.ERROR_MSG);
						}
						if (values.containsKey(FacebookUtil.ERROR_CODE)) {
							errorcode = Integer.parseInt((String) values
									.get(FacebookUtil.ERROR_CODE));
						}
					} catch (Exception e) {
						Diagnostics.e(TAG, e);
					}
					// Sends the error through onError, with mUrl as the failing URL.
					onError(new DialogError(message, errorcode, mUrl));
				}
			} else {
				
				switch (currentState) {
				case AUTHORIZE: {
					// Authorization complete 
					SessionStore.save(FacebookSDK.getInstance().facebook, getActivity());
					// The token is saved through SessionStore first, then SessionEvents listeners
					// are told of the login, and only then is the post made.
					SessionEvents.onLoginSuccess();

					// now post the content
					post();
					break;
				}
				default:
					String postId = "";
					if (values != null) {
						postId = (String) values.get("post_id");
						if (postId == null) {
							postId = "";
						}
					}
					// A missing post_id leaves postId empty: no toast, but RESULT_OK is still set.
					if (postId.length() > 0) {
						Toast.makeText(getActivity(), R.string.share_facebook_sent,
								Toast.LENGTH_SHORT).show();
					}
					// we all done!
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}

		} catch (Exception e) {
			// Any failure is logged and the activity is still closed; if finishing fails too, that
			// error is dropped.
			Diagnostics.e(TAG, e);

			try {
				getActivity().finish();
			} catch (Exception e1) {
				// quietly bury it
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.facebook.android.Facebook.DialogListener#onError(com.facebook.android.DialogError)
	 */
	@Override
	public void onError(DialogError e) {
		Diagnostics.w(TAG, "FB onError!" + e);
		// During authorization the failure goes to SessionEvents.onLoginError, with an empty
		// message if e is null; during posting the user gets a toast. Both paths finish the
		// activity.
		if (currentState == CONTROLLER_STATE.AUTHORIZE) {
			String msg = "";
			if (e != null) {
				msg = e.getLocalizedMessage();
			}
			SessionEvents.onLoginError(msg);
		} else {
			Toast.makeText(getActivity(), R.string.share_facebook_failed,
					Toast.LENGTH_SHORT).show();
		}
		getActivity().finish();
	}

	/* (non-Javadoc)
	 * @see com.facebook.android.Facebook.DialogListener#onFacebookError(com.facebook.android.FacebookError)
	 */
	@Override
	public void onFacebookError(FacebookError e) {
		Diagnostics.w(TAG, "FB onFacebookError!" + e);
		// Same handling as onError, for errors reported by the Facebook SDK.
		if (currentState == CONTROLLER_STATE.AUTHORIZE) {
			String msg = "";
			if (e != null) {
				msg = e.getLocalizedMessage();
			}
			SessionEvents.onLoginError(msg);
		} else {
			Toast.makeText(getActivity(), R.string.share_facebook_failed,
					Toast.LENGTH_SHORT).show();
		}
		getActivity().finish();
	}

}
