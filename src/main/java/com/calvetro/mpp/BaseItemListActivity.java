package com.calvetro.mpp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.BaseItem;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.BookmarkItem;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Constants;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.GeoLocation;
import com.calvetro.mpp.data.GeoLocationListener;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.data.LocationUtils;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.widget.ContentAdapter;
import com.calvetro.mpp.widget.ContentLayoutAdapter;
import com.calvetro.mpp.widget.ContentViewGroup;
import com.calvetro.mpp.widget.IContentLayout;
import com.calvetro.mpp.widget.NavigatorLayout;

/**
 * A navigator over a set of folders joined to the paged content of those folders: the navigator
 * (R.id.navigator) reports tab and group changes, the content (R.id.content_layout) shows one
 * page per navigator item and reports the page the user scrolled to.
 */
public class BaseItemListActivity extends BaseActivity implements GroupChanged, ContentViewGroup.ViewChangeListener {
	private static final String TAG = "BaseItemListActivity";

	protected NavigatorLayout mNavigator = null;
	protected ContentViewGroup mContentLayout = null;
	protected ContentAdapter mContentAdapter = null;
	protected boolean mIsSubNavigator = false;
	protected String mBookmarkId = "";

	private String mGroupId = "";
	private int mAdapterPosition = 0;
	/**
	 * -1 means no row is selected.
	 */
	private int mListPosition = -1;
	private int mGroupPosition = -1;
	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();

	public NavigatorLayout getNavigator() {
		return mNavigator;
	}

	/**
	 * The page on screen, or null when there is none yet.
	 */
	public IContentLayout getContentView() {
		View view = mContentLayout != null ? mContentLayout.getCurrentScreenView() : null;
		return (view instanceof IContentLayout) ? (IContentLayout)view : null;
	}

	public int getAdapterPosition() { return mAdapterPosition; }
	public void setAdapterPosition(int position) { mAdapterPosition = position; }
	public int getListPosition() { return mListPosition; }
	public void setListPosition(int position) { mListPosition = position; }
	/**
	 * The content layouts report here the folder they expanded in place (-1 when collapsed); a
	 * location folder then asks for the position, as on its own page.
	 */
	public void setGroupPosition(int position) {
		mGroupPosition = position;
		if (position != -1 && getContentView() != null)
			askForLocation(getContentView().getAdapter().getItemsBookmark());
	}

	/**
	 * content_list_activityN for navigator N; unknown numbers get the default navigator 4.
	 */
	protected static int getContentLayoutId(int navigator) {
		switch (navigator) {
		case 1: return R.layout.content_list_activity1;
		case 2: return R.layout.content_list_activity2;
		case 3: return R.layout.content_list_activity3;
		case 5: return R.layout.content_list_activity5;
		case 6: return R.layout.content_list_activity6;
		case 7: return R.layout.content_list_activity7;
		case 8: return R.layout.content_list_activity8;
		case 9: return R.layout.content_list_activity9;
		default: return R.layout.content_list_activity4;
		}
	}

	/**
	 * Shows the layout of navigator number navigator and joins its navigator to the content.
	 * Subclasses call this from onCreate.
	 *
	 * @param isSubNavigator - true for a folder below home
	 * @param bookmarkId - the folder, "" for the navigator's default
	 */
	protected void setupNavigator(Bundle savedInstanceState, int navigator, boolean isSubNavigator, String bookmarkId) {
		Diagnostics.d(TAG, "setupNavigator " + navigator + " sub=" + isSubNavigator + " id=" + bookmarkId);
		mIsSubNavigator = isSubNavigator;
		mBookmarkId = bookmarkId;

		setContentView(getContentLayoutId(navigator));
		mNavigator = (NavigatorLayout)findViewById(R.id.navigator);
		mContentLayout = (ContentViewGroup)findViewById(R.id.content_layout);
		if (mContentLayout != null)
			mContentLayout.setViewChangeListener(this);

		createNavigator(savedInstanceState);
		askForLocation(bookmarkId);
	}

