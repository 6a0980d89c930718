/*
 * Builds the detail screen for one football game from the story's parsed event. It fills a header
 * with status, teams, scores, logos, date and site, then three tabs: preview or recap text, a
 * score-by-period table, and team leader tables. refreshGameDetails drives the header and then the
 * tabs. It sets homeWinner and awayWinner before the score rows read them, so the header must be
 * built first. Team logos come from Enclosure objects: a logo not yet loaded leaves its ImageView
 * tagged with the item id, and the ready callback is posted through mHandler, which sets the
 * bitmap only if the tag still matches.
 */
package com.calvetro.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvetro.mpp.ItemViewerActivity;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Enclosure;
import com.calvetro.mpp.data.sports.Participant;
import com.calvetro.mpp.data.sports.Player;
import com.calvetro.mpp.data.sports.SportsEvent;
import com.calvetro.mpp.data.sports.SportsHighlight;
import com.calvetro.mpp.data.sports.SportsSubScore;
import com.calvetro.mpp.data.sports.Team;
import com.calvetro.mpp.data.sports.football.FootballEvent;
import com.calvetro.mpp.data.sports.football.FootballPlayer;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.util.ArrayList;

/**
 * Implements Enclosure.ImageReadyListener so each logo enclosure can call back here when its
 * bitmap is ready.
 */
public class FootballGameView extends SportsView implements Enclosure.ImageReadyListener {
	protected static final String TAG = "FootballGameView";
	protected LinearLayout connErrLayout = null;
	protected LinearLayout previewLayout = null;
	protected LinearLayout scoringSummaryLayout = null;
	protected LinearLayout teamLeadersLayout = null;
	protected RadioGroup gameDetailBar = null;
	/**
	 * Set only in refreshGameDetails, and only for a final game; the else-if there keeps at most
	 * one of the pair true.
	 */
	protected boolean homeWinner = false;
	protected boolean awayWinner = false;
	/**
	 * True when either team has a logo. setTeamLogo then uses INVISIBLE rather than GONE for a
	 * team without one, so both sides keep the same layout space.
	 */
	protected boolean bLogosAvailable = false;
	/**
	 * One shared translucent section background, used by the divider, date, site and every table
	 * header row.
	 */
	protected ColorDrawable bkDrawable;
	/**
	 * Opens the configured watch-live package, or a market search for it when no launch intent
	 * exists; a null or empty package name makes the click do nothing.
	 */
	protected View.OnClickListener mOnClickVideo = new View.OnClickListener() {
		public void onClick(View v) {
			String packagename = Configuration.watch_live_packagename();

			if (packagename != null && packagename.length() > 0) {
				Activity activity = (Activity) getContext();
				PackageManager pkgMgr = activity.getPackageManager();
				Intent intent = pkgMgr.getLaunchIntentForPackage(packagename);

				if (intent == null) {
					Diagnostics.d(TAG, "Application NOT installed, search Market");
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
				}

				activity.startActivity(intent);
			}
		}
	};
	/**
	 * Instance initializers run after the super constructor, so getContext() is already set here.
	 * The leading empty cell sits above the logo view that each data row adds first, which lines
	 * the label and stat headers up with the name and stat cells.
	 */
	private String[] PASSING_HEADER = { "", getContext().getResources().getString(R.string.sports_passing),
			getContext().getResources().getString(R.string.sports_cp_at),
			getContext().getResources().getString(R.string.sports_yds),
			getContext().getResources().getString(R.string.sports_td) };
	private String[] RUSHING_HEADER = { "", getContext().getResources().getString(R.string.sports_rushing),
			getContext().getResources().getString(R.string.sports_att),
			getContext().getResources().getString(R.string.sports_yds),
			getContext().getResources().getString(R.string.sports_td) };
	private String[] RECEIVING_HEADER = { "", getContext().getResources().getString(R.string.sports_receiving),
			getContext().getResources().getString(R.string.sports_rec),
			getContext().getResources().getString(R.string.sports_yds),
			getContext().getResources().getString(R.string.sports_td) };

