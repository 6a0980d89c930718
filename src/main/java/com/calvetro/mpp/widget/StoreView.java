/*
 * Detail page for a store item. The constructor inflates store_content into this layout and wires
 * the screenshot, retry and scroll views. initialize fills the title, price, description,
 * thumbnail and up to two screenshots from mStory. Images not yet loaded show a placeholder and
 * register this view as their listener. onImageReady then hands an UpdateScreen to the UI thread,
 * which draws the bitmap only if the image view's tag still equals the current story id. The buy
 * button opens the item link with user and device parameters, and a finished request either hides
 * or shows the connection error panel.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvetro.mpp.BaseActivity;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.ContentUtils;
import com.calvetro.mpp.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class StoreView extends ItemView implements View.OnCreateContextMenuListener,
		Enclosure.ImageReadyListener {

	private static final String FORANDROID = "for Android";

	private static final String TAG = "StoryView";

	private final TextView vText;
	private final ImageView vThumbImage;
	private final LinearLayout connErrLayout;
	private final ScrollView storyScroll;
	private final ImageView mFull1;
	private final ImageView mFull2;

	/**
	 * Both are derived in initialize by splitting the title at its last space; mPrice is "" when
	 * the title has no space.
	 */
	private String mPrice;
	private String mTitle;

	/**
	 * Either screenshot opens the full image viewer for the current story, always starting at
	 * image 0.
	 */
	OnClickListener mOnClickFullImages = new OnClickListener() {
		public void onClick(View v) {
			ContentUtils.viewFullImages(getContext(),mStory.getBookmarkId(),mStory.getId(),0);
		}
	};

	OnClickListener mOnClickRetry = new OnClickListener() {
		public void onClick(View arg0) {
			requestItemDetails();
		}
	};

	OnClickListener mOnClickBuy = new OnClickListener() {
		public void onClick(View arg0) {
			// An empty item link makes the buy button do nothing.
			if (mStory.getItemLink().length() != 0) {
				StringBuilder url = new StringBuilder();

				// build link from the story and add all relevant parameters
				String link = mStory.getItemLink();
				if(link.startsWith("wap://")) link = link.replace("wap://", "http://");
				url.append(link);

				Utils.addParam(url, "mpp_id", AppSettings.getInstance()
						.getUser());
				Utils.addParam(url, "mppDN", Build.MODEL);
				Utils.addParam(url, "l", Configuration.getEdition());
				Utils.addParam(url, "r_id", Configuration
						.getProperty("wapStoreMenuLink.param-r_id"));
				String phone = Configuration.getPhoneNumber();
				// Phone parameters are added only when a phone number is configured; enc_phn
				// carries the value of Utils.hashUnique for that number.
				if (phone.length() > 0) {
					Utils.addParam(url, "phn", phone);
					Utils.addParam(url, "enc_phn", Utils.hashUnique(phone));
				}
				Diagnostics.d(TAG, "Story Buy link=" + url.toString());

				// launch an intent for browsing the buy link
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// ACTION_VIEW with the built URL lets the system pick an app to open it, started
				// from this view's context.
				intent.setData(Uri.parse(url.toString()));
				getContext().startActivity(intent);
			}
		}
	};

	public StoreView(Context context) {
		this(context, null);
	}

	public StoreView(Context context, AttributeSet attrs) {
		// attrs is not passed on, so attributes given in a layout file are not applied to this
		// view.
		super(context);

		setOrientation(VERTICAL);
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		setLayoutParams(params);

		String service = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(service);

		// attachToRoot is true, so the store_content children become children of this LinearLayout
		// and the findViewById calls below find them.
		li.inflate(R.layout.store_content, this, true);
		vText = (TextView)findViewById(R.id.text);
		vThumbImage = (ImageView) findViewById(R.id.thumbnail);
		connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);
		adLayout = (AdView)findViewById(R.id.ad_layout);
		storyScroll = (ScrollView) findViewById(R.id.store_scroll);
        mFull1 = (ImageView) findViewById(R.id.full1);
        mFull2 = (ImageView) findViewById(R.id.full2);
		mFull1.setOnClickListener(mOnClickFullImages);
		mFull2.setOnClickListener(mOnClickFullImages);

        // The retry wiring happens only when the inflated layout has the error panel, which starts
        // hidden.
        if(connErrLayout!=null) {
			connErrLayout.setVisibility(GONE);
			Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);
			btnRetry.setOnClickListener(mOnClickRetry);
		}
		setClickable(true);
	}

	@Override
	public int getButtonBarContentId() {
		return R.layout.store_buttons;
	}

	@Override
	public void updateButtonBarButtons(View actionBar) {
		// The buy button lives in the action bar content supplied by getButtonBarContentId, not in
		// this view's own layout.
		View buyBtn = actionBar.findViewById(R.id.store_buy);
		buyBtn.setOnClickListener(mOnClickBuy);
	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		// mStory is normally set before this call, as StoryAdapter does with setNewsItem, but
		// may still be null; the null check below leaves the view uninitialized then.
		Diagnostics.d(TAG,"init Story:"+ (mStory!=null ? mStory.getId() : null));
		super.initialize(bookmarkId,storyID,selNdx,totalcount);

		// The view can be reused for another item, so it is scrolled back to the top on every
		// initialize.
		storyScroll.fullScroll(ScrollView.FOCUS_UP);
		if(mStory!=null) {

            // Old bitmaps are cleared and the tags are moved to the new story id. This blanks a
            // reused view before new images arrive, and UpdateScreen ignores late callbacks for
            // the previous story.
            mFull1.setImageBitmap(null);
            mFull2.setImageBitmap(null);
			vThumbImage.setImageBitmap(null);
			mFull1.setTag(mStory.getId());
			mFull2.setTag(mStory.getId());
			vThumbImage.setTag(mStory.getId());

			TextView vTitle = (TextView)findViewById(R.id.title);
            TextView vPrice = (TextView)findViewById(R.id.price);

			// This is the same title split as the list rows, e.g. "Chess Pro for Android $1.99"
			// gives title "Chess Pro " and price " $1.99".
			String title = mStory.getTitle().replace(FORANDROID, "");
			int priceStart = title.lastIndexOf(" ");
			if(priceStart!=-1) {
				mPrice = title.substring(priceStart);
				mTitle = title.substring(0, priceStart);
			} else {
				mPrice = "";
				mTitle = title;
			}

            vTitle.setText(mTitle);
            vPrice.setText(mPrice);

			String item_text = mStory.getStoryText();
			// The description is cut at the first "<br". For example "Great app<br/>More" shows
			// "Great app"; text without it is shown whole.
			int idx = item_text.indexOf("<br");
			if(idx!=-1) {
				item_text = item_text.substring(0,idx);
			}
			vText.setText(item_text);

			Enclosure thumb = mStory.getThumbnail();
			// load the bitmap into the thumbnail view
			if(thumb!=null) {
                Bitmap bitmap = thumb.getBitmap();
                if (bitmap != null) {
                    vThumbImage.setImageBitmap(bitmap);
                } else {
                    vThumbImage.setImageResource(R.drawable.thumb);
                    thumb.setImageReadyListener(this, vThumbImage);
                }
            }

            // At most the first two images are shown, in mFull1 and mFull2; any further images are
            // ignored here.
            int count = mStory.getImageCount();
            if(count>0) {
                ArrayList<Enclosure> images = mStory.getImages();
                Enclosure enclosure = images.get(0);
                setScreenShot(enclosure,mFull1);
                if(count>1) {
                    enclosure = images.get(1);
                    setScreenShot(enclosure,mFull2);
                }
            }

			// The view counts as initialized only when a story was present.
			mViewInitialized = true;
		}

	}

    /**
     * A loaded screenshot is fitted with FIT_CENTER. Otherwise a spinner is shown unscaled with
     * CENTER until UpdateScreen sets the bitmap and switches back to FIT_CENTER.
     */
    private void setScreenShot(Enclosure enclosure,ImageView iView) {
        Bitmap image = enclosure.getBitmap();
        if(image!=null) {
            iView.setImageBitmap(image);
            iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else {
            iView.setImageResource(R.drawable.spinner_black);
            iView.setScaleType(ImageView.ScaleType.CENTER);
            enclosure.setImageReadyListener(this, iView);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is built only for the story_image view. Because caption is always empty, the
		// view_caption entry is always removed.
		if (v.getId() == R.id.story_image) {
			Context ctx = getContext();
			Activity activity = (Activity) ctx;
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.story_context_menu, menu);
			String caption = "";
			if(caption.length()==0)
			{
			  menu.removeItem(R.id.view_caption);
			}
		}
	}

	@Override
	public void onImageReady(Enclosure item) {
		// The image update is run on the activity's UI thread. When the context is not an
		// Activity, the update is dropped.
		if(getContext() instanceof Activity) {
			Activity activity = (Activity) getContext();
			activity.runOnUiThread(new UpdateScreen(item));
		}

	}

	class UpdateScreen implements Runnable {
		Enclosure enclosureItem;

		UpdateScreen(Enclosure item) {
			enclosureItem = item;
		}

		public void run() {
			if(enclosureItem!=null) {
				ImageView iView = (ImageView) enclosureItem.getView();
				// The tag check skips the update when the image view has since been reused for a
				// different story.
				if ((iView != null) && iView.getTag().equals(mStory.getId())) {
					Bitmap image = enclosureItem.getBitmap();
					if(image!=null) {
						iView.setImageBitmap(image);
						iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				}
			}
		}
	}

	/**
	 * Errors are ignored, so the placeholder or spinner stays in place.
	 */
	@Override
	public void onImageError(Enclosure item,int errorcode) {
	}

	/**
	 * Run through post on the view's message queue. It hides the progress indicator, shows the
	 * thumbnail if it has loaded meanwhile and toggles the error panel.
	 */
	private final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			Diagnostics.d(TAG, "Finished Progress:" + mStory.getId());
			BaseActivity activity = (BaseActivity)getContext();
			if(activity!=null) activity.hideProgress();

			Enclosure thumb = mStory.getThumbnail();
			if (thumb != null) {
				Bitmap bitmap = thumb.getBitmap();
				if (bitmap != null) {
					vThumbImage.setImageBitmap(bitmap);
				}
			}

			// Any completion code other than HTTP_OK shows the retry panel.
			if (mCompletionCode!=HttpURLConnection.HTTP_OK) {
				connErrLayout.setVisibility(VISIBLE);
			} else {
				connErrLayout.setVisibility(GONE);
			}
		}
	};

	public void onFinishedProgress(MppServerBase ps,int completionCode) {
		super.onFinishedProgress(ps,completionCode);
		post(mFinishedProgressTask);
	}

}