	/**
	 * (Re)builds the navigator for the folder, the content pages over its adapter, and selects the
	 * current group. Run again when the folder tree changes.
	 */
	private void createNavigator(Bundle savedInstanceState) {
		mNavigator.onCreate(savedInstanceState, mIsSubNavigator, mBookmarkId);
		mContentAdapter = new ContentAdapter(this, mNavigator.getAdapter());
		if (mContentLayout != null)
			mContentLayout.setAdapter(mContentAdapter);
		mNavigator.addNotifyListener(this);
		mNavigator.initializeTopGroup(mGroupId);

		// Navigators that select nothing at start still show their first page.
		if (mContentLayout != null && mContentLayout.getChildCount() == 0)
			mContentLayout.setCurrentScreen(0);
	}

	/**
	 * The folder of the page on screen.
	 */
	protected String getShownBookmarkId() {
		String id = "";
		if (mContentLayout != null && mContentAdapter != null)
			id = mContentAdapter.getBookMarkId(mContentLayout.getCurrentScreen());
		return id.length() > 0 ? id : mBookmarkId;
	}

	/**
	 * Lets the controller, else the navigator and the page on screen, ask for stale data, then
	 * sets up the fixed ads of the folder shown.
	 */
	protected void checkStaleData() {
		if (!onHandleCheckStateData()) {
			mNavigator.onHandleCheckStaleData();
			IContentLayout view = getContentView();
			if (view != null && view.getAdapter() != null)
				view.getAdapter().onCheckStaleData();
			adjustFixedAds(getShownBookmarkId());
		}
	}