	/**
	 * Shows exactly one of the three tab layouts. An unknown id leaves visibility as it is. The
	 * full story view is reported on every check change, but only once mViewInitialized is set.
	 */
	protected RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Increment story view stats
			if (mViewInitialized)
				mStory.reportFullStoryView();
			switch (checkedId) {
				case R.id.preview_tab:
					previewLayout.setVisibility(View.VISIBLE);
					scoringSummaryLayout.setVisibility(View.GONE);
					teamLeadersLayout.setVisibility(View.GONE);
					break;
				case R.id.scoringsummary_tab:
					previewLayout.setVisibility(View.GONE);
					scoringSummaryLayout.setVisibility(View.VISIBLE);
					teamLeadersLayout.setVisibility(View.GONE);
					break;
				case R.id.teamleaders_tab:
					previewLayout.setVisibility(View.GONE);
					scoringSummaryLayout.setVisibility(View.GONE);
					teamLeadersLayout.setVisibility(View.VISIBLE);
					break;
			}
		}
	};
	/**
	 * Cap on the period columns in the score table; when a game has more subscores, the leftmost
	 * periods are dropped.
	 */
	private static final int MAX_BOXSCORE_COLS = 7;

	/**
	 * Inflates the layout into this view (attach to root) and caches its child views. The
	 * noconnection layout is optional, so its retry button is wired only when that layout exists.
	 */
	public FootballGameView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.football_detail_content, this, true);

		connErrLayout = (LinearLayout) findViewById(R.id.noconnection_layout);
		adLayout = (AdView) findViewById(R.id.ad_layout);
		storyScroll = (ScrollView) findViewById(R.id.story_scroll);
		gameDetailBar = (RadioGroup) findViewById(R.id.game_detail_bar);
		gameDetailBar.setOnCheckedChangeListener(onCheckedChangeListener);
		previewLayout = (LinearLayout) findViewById(R.id.preview_layout);
		scoringSummaryLayout = (LinearLayout) findViewById(R.id.scoringsummary_layout);
		teamLeadersLayout = (LinearLayout) findViewById(R.id.teamleaders_layout);

		bkDrawable = new ColorDrawable(getContext().getResources().getColor(R.color.color_football_section_background));
		// An alpha of 80 out of 255 makes the section color a light tint.
		bkDrawable.setAlpha(80);

		if (connErrLayout != null) {
			connErrLayout.setVisibility(View.GONE);
			Button btnRetry = (Button) connErrLayout.findViewById(R.id.retry);
			btnRetry.setOnClickListener(mOnClickRetry);
		}
	}

	public FootballGameView(Context context) {
		this(context, null);
	}

	/**
	 * Sets up the action bar's video, save and share buttons and counts how many are visible. Save
	 * always counts when present. Video counts only for a live FootballEvent with a non-empty
	 * package name, and share counts only when the story is shareable.
	 */
	public void updateButtonBarButtons(View actionBar) {
		if (mStory != null) {
			int buttonCount = 0;
			Button videoBtn = (Button) actionBar.findViewById(R.id.story_video);

			if (videoBtn != null) {
				Object content = mStory.getParsedContent();

				if (content instanceof FootballEvent) {
					FootballEvent event = (FootballEvent) content;
					String network = "";

					if (event != null) {
						network = event.getTVChannel().toUpperCase();
					}

					// The channel is upper-cased first, so matching ignores case; any other
					// channel gets the other label.
					if (network.equals("NBC") || network.equals("NFL NETWORK")) {
						videoBtn.setText("Watch Live");
					} else {
						videoBtn.setText("Red Zone");
					}

					if (event.isLive() && Configuration.watch_live_packagename().length() > 0) {
						videoBtn.setVisibility(View.VISIBLE);
						buttonCount++;
					} else {
						videoBtn.setVisibility(View.GONE);
					}

					videoBtn.setOnClickListener(mOnClickVideo);
				} else {
					videoBtn.setVisibility(View.GONE);
				}
			}

			Button saveBtn = (Button) actionBar.findViewById(R.id.story_save);

			if (saveBtn != null) {
				saveBtn.setOnClickListener(mOnClickSave);

				if (mStory.isSaved()) {
					saveBtn.setText(R.string.remove_from_favs);
				} else {
					saveBtn.setText(R.string.favorites);
				}

				buttonCount++;
			}

			Button shareBtn = (Button) actionBar.findViewById(R.id.story_share);

			if (shareBtn != null) {
				shareBtn.setOnClickListener(mOnClickShare);

				if (mStory.isShareable()) {
					shareBtn.setVisibility(View.VISIBLE);
					buttonCount++;
				} else {
					shareBtn.setVisibility(View.GONE);
				}
			}

			// Example: a game that is not live and a story that is not shareable leave buttonCount
			// at 1. The lone save button is then switched to wrap content, weight 0 and 50dp side
			// padding instead of filling the bar.
			if (buttonCount == 1 && saveBtn != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				params.weight = 0.0f;

				int pixels = Utils.getPixels(getContext(), 50);
				saveBtn.setPadding(pixels, 0, pixels, 0);
				saveBtn.setLayoutParams(params);
			}
		}
	}

	/**
	 * Returns early without a story or when the content is not a SportsEvent. bResetTab decides
	 * whether the first visible tab is forced on or the user's current tab is kept.
	 */
	protected void refreshGameDetails(boolean bResetTab) {
		if (mStory == null) {
			Diagnostics.e(TAG, "refreshGameDetails, mStory == null");
			return;
		}

		Object object = mStory.getParsedContent();

		if (!(object instanceof SportsEvent)) {
			return;
		}

		SportsEvent event = (SportsEvent) object;
		// Participant 0 is treated as the home team and participant 1 as the away team throughout
		// this method.
		Team hTeam = (Team) event.getParticipantByPosition(0);
		Team aTeam = (Team) event.getParticipantByPosition(1);
		int actionsCount = event.getEventActionsCount();

		Context context = getContext();

		Diagnostics.d(TAG, "actions count=" + actionsCount);
		{
			TextView viewTime = (TextView) findViewById(R.id.time);
			boolean displayScore = false;

			// Cleared on every refresh, so a winner marker from an earlier state cannot carry
			// over.
			homeWinner = false;
			awayWinner = false;

			// Only statuses 2, 3 and 8 show scores. The other listed statuses just set a status
			// label, and an unlisted status leaves the time view unchanged.
			switch (event.getEventStatus()) {
				case 1: // scheduled
					viewTime.setText(R.string.sports_pregame);
					viewTime.setText(event.getStartTime());
					break;
				case 2: // in progress
					viewTime.setText(Utils.formatPeriodShort(context, event.getPeriod(), event.getEventStyle()) + " " + event.getTimeRemaining());
					displayScore = true;
					break;
				case 3: // final
					String status = context.getString(R.string.sports_final);
					// Regulation is four periods, or two when the event style is 1. Any subscore
					// beyond that means overtime: with style 0 and five subscores for either team,
					// the label becomes final plus the OT string.
					int regulation_periods = 4;

					if (event.getEventStyle() == 1) {
						regulation_periods = 2;
					}

					if (hTeam.getSubScoreCount() > regulation_periods || aTeam.getSubScoreCount() > regulation_periods) {
						status += "/" + context.getString(R.string.sports_ot);
					}

					viewTime.setText(status);
					displayScore = true;

					// An outcome of 1 marks the winner; home is checked first.
					if (hTeam.getEventOutcome() == 1) {
						homeWinner = true;
					} else if (aTeam.getEventOutcome() == 1) {
						awayWinner = true;
					}

					break;
				case 4:
					viewTime.setText(R.string.sports_posponed);
					break;
				case 7:
					viewTime.setText(R.string.sports_delayed);
					break;
				case 6:
					viewTime.setText(R.string.sports_canceled);
					break;
				case 5:
					viewTime.setText(R.string.sports_rescheduled);
					break;
				case 8: // halftime
					displayScore = true;
					viewTime.setText(R.string.halftime);
					break;
				case 10:
					viewTime.setText(R.string.sports_suspended);
					break;

			}

			if (homeWinner) {
				findViewById(R.id.home_score_winner).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.home_score_winner).setVisibility(View.INVISIBLE);
			}

			if (awayWinner) {
				findViewById(R.id.away_score_winner).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.away_score_winner).setVisibility(View.INVISIBLE);
			}

			TextView tvChannelView = (TextView) findViewById(R.id.tv_channel);

			tvChannelView.setText(event.getTVChannel());

			findViewById(R.id.divider).setBackgroundDrawable(bkDrawable);

			// Must be computed before the setTeamLogo calls below, which read it to choose between
			// INVISIBLE and GONE.
			bLogosAvailable = hTeam.hasParticipantLogo() || aTeam.hasParticipantLogo();

			ImageView homeLogo = (ImageView) findViewById(R.id.home_logo);

			setTeamLogo(hTeam, homeLogo, true);

			ImageView awayLogo = (ImageView) findViewById(R.id.away_logo);

			setTeamLogo(aTeam, awayLogo, true);

			{
				// The city falls back to the full name when empty. It is hidden when still empty
				// or equal to the mascot name, and the team name then grows from 18 to 24 to fill
				// the space.
				float textSize = 18;
				TextView homeCityView = (TextView) findViewById(R.id.home_city);
				String strCityName = hTeam.getCityName();
				String strMascotName = hTeam.getTeamName();

				if (strCityName.length() == 0) {
					strCityName = hTeam.getFullName();
				}

				if (strCityName.length() > 0 && !strCityName.equals(strMascotName)) {
					homeCityView.setText(strCityName);
					homeCityView.setVisibility(View.VISIBLE);
				} else {
					homeCityView.setVisibility(View.GONE);
					textSize = 24;
				}

				TextView homeTeamView = (TextView) findViewById(R.id.home_team);

				homeTeamView.setTextSize(textSize);

				// A record of "-" is treated as no record, so no parentheses are added.
				if (!hTeam.getRecord().equals("-")) {
					homeTeamView.setText(strMascotName + " (" + hTeam.getRecord() + ")");
				} else {
					homeTeamView.setText(strMascotName);
				}

				homeTeamView.setTypeface(Typeface.DEFAULT_BOLD);

				textSize = 18;

				TextView awayCityView = (TextView) findViewById(R.id.away_city);
				strCityName = aTeam.getCityName();
				strMascotName = aTeam.getTeamName();

				if (strCityName.length() == 0) {
					strCityName = aTeam.getFullName();
				}

				if (strCityName.length() > 0 && !strCityName.equals(strMascotName)) {
					awayCityView.setText(strCityName);
					awayCityView.setVisibility(View.VISIBLE);
				} else {
					awayCityView.setVisibility(View.GONE);
					textSize = 24;
				}

				TextView awayTeamView = (TextView) findViewById(R.id.away_team);

				awayTeamView.setTextSize(textSize);

				if (!aTeam.getRecord().equals("-")) {
					awayTeamView.setText(strMascotName + " (" + aTeam.getRecord() + ")");
				} else {
					awayTeamView.setText(strMascotName);
				}

				awayTeamView.setTypeface(Typeface.DEFAULT_BOLD);
			}
			{
				// Scores stay blank unless the status set displayScore (in progress, final or
				// halftime).
				TextView homeScoreView = (TextView) findViewById(R.id.home_score);

				if (displayScore) {
					homeScoreView.setText(hTeam.getScore());
				} else {
					homeScoreView.setText("");
				}

				TextView awayScoreView = (TextView) findViewById(R.id.away_score);

				if (displayScore) {
					awayScoreView.setText(aTeam.getScore());
				} else {
					awayScoreView.setText("");
				}
			}
			{
				TextView dateView = (TextView) findViewById(R.id.date);

				dateView.setBackgroundDrawable(bkDrawable);
				dateView.setText(event.getFormatedEventDateLong());
			}
			{
				TextView siteView = (TextView) findViewById(R.id.site);

				siteView.setBackgroundDrawable(bkDrawable);

				String str = event.getSiteName();

				if (str.length() > 0) {
					siteView.setVisibility(View.VISIBLE);
					siteView.setText(str);
				} else {
					siteView.setVisibility(View.GONE);
				}
			}
		}
		{
			// Each refresh method fills its tab and returns whether it has content. Tabs are
			// collected in the order preview, scoring summary, leaders, so the first one found is
			// the default.
			ArrayList<RadioButton> visibletabs = new ArrayList<RadioButton>();

			if (refreshPreviewTab(event)) {
				visibletabs.add((RadioButton) findViewById(R.id.preview_tab));
			} else {
				findViewById(R.id.preview_tab).setVisibility(View.GONE);
			}

			if (refreshScoringSummaryTab(event, hTeam, aTeam)) {
				visibletabs.add((RadioButton) findViewById(R.id.scoringsummary_tab));
			} else {
				findViewById(R.id.scoringsummary_tab).setVisibility(View.GONE);
			}

			if (refreshTeamLeaders(event, hTeam, aTeam)) {
				visibletabs.add((RadioButton) findViewById(R.id.teamleaders_tab));
			} else {
				findViewById(R.id.teamleaders_tab).setVisibility(View.GONE);
			}

			if (visibletabs.size() > 0) {
				boolean bTabChecked = false;

				gameDetailBar.setVisibility(View.VISIBLE);

				for (RadioButton btn : visibletabs) {
					if (btn.isChecked()) {
						bTabChecked = true;
					}

					btn.setVisibility(View.VISIBLE);
				}

				// A reset always checks the first visible tab. Otherwise the user's tab is kept if
				// it is still visible, else the first is checked, and then the hosting
				// ItemViewerActivity, if any, is asked to adjust its button bar.
				if (bResetTab) {
					visibletabs.get(0).setChecked(true);
				} else {
					if (!bTabChecked) {
						visibletabs.get(0).setChecked(true);
					}

					if (context instanceof ItemViewerActivity) {
						ItemViewerActivity activity = (ItemViewerActivity) context;

						activity.adjustButtonBar(this);
					}
				}
			} else {
				gameDetailBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A recap takes priority over a preview, and the tab label follows whichever was used. Text
	 * that is empty after trimming hides the view and returns false, which hides the tab.
	 */
	protected boolean refreshPreviewTab(SportsEvent event) {
		TextView preview = (TextView) findViewById(R.id.preview);
		boolean isRecap = false;
		SportsHighlight highLight = event.getRecap();
		boolean result;

		if (highLight == null) {
			highLight = event.getPreview();
		} else {
			isRecap = true;
		}

		String text = "";

		if (highLight != null) {
			text = highLight.getHighlightText();
		}

		text = text.trim();

		if (text.length() == 0) {
			preview.setVisibility(View.GONE);
			result = false;
		} else {
			preview.setVisibility(View.VISIBLE);
			preview.setText(text);

			RadioButton button = (RadioButton) findViewById(R.id.preview_tab);

			if (isRecap) {
				button.setText(R.string.sports_recap);
			} else {
				button.setText(R.string.sports_preview);
			}

			result = true;
		}

		return result;
	}

	/**
	 * The score table is built only while in progress (2), at halftime (8) or final (3); otherwise
	 * it is hidden and the tab is dropped.
	 */
	protected boolean refreshScoringSummaryTab(SportsEvent event, Team hTeam, Team aTeam) {
		boolean result;

		// in progress, halftime or final
		if (event.getEventStatus() == 2 || event.getEventStatus() == 8 || event.getEventStatus() == 3) {
			result = refreshScoreByPeriod(event, hTeam, aTeam);
		} else {
			View scoreTable = findViewById(R.id.score_table);

			scoreTable.setVisibility(View.GONE);

			result = false;
		}

		return result;
	}

	/**
	 * Rebuilds all leader tables from scratch on each call. Group 0 uses the passing header, 1
	 * rushing and 2 receiving. Away leaders are listed before home leaders, and true is returned
	 * if any group had a leader.
	 */
	protected boolean refreshTeamLeaders(SportsEvent event, Team hTeam, Team aTeam) {
		teamLeadersLayout.removeAllViews();

		Context ctx = getContext();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		boolean foundStats = false;
		int j = 0;
		int i = 0;
		Player player;
		int GROUP_COUNT = 3;

		for (i = 0; i < GROUP_COUNT; i++) {
			ArrayList<Player> players = new ArrayList<Player>();

			players.addAll(getTeamLeader(aTeam, i));
			players.addAll(getTeamLeader(hTeam, i));

			if (players.size() > 0) {
				foundStats = true;

				TableLayout tableLayout = new TableLayout(ctx);

				tableLayout.setLayoutParams(lp);
				// Column 1 is the player name in data rows (after the logo), so it takes the spare
				// width.
				tableLayout.setColumnStretchable(1, true);
				teamLeadersLayout.addView(tableLayout);

				// One header row plus one row per leader: two leaders give three rows.
				int totalRowsPerGroup = players.size() + 1;

				for (j = 0; j < totalRowsPerGroup; j++) {
					TableRow tr = new TableRow(ctx);

					tr.setLayoutParams(lp);
					tableLayout.addView(tr);

					String stats[] = null;

					if (j == 0) {
						tr.setBackgroundDrawable(bkDrawable);

						switch (i) {
							case 0:
								stats = PASSING_HEADER;
								break;
							case 1:
								stats = RUSHING_HEADER;
								break;
							case 2:
								stats = RECEIVING_HEADER;
								break;
						}
					} else {
						player = players.get(j - 1);

						switch (i) {
							case 0:
								stats = getPassingStats(player);
								break;
							case 1:
								stats = getRushingStats(player);
								break;
							case 2:
								stats = getReceivingStats(player);
								break;
						}
					}

					// A null stats array, from a leader whose first stat is empty, leaves the
					// added row with no cells and no logo.
					if (stats != null) {
						ImageView logoView = null;

						if (j > 0) {
							logoView = new ImageView(ctx);

							setTeamLogo(players.get(j - 1), logoView, false);
							tr.addView(logoView);
						}

						int padding = Utils.getPixels(ctx, 5);
						int gravity = 0;

						// Numbers are right-aligned. The name column is left-aligned: it is index
						// 1 in the header but index 0 in data rows, because data rows get the logo
						// view before their cells.
						for (int k = 0, l = stats.length; k < l; k++) {
							gravity = Gravity.RIGHT;

							if (j == 0 && k == 1) {
								gravity = Gravity.LEFT;
							} else if (j > 0 && k == 0) {
								gravity = Gravity.LEFT;
							}

							TextView cellView = new TextView(ctx);

							cellView.setPadding(padding, padding, padding, padding);
							cellView.setGravity(gravity);

							if (j == 0) {
								cellView.setTextColor(ctx.getResources().getColor(R.color.color_selector_secondary));
								cellView.setTextSize(12);
							} else {
								cellView.setTextColor(ctx.getResources().getColor(R.color.color_football_row_item));
								cellView.setTextSize(14);
							}

							cellView.setText(stats[k]);

							tr.addView(cellView);
						}
					}
				}
			}
		}

		return foundStats;
	}

	/**
	 * Returns the full name followed by three stats read at fixed indexes, or null when the player
	 * is null or the first of those stats is an empty string; the rushing and receiving variants
	 * below work the same way with other indexes.
	 */
	private String[] getPassingStats(Player player) {
		String stats[] = null;

		if (player != null && !player.getStat(1).equals("")) {
			stats = new String[] { player.getFullName(), player.getStat(1), player.getStat(3),
					player.getStat(5) };
		}

		return stats;
	}

	private String[] getRushingStats(Player player) {
		String stats[] = null;

		if (player != null && !player.getStat(12).equals("")) {
			stats = new String[] { player.getFullName(), player.getStat(12), player.getStat(13),
					player.getStat(15) };
		}

		return stats;
	}

	private String[] getReceivingStats(Player player) {
		String stats[] = null;

		if (player != null && !player.getStat(7).equals("")) {
			stats = new String[] { player.getFullName(), player.getStat(7), player.getStat(8),
					player.getStat(10) };
		}

		return stats;
	}

	/**
	 * Collects the team's players flagged as leaders for the given group, and as a side effect
	 * stores the team icon URL on each player under "player-icon-url". An unknown type returns an
	 * empty list.
	 */
	private ArrayList<Player> getTeamLeader(Team team, int type) {
		ArrayList<Player> list = new ArrayList<Player>();
		String logoUrl = team.getIconUrl();

		for (int j = 0, total = team.getPlayersCount(); j < total; j++) {
			FootballPlayer player = (FootballPlayer) team.getPlayerByPosition(j);

			if (player != null) {
				player.setProperty("player-icon-url", logoUrl);

				switch (type) {
					case 0:
						if (player.isPassingLeader()) {
							list.add(player);
						}
						break;
					case 1:
						if (player.isRushingLeader()) {
							list.add(player);
						}
						break;
					case 2:
						if (player.isReceivingLeader()) {
							list.add(player);
						}
						break;
				}
			}
		}

		return list;
	}

	/**
	 * Hidden when neither team has subscores, unless the game is in progress, which still shows
	 * empty regulation columns. At least the regulation columns appear. With 9 subscores the
	 * window starts at 3 and shows columns 3 through 9, seven in all.
	 */
	protected boolean refreshScoreByPeriod(SportsEvent event, Team hTeam, Team aTeam) {
		Context ctx = getContext();
		TableLayout scoreTable = (TableLayout) findViewById(R.id.score_table);
		int total = Math.max(hTeam.getSubScoreCount(), aTeam.getSubScoreCount());
		boolean result;

		if (total == 0 && event.getEventStatus() != 2) {
			scoreTable.setVisibility(View.GONE);
			result = false;
		} else {
			int regulation_periods = 4;

			if (event.getEventStyle() == 1) {
				regulation_periods = 2;
			}

			int colsTotal = Math.max(total, regulation_periods);
			int start = 1;

			if (total > MAX_BOXSCORE_COLS) {
				start = (total - MAX_BOXSCORE_COLS) + 1;
			}

			scoreTable.setVisibility(View.VISIBLE);

			TableRow tr = (TableRow) findViewById(R.id.score_header);

			tr.setBackgroundDrawable(bkDrawable);

			// The header row's first child, from the layout, is kept; everything added on a
			// previous refresh is removed before rebuilding.
			int cnt = tr.getChildCount();

			if (cnt > 1) {
				tr.removeViewsInLayout(1, cnt - 1);
			}

			int colIndex = 1;
			TextView cellView = new TextView(ctx);

			// A blank cell sits above the team name column that addScoreByTeam inserts at index 1.
			tr.addView(cellView, colIndex);
			colIndex++;

			int width = Utils.getPixels(ctx, 30);

			for (int i = start; i <= colsTotal; i++) {
				TextView period = new TextView(ctx);

				period.setTextSize(14);
				period.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				period.setWidth(width);
				period.setHeight(width);
				period.setTextColor(ctx.getResources().getColor(R.color.color_selector_secondary));

				// Regulation periods show their number. Later ones count overtimes: with 4
				// regulation periods, column 5 reads the OT string and column 6 reads "2" plus it.
				if (i < regulation_periods + 1) {
					period.setText(String.valueOf(i));
				} else {
					int ot_per = (i - regulation_periods);

					if (ot_per > 1) {
						period.setText(String.valueOf(ot_per) + getResources().getString(R.string.sports_ot));
					} else {
						period.setText(getResources().getString(R.string.sports_ot));
					}
				}

				tr.addView(period, colIndex);
				colIndex++;
			}

			TextView tot = new TextView(ctx);

			tot.setTextSize(14);
			tot.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			tot.setPadding(Utils.getPixels(ctx, 10), 0, Utils.getPixels(ctx, 5), 0);
			tot.setTextColor(ctx.getResources().getColor(R.color.color_selector_secondary));
			tot.setText(R.string.sports_tot);

			tr.addView(tot, colIndex);

			// Must run after the header is built and after refreshGameDetails has set the winner
			// flags, which these rows use for bold text and the winner column.
			addScoreByTeam(event, hTeam);
			addScoreByTeam(event, aTeam);

			result = true;
		}

		return result;
	}

	/**
	 * Rebuilds one team's score row between its first and last child from the layout: name, one
	 * cell per period column, then the total. It then collapses or shows the winner column for the
	 * whole table.
	 */
	private void addScoreByTeam(SportsEvent event, Team team) {
		Context ctx = getContext();
		boolean showScore = false;
		boolean showDash = false;
		Typeface tf = Typeface.DEFAULT;
		// A period of 0 falls back to the team's subscore count below.
		int period = Utils.ParseInteger(event.getPeriod());
		TableRow tr;

		switch (event.getEventStatus()) {
			case 2: // in progress
				showScore = showDash = true;
				break;
			case 8: // halftime
				showScore = showDash = true;
				break;
			case 3: // final
				showScore = true;
				break;
		}

		if (team.isHomeTeam()) {
			if (event.getEventStatus() == 3 && homeWinner) {
				tf = Typeface.DEFAULT_BOLD;
			}

			tr = (TableRow) findViewById(R.id.score_home_row);
		} else {
			if (event.getEventStatus() == 3 && awayWinner) {
				tf = Typeface.DEFAULT_BOLD;
			}

			tr = (TableRow) findViewById(R.id.score_away_row);
		}

		// Keeps the row's first and last layout children and removes only the cells added in
		// between.
		int cnt = tr.getChildCount();

		if (cnt > 2) {
			tr.removeViewsInLayout(1, cnt - 2);
		}

		TextView cellView;

		ImageView image = (ImageView) findViewById(team.isHomeTeam() ? R.id.home_small_logo : R.id.away_small_logo);

		TableLayout scoreTable = (TableLayout) findViewById(R.id.score_table);

		setTeamLogo(team, image, false);

		int colIndex = 1;

		cellView = new TextView(ctx);
		cellView.setTextSize(14);
		cellView.setGravity(Gravity.LEFT);
		cellView.setPadding(Utils.getPixels(ctx, 5), 0, 0, 0);
		cellView.setTextColor(ctx.getResources().getColor(R.color.color_football_row_item));
		cellView.setText(team.getAbbreviatedName());
		cellView.setEllipsize(TextUtils.TruncateAt.END);
		cellView.setTypeface(tf);
		cellView.setMaxLines(2);
		tr.addView(cellView, colIndex);
		colIndex++;

		int regulation_periods = 4;

		if (event.getEventStyle() == 1) {
			regulation_periods = 2;
		}

		int total = team.getSubScoreCount();
		int colsTotal = Math.max(total, regulation_periods);

		// When period is 0 here and the team also has no subscores, no dashes appear.
		if (period == 0) {
			period = total;
		}

		SportsSubScore subScore;
		int start = 1;

		if (total > MAX_BOXSCORE_COLS) {
			start = (total - MAX_BOXSCORE_COLS) + 1;
		}

		int width = Utils.getPixels(ctx, 30);

		for (int i = start; i <= colsTotal; i++) {
			subScore = team.getSubScoreByPosition(i - start);

			String score = "";

			// During play or halftime, periods after the current one show "-": in period 2 with
			// four columns, columns 3 and 4 read "-". Final games show each subscore, and a
			// missing subscore shows an empty cell.
			if (showDash && period > 0 && i > period) {
				score = "-";
			} else if (showScore && subScore != null) {
				score = subScore.getScore();
			}

			cellView = new TextView(ctx);
			cellView.setTextSize(14);
			cellView.setGravity(Gravity.RIGHT);
			cellView.setWidth(width);
			cellView.setTypeface(tf);
			cellView.setTextColor(ctx.getResources().getColor(R.color.color_football_row_item));
			cellView.setText(score);

			tr.addView(cellView, colIndex);
			colIndex++;
		}

		cellView = new TextView(ctx);
		cellView.setTextSize(14);
		cellView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		cellView.setPadding(Utils.getPixels(ctx, 10), 0, Utils.getPixels(ctx, 5), 0);
		cellView.setTypeface(tf);
		cellView.setTextColor(ctx.getResources().getColor(R.color.color_football_row_item));
		// The total is blank unless the status allows scores.
		cellView.setText(showScore ? team.getScore() : "");
		tr.addView(cellView, colIndex);
		colIndex++;

		// The column after the total holds the winner marker
		if (!homeWinner && !awayWinner) {
			// With no winner the marker column is collapsed for the whole table, hiding both rows'
			// markers.
			scoreTable.setColumnCollapsed(colIndex, true);
		} else {
			scoreTable.setColumnCollapsed(colIndex, false);

			View homeView = findViewById(R.id.home_winner);
			View awayView = findViewById(R.id.away_winner);

			if (homeWinner) {
				homeView.setVisibility(View.VISIBLE);
				awayView.setVisibility(View.INVISIBLE);
			} else if (awayWinner) {
				homeView.setVisibility(View.INVISIBLE);
				awayView.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Asks the enclosure for a 50dp image. Small logos are scaled to 30dp, and if scaling runs out
	 * of memory the unscaled bitmap is shown. An unloaded bitmap tags the view with the item id,
	 * hides it and registers for the ready callback with the view. Without a logo the view is made
	 * INVISIBLE or GONE, depending on bLogosAvailable.
	 */
	protected void setTeamLogo(Participant participant, ImageView logo, boolean large) {
		if (participant.hasParticipantLogo()) {
			Enclosure imageEnclosure = participant.getParticipantLogoEnclosure();

			if (imageEnclosure != null) {
				int pixels = Utils.getPixels(getContext(), 50);

				imageEnclosure.setImageSize(pixels, pixels);

				Bitmap bitmap = imageEnclosure.getBitmap();

				if (bitmap != null) {

					if (!large) {
						pixels = Utils.getPixels(getContext(), 30);
						try {
							bitmap = Bitmap.createScaledBitmap(bitmap, pixels, pixels, true);
						} catch (OutOfMemoryError e) {
							Diagnostics.e(TAG, e);
							System.gc();
						}
					}

					if (bitmap != null) {
						logo.setImageBitmap(bitmap);
						logo.setVisibility(View.VISIBLE);
					}
				} else {
					logo.setTag(imageEnclosure.getItemId());
					logo.setVisibility(View.INVISIBLE);
					imageEnclosure.setImageReadyListener(this, logo);
				}
			}
		} else if (bLogosAvailable) {
			logo.setVisibility(View.INVISIBLE);
		} else {
			logo.setVisibility(View.GONE);
		}

	}

	/**
	 * The callback only posts work to mHandler; the ImageView is updated in the Runnable below.
	 */
	public void onImageReady(Enclosure item) {
		mHandler.post(new setThumbnail(item));
	}

	/**
	 * Runs through mHandler and applies the bitmap only if the view's tag still equals the
	 * enclosure's item id. This keeps a late load from overwriting a view that was tagged for
	 * another logo.
	 */
	class setThumbnail implements Runnable {
		Enclosure mEnclosure;

		setThumbnail(Enclosure item) {
			mEnclosure = item;
		}

		public void run() {
			if (mEnclosure != null) {
				ImageView imageView = (ImageView) mEnclosure.getView();

				if (imageView != null && ((String) imageView.getTag()).equals(mEnclosure.getItemId())) {
					Bitmap bitmap = mEnclosure.getBitmap();

					if (bitmap != null) {
						onImageReady(imageView, bitmap);
					}
				}
			}
		}
	}

	/**
	 * Overridable hook that shows the loaded bitmap and makes the view visible.
	 */
	protected void onImageReady(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Load errors are ignored, so the logo stays invisible.
	 */
	public void onImageError(Enclosure item, int errorcode) {
	}
}