	/**
	 * Rebinds every content page to the cached data, with its ads.
	 */
	protected void refreshContent() {
		if (mContentLayout == null)
			return;
		int count = mContentLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mContentLayout.getChildAt(i);
			if (child instanceof IContentLayout) {
				IContentLayout layout = (IContentLayout)child;
				ContentLayoutAdapter adapter = layout.getAdapter();
				if (adapter != null) {
					if (adapter.getItemsAdapter() != null)
						adapter.refreshItemAdapter();
					else
						adapter.initAdapter();
					// the folder's inline ads go back between the rows
					adapter.insertAds();
					adapter.notifyDataSetChanged();
				}
				layout.invalidateViews();
			}
		}
	}

	/*
	 * Lifecycle
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mNavigator != null) {
			mNavigator.onResume();
			ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
			refreshContent();
			checkStaleData();
		}
	}

	@Override
	protected void onPause() {
		if (mNavigator != null) {
			ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
			mNavigator.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mNavigator != null)
			mNavigator.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mNavigator != null)
			mNavigator.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mNavigator != null && mNavigator.onBackKeyPressed())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null && mNavigator != null)
			dialog = mNavigator.onCreateDialog(id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (mNavigator != null && mNavigator.onPrepareDialog(id, dialog))
			return;
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * A row's context menu (built by the page's items adapter): the row is the one pressed, or the
	 * page's chosen item where the page is not a list; mark read/unread is kept here, the rest
	 * goes to the page's adapter.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		IContentLayout view = getContentView();
		if (view != null && view.getAdapter() != null) {
			int position = item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo
					? ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position : view.getItemPosition();
			Object row = view.getAdapter().getItem(position);
			if ((item.getItemId() == R.id.mark_item_read || item.getItemId() == R.id.mark_item_unread) && row instanceof BaseItem) {
				((BaseItem)row).setStoryRead(item.getItemId() == R.id.mark_item_read);
				refreshContent();
				return true;
			}
			if (view.getAdapter().onMenuItemSelected(item, row))
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/*
	 * Options menu (headlines_options_menu) and the screens it leads to: search, offline download
	 * and help are dialogs of this activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.headlines_options_menu, menu);
		menu.findItem(R.id.share_app).setVisible(Configuration.shareEnabled());
		menu.findItem(R.id.share_all).setVisible(Configuration.shareAllEnabled());
		menu.findItem(R.id.user_generated_content).setVisible(AppSettings.getInstance().getUserGeneratedContentEnabled());
		menu.findItem(R.id.help).setVisible(Configuration.help_faq_url().length() > 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.browse_feeds) {
			startActivity(new Intent(this, BrowseActivity.class));
		} else if (id == R.id.saved_items) {
			GroupDataCache.getInstance().getSavedBookmark();
			startActivity(new Intent(this, ContentSubActivity.class).putExtra(Constants.EXTRA_BOOKMARKID, "GSAVED"));
		} else if (id == R.id.about) {
			startActivity(new Intent(this, GenericDialog.class)
					.putExtra(Constants.EXTRA_ACTIVITYCONTROLLER, "com.calvetro.mpp.controller.activity.About")
					.putExtra(Constants.EXTRA_LAYOUT_ID, R.layout.about));
		} else if (id == R.id.help) {
			showHelp();
		} else if (id == R.id.get_all_stories) {
			showBoardingCall();
		} else if (id == R.id.share_app) {
			send(null, R.string.share_this_app_email_subj, getString(R.string.share_this_app_email_tagline) + " " + getString(R.string.share_this_app_url));
			// the system's chooser picks the app: the "Other" service of the story share
			EventLog.trackEvent("share_app", getShownBookmarkId(), "", getString(R.string.share_other));
		} else if (id == R.id.share_all) {
			StringBuilder text = new StringBuilder();
			BookmarkItem folder = ItemsDataCache.getInstance().getBookmarkItemById(getShownBookmarkId());
			if (folder != null) {
				folder.LoadBookmarkItem(false);
				for (BaseItem story : folder.getItems())
					text.append(story.getTitle()).append("\n").append(story.getFullStoryLink() != null ? story.getFullStoryLink() : story.getStoryUrl()).append("\n\n");
			}
			send(null, R.string.share_all_email_subj, text.toString());
		} else if (id == R.id.feedback) {
			send(getString(R.string.feedback_email), R.string.feedback_subj, getString(R.string.feedback_template));
		} else if (id == R.id.support) {
			send(getString(R.string.support_email), R.string.support_subj, getString(R.string.support_template));
		} else if (id == R.id.user_generated_content) {
			send(AppSettings.getInstance().getUserGeneratedContentEmail(), R.string.usercontent_subject, getString(R.string.usercontent_body));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * A mail to address, or a plain text share when address is null, through the chooser.
	 */
	private void send(String address, int subjectId, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(address == null ? "text/plain" : "message/rfc822");
		if (address != null)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(subjectId));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, getString(subjectId)));
	}

	/**
	 * Help; its FAQ button opens help_faq_url in the Web controller.
	 */
	private void showHelp() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.help);
		dialog.findViewById(R.id.faqs_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BaseItemListActivity.this, GenericDialog.class)
						.putExtra(Constants.EXTRA_ACTIVITYCONTROLLER, "com.calvetro.mpp.controller.activity.Web")
						.putExtra(Constants.EXTRA_LAYOUT_ID, R.layout.webview_dialog)
						.putExtra("DialogTitleId", R.string.help)
						.putExtra(Constants.EXTRA_WEBVIEWURL, Configuration.help_faq_url()));
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The search key opens the search screen.
	 */
	@Override
	public boolean onSearchRequested() {
		showSearch("");
		return true;
	}

	/**
	 * The search screen: ItemsDataCache.requestSearch asks the server (MppSearch) and looks for the
	 * query in the cached stories, fills the search folder (GSEARCH) and reports each match; a
	 * match opens in the story viewer over the search folder.
	 */
	protected void showSearch(String query) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.search);
		dialog.setContentView(R.layout.search_query_results);
		final EditText text = (EditText)dialog.findViewById(R.id.search_text);
		final TextView matches = (TextView)dialog.findViewById(R.id.matches);
		final ArrayList<BaseItem> found = new ArrayList<BaseItem>();
		final BaseAdapter adapter = new BaseAdapter() {
			public int getCount() { return found.size(); }
			public Object getItem(int position) { return found.get(position); }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.search_result_item, parent, false);
				((TextView)row.findViewById(R.id.title)).setText(found.get(position).getTitle());
				((TextView)row.findViewById(R.id.extra)).setText(Html.fromHtml(found.get(position).getAbstractText()));
				return row;
			}
		};
		ListView list = (ListView)dialog.findViewById(R.id.results_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(BaseItemListActivity.this, ItemViewerActivity.class)
						.putExtra(Constants.EXTRA_BOOKMARKID, "GSEARCH")
						.putExtra(Constants.EXTRA_STORYID, found.get(position).getId()));
			}
		});
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ItemsDataCache.srch_newresult) {
					// a story the server found is met again in its own folder
					BaseItem story = ((ItemsDataCache.SearchResult)msg.obj).mStory;
					for (BaseItem shown : found)
						if (shown.getId().equals(story.getId()))
							return;
					found.add(story);
					adapter.notifyDataSetChanged();
				} else if (msg.what == ItemsDataCache.srch_complete) {
					matches.setText(found.isEmpty() ? getString(R.string.no_stories_available) : getString(R.string.search) + ": " + found.size());
				}
			}
		};
		final Button search = (Button)dialog.findViewById(R.id.btn_search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				found.clear();
				adapter.notifyDataSetChanged();
				matches.setText("");
				ItemsDataCache.getInstance().requestSearch(handler, text.getText().toString().trim());
			}
		});
		dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			public void onDismiss(android.content.DialogInterface d) {
				ItemsDataCache.getInstance().removeSearchListener(handler);
			}
		});
		dialog.show();
		if (query.length() > 0) {
			text.setText(query);
			search.performClick();
		}
	}

	/**
	 * Offline download: the boarding call queues every cached story that lacks its full story;
	 * the action button starts (or stops) fetching them, hide leaves it running.
	 */
	private void showBoardingCall() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.ready_offline_title);
		dialog.setContentView(R.layout.boardingcall);
		final TextView category = (TextView)dialog.findViewById(R.id.current_cat);
		final TextView number = (TextView)dialog.findViewById(R.id.progress_number);
		final ProgressBar progress = (ProgressBar)dialog.findViewById(R.id.progress);
		final Button action = (Button)dialog.findViewById(R.id.action_btn);
		final boolean[] running = { false };
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj instanceof ItemsDataCache.BoardingCallState) {
					ItemsDataCache.BoardingCallState state = (ItemsDataCache.BoardingCallState)msg.obj;
					if (state.bItem != null)
						category.setText(state.bItem.Label);
					int done = msg.what == ItemsDataCache.bc_nextstory ? state.cur_progress + 1 : state.cur_progress;
					progress.setMax(state.max_progress);
					progress.setProgress(done);
					number.setText(done + "/" + state.max_progress);
				}
				if (msg.what == ItemsDataCache.bc_ready) {
					action.setEnabled(true);
				} else if (msg.what == ItemsDataCache.bc_alreadyrunning) {
					running[0] = true;
					action.setEnabled(true);
					action.setText(R.string.stop_action);
				} else if (msg.what == ItemsDataCache.bc_complete || msg.what == ItemsDataCache.bc_noitems) {
					running[0] = false;
					category.setText(R.string.ready_offline_complete);
					action.setEnabled(false);
				} else if (msg.what == ItemsDataCache.bc_unavailable) {
					running[0] = false;
					category.setText(R.string.networkunavailable);
					action.setText(R.string.ready_offline);
				}
			}
		};
		action.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (running[0]) {
					ItemsDataCache.getInstance().stopBoardingCall(handler);
					dialog.dismiss();
				} else {
					running[0] = true;
					action.setText(R.string.stop_action);
					ItemsDataCache.getInstance().startBoardingCall(handler);
				}
			}
		});
		dialog.findViewById(R.id.hide_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
			public void onDismiss(android.content.DialogInterface d) {
				ItemsDataCache.getInstance().removeBoardingCallListener(handler);
			}
		});
		dialog.show();
		ItemsDataCache.getInstance().requestBoardingCall(handler);
	}

	/**
	 * A location folder needs the position: without a location source the user is asked to turn
	 * one on, otherwise determine_location shows until the first fix. LocationUtils keeps its
	 * listeners weakly, so this one is held here.
	 */
	private GeoLocationListener mLocationListener = null;

	private void askForLocation(String bookmarkId) {
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		if (bookmark == null || !bookmark.isLocation() || mLocationListener != null || LocationUtils.isGeoLocationAvailable())
			return;
		if (!LocationUtils.canRequestLocation(this)) {
			LocationUtils.promptToEnableGeoLocation(this);
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.determine_location);
		dialog.show();
		mLocationListener = new GeoLocationListener() {
			public void onLocationChanged(GeoLocation location) {
				mHandler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						// pages that use the position (a web folder's ${location}) ask again
						refreshContent();
					}
				});
			}
		};
		LocationUtils.requestGeoLocation(this, mLocationListener);
	}

	/*
	 * GroupChanged
	 */
	public void onTabChanged(String bookmarkId) {
		Diagnostics.d(TAG, "onTabChanged - " + bookmarkId);
		ItemsDataCache.getInstance().setTopTab(bookmarkId, false);

		// The navigator now lists other groups, so the pages are built again; the group change
		// that follows selects the page.
		mContentAdapter.updateAvailableItems();
		if (mContentLayout != null)
			mContentLayout.setAdapter(mContentAdapter);
	}

	public void onGroupChanged(String bookmarkId) {
		Diagnostics.d(TAG, "onGroupChanged - " + bookmarkId);
		if (!bookmarkId.equals(mGroupId)) {
			mGroupId = bookmarkId;
			mAdapterPosition = 0;
			mListPosition = -1;
			mGroupPosition = -1;
		}
		ItemsDataCache.getInstance().setTopBookmark(bookmarkId, false);

		if (mContentLayout != null)
			mContentLayout.setCurrentScreen(mContentAdapter.getCategoryIndex(bookmarkId));
		adjustFixedAds(getShownBookmarkId());
		askForLocation(bookmarkId);
	}

	/*
	 * ContentViewGroup.ViewChangeListener
	 */
	public void onFinishedScroll(View newView) {
		// The user paged to another folder: the navigator selects it and reports it back.
		String id = mContentAdapter.getBookMarkId(mContentLayout.getCurrentScreen());
		Diagnostics.d(TAG, "onFinishedScroll - " + id);
		mNavigator.setTopGroup(id);
	}

	public void onLayoutClicked() {
	}

	/**
	 * Called from the server threads when item data changed. A changed folder tree rebuilds the
	 * navigator; otherwise the pages show the new data. The flags are read here, as the caller
	 * resets them once the observers return.
	 */
	class LocalDataChangedListener extends DataChangedListener {
		@Override
		public void onChanged() {
			final boolean structureModified = GroupDataCache.getInstance().isStructureModified();
			final boolean ignoreDefaults = GroupDataCache.getInstance().isIgnoreDefaltsSet();
			mHandler.post(new Runnable() {
				public void run() {
					Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION! structure=" + structureModified);
					if (structureModified) {
						GroupDataCache.getInstance().resetNotifications();
						if (ignoreDefaults)
							mNavigator.ignoreDefaultAttributes();
						createNavigator(null);
					} else {
						refreshContent();
					}
				}
			});
		}
	}
}
