/*
 * Holds one feed item (ids, title, abstract and full HTML text, link, timestamp, flags, attribute
 * tags and enclosures) and saves or loads it in a versioned binary layout through Serialize and
 * Deserialize. setAttribute parses a bracketed attribute string into known Attributes and custom
 * tags. Those drive the many is* checks, how setAbstract and setHtmlText clean up text, and
 * whether needsFullStory asks for more. A duplicate item stores only DupId and DupBookmark, and
 * resolveDupItem finds the source item through ItemsDataCache, starting a refresh when it is
 * missing. Methods that add derived enclosures or change read state mark the owning bookmark item
 * dirty so the change is saved.
 */
package com.calvetro.mpp.data;

import android.database.DataSetObserver;
import android.text.Html;
import android.text.Spanned;

import com.calvetro.mpp.data.Group.Attributes;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public abstract class BaseItem implements Item {
	private final static String TAG = "BaseItem";

	/**
	 * Written first by Serialize and read back as layoutversion in Deserialize. Story is read as
	 * length-prefixed bytes when it is above 1, and HtmlText when it is above 2.
	 */
	private final static int ItemLayoutVersion = 3;
	private final static String WAP = "wap://";
	private final static String HTTP = "http://";
	private final static String item_detail_view = "item_detail_view";

	private String Id = "";
	private String Bookmark = "";
	private String Feed = "";
	private String TitleHtml = "";
	/**
	 * Abstract text. setAbstract also uses this field as a lock, and it must never be null because
	 * several methods call length() on it.
	 */
	private String Story = "";
	private String HtmlText = "";
	private String Link = "";
	private String TitleId = null;
	private String Title = null;
	private String DupId = null;
	private String DupBookmark = null;
	private String Author = null;
	private String attrs = "";
	private String Timestamp = null;
	/**
	 * Cached epoch milliseconds. Zero or below means not yet parsed from Timestamp, which
	 * getTimestampLong does lazily.
	 */
	private long dtTS = -1;
	private int PositionInt = 0;
	private boolean Saved = false;
	/**
	 * True while only the abstract is held. setHtmlText clears it, and needsFullStory and
	 * reportViews read it.
	 */
	private boolean Summary = true;
	private boolean HasVideo = false;
	private boolean Paid = false;
	private boolean ReadStory = false;
	private boolean mSavable = true;

	protected ArrayList<Enclosure> enclosures = null;
	private ArrayList<DataSetObserver> observers = null;

	/**
	 * Known attribute tags parsed from attrs. cattributes keeps the keys that
	 * Group.attributeFromKey did not recognise, each stored once.
	 */
	private ArrayList<Attributes> attributes = null;
	private ArrayList<String> cattributes = null;
	/**
	 * Result of the content parser. setAbstract and setHtmlText reset it to null so the next
	 * getParsedContent parses again.
	 */
	private Object parsedContent = null;

	/**
	 * Source item found by resolveDupItem, cached so later calls skip the cache lookup.
	 */
	private BaseItem mSource = null;
	/**
	 * Epoch ms of the last refresh. Zero makes isStale report true on the first check.
	 */
	private long _lastUpdated = 0;

	protected BaseItem() {
	}

	public String getId() {
		return Id;
	}

	public String getBookmarkId() {
		return Bookmark;
	}

	public String getFeedId() {
		return Feed;
	}

	public String getItemLink() {
		return Link;
	}

	/**
	 * Copies the fields into item. The observers, enclosures and attribute lists are assigned by
	 * reference, so both items share them and a change to one list shows in the other. Saved,
	 * mSavable, parsedContent, mSource and _lastUpdated are not copied, so the copy keeps its own
	 * values for those.
	 */
	protected void makecopy(BaseItem item) {
		item.Bookmark = Bookmark;
		item.Feed = Feed;
		item.Title = Title;
		item.TitleHtml = TitleHtml;
		item.Story = Story;
		item.HtmlText = HtmlText;
		item.TitleId = TitleId;
		item.Id = Id;
		item.Summary = Summary;
		item.HasVideo = HasVideo;
		item.PositionInt = PositionInt;
		item.observers = observers;
		item.ReadStory = ReadStory;
		item.Link = Link;
		item.Timestamp = Timestamp;
		item.dtTS = dtTS;
		item.DupId = DupId;
		item.DupBookmark = DupBookmark;
		item.Paid = Paid;
		item.Author = Author;
		item.enclosures = enclosures;
		item.attributes = attributes;
		item.cattributes = cattributes;
		item.attrs = attrs;
	}

	/**
	 * Returns a rough size by summing string lengths in chars plus each enclosure's own sizeof.
	 * Null Title and Author count as zero.
	 */
	public int sizeof() {
		int size_in_bytes = 0;

		size_in_bytes += this.TitleHtml.length();
		size_in_bytes += this.Story.length();
		size_in_bytes += this.HtmlText.length();
		size_in_bytes += this.Link.length();

		if (this.Title != null) {
			size_in_bytes += this.Title.length();
		}

		if (this.Author != null) {
			size_in_bytes += this.Author.length();
		}

		if (this.enclosures != null) {
			for (Enclosure enclosure: enclosures) {
				size_in_bytes += enclosure.sizeof();
			}
		}
		return size_in_bytes;
	}

	public String toString() {
		// A duplicate is shown by its pointer, DupId and DupBookmark, because its own title fields
		// are not loaded for it.
		if (this.isDupItem()) {
			return "Item:" + this.DupId + "  " + this.DupBookmark;
		}
		return "Item:" + this.getTitleId() + "  " + this.getTitle();
	}

	@Override
	public boolean equals(Object item) {
		if (!(item instanceof BaseItem)) {
			return false;
		}

		// use titleId instead of itemId.
		return ((BaseItem) item).getTitleId().equals(this.getTitleId());
	}

	public long getLastUpdated() {
		return _lastUpdated;
	}

	public void setLastUpdatedNow() {
		_lastUpdated = new Date().getTime();
	}

	/**
	 * ttl is in seconds, and zero or below falls back to one hour. Any remaining time under one
	 * second, negative values included, counts as stale. Example with ttl 0: expiration 3,600,000
	 * ms, last update 3,599,500 ms ago, remaining 500, which becomes 0, so the result is true.
	 */
	public boolean isStale(int ttl) {
		long expiration = 3600 * 1000; // 60 minutes in milliseconds
		if (ttl > 0) {
			expiration = ttl * 1000;
		}
		long remaining = expiration - (new Date().getTime() - _lastUpdated);
		if (remaining < 1000) {
			remaining = 0;
		}
		Diagnostics.i(TAG, "staleness check -- remaining=" + remaining);
		return remaining == 0;
	}

	/**
	 * Picks a parser by the raw attrs string and feeds it HtmlText if present, else Story. The
	 * result arrives through mParsedContentListener, so this returns whatever the listener stored
	 * by the time parse returns. It stays null when no parser exists for attrs.
	 */
	public Object getParsedContent() {
		if (parsedContent == null) {
			ContentParser parser = ContentParserFactory.getInstance().newInstance(attrs);
			if (parser != null) {
				if (HtmlText.length() != 0) {
					parser.parse(HtmlText.getBytes(), mParsedContentListener);
				} else {
					parser.parse(Story.getBytes(), mParsedContentListener);
				}
			}

		}
		return parsedContent;
	}

	/**
	 * Callback handed to each parser. It stores the parse result in parsedContent.
	 */
	ParsedContentListener mParsedContentListener = new ParsedContentListener() {
		public void onContentParsed(Object result) {
			setParsedContent(result);
		}
	};

	public void setParsedContent(Object content) {
		parsedContent = content;
	}

	public boolean isDupItem() {
		return (DupId != null);
	}

	public void setDupItemId(String id) {
		DupId = id;
	}

	public String getDupItemId() {
		return DupId;
	}

	public void setDupBookmark(String id) {
		DupBookmark = id;
	}

	public String getDupBookmark() {
		return DupBookmark;
	}

	/**
	 * Returns the cached source if there is one. Otherwise it loads the bookmark named by
	 * DupBookmark and looks up DupId in it. If the lookup fails, it falls back to this item. When
	 * that bookmark is stale, its update time is set before the background fetch starts, so
	 * repeated calls do not start another fetch until it is stale again. A pointer to its own
	 * bookmark is logged and not followed.
	 */
	public BaseItem resolveDupItem() {
		BaseItem dItem = this;

		if (mSource != null) {
			dItem = mSource;
		} else {
			Diagnostics.d(TAG, "Resolving DUP " + this);
			if (DupBookmark.equals(Bookmark)) {
				Diagnostics.e(TAG, "Failed to resolve DUP item, Bookmark=DupBookmark, " + this);
			} else {
				ItemsDataCache idc = ItemsDataCache.getInstance();
				BookmarkItem bItem = idc.getBookmarkItemById(this.getDupBookmark());
				if (bItem != null) {
					bItem.LoadBookmarkItem(false);
					dItem = bItem.getItem(this.getDupItemId());
					if (dItem != null) {
						mSource = dItem;
					} else {
						dItem = this;
						Diagnostics.e(TAG, "Failed to resolve DUP item " + this);
						if (bItem.isStale()) {
							bItem.setLastUpdatedNow();
							Diagnostics.d(TAG, "Requesting SOURCE folder.");
							MppRSS ps = new MppRSS(null, bItem.Id, true);
							Thread thr = new Thread(ps);
							thr.start();
						}
					}
				}
			}
		}
		return dItem;
	}

	/**
	 * Shareable only when sharing is enabled and the link is non-empty and starts with the http
	 * scheme. wap links are rewritten to http only in the text fields, not in Link.
	 */
	public boolean isShareable() {
		if (this.getItemLink().length() != 0) {
			if (Configuration.shareEnabled()) {
				return this.getItemLink().startsWith(HTTP);
			}
		}
		return false;
	}

	public boolean isSavable() {
		return mSavable;
	}

	public void setItemId(String value) {
		Id = value;
	}

	public void setBookmarkId(String value) {
		Bookmark = value;
	}

	public void setFeedId(String value) {
		Feed = value;
	}

	public void setItemLink(String value) {
		Link = value;
	}

	public void setTitleRaw(String value) {
		TitleHtml = value;
	}

	public String getTitleRaw() {
		return TitleHtml;
	}

	/**
	 * Strips markup from TitleHtml on first use and caches the plain text in Title. An empty
	 * cached title is recomputed.
	 */
	public String getTitle() {
		if (Title == null || Title.length() == 0) {
			Spanned span = Html.fromHtml(TitleHtml);
			Title = span.toString();
		}
		return Title;
	}

	public String getTitleId() {
		// Falls back to Id when no separate title id was set. equals compares items by this value.
		return (TitleId == null) ? Id : TitleId;
	}

	public void setTitleId(String titleId) {
		TitleId = titleId;
	}

	/**
	 * Shares the Author field with getAuthor. setGUID stores the value as given, while setAuthor
	 * strips HTML first.
	 */
	public String getGUID() {
		return Author;
	}

	public void setGUID(String guid) {
		Author = guid;
	}

	public String getAuthor() {
		return Author;
	}

	public void setAuthor(String author) {
		Spanned span = Html.fromHtml(author);
		Author = span.toString();
	}

	public void setPaid(boolean paid) {
		Paid = paid;
	}

	public boolean isPaid() {
		return Paid;
	}

	/**
	 * Parses the text with Utils.ParseInteger. setPosition(int) stores the number as given.
	 */
	public void setPosition(String pos) {
		PositionInt = Utils.ParseInteger(pos);
	}

	public void setPosition(int pos) {
		PositionInt = pos;
	}

	public int getPosition() {
		return PositionInt;
	}

	public void setSaved(boolean saved) {
		Saved = saved;
	}

	public void setSaveable(boolean saveable) {
		mSavable = saveable;
	}

	public boolean isSaved() {
		return Saved;
	}

	/**
	 * Uses the full-story enclosure's URL when it is non-empty. Without such an enclosure it uses
	 * the item link, except for schedule items. Returns null when neither applies.
	 */
	public String getFullStoryLink() {
		Enclosure encl = getFSEnclosure();
		String s = null;
		if (encl == null) {
			if (!isSchedule()) {
				s = getItemLink();
			}
		} else {
			String enclUrl = encl.getUrl();
			if (enclUrl.length() > 0) {
				s = enclUrl;
			}
		}
		return s;
	}

	public String getStoryText() {
		// Full HTML text wins over the abstract once it has been loaded.
		synchronized (Story) {
			if (HtmlText.length() > 0)
				return HtmlText;
			else
				return Story;
		}
	}

	public String getAbstractText() {
		return Story;
	}

	public String getHtmlText() {
		return HtmlText;
	}

	/**
	 * Sets the abstract and drops any full text and parsed content, so the item counts as a
	 * summary again. Store items are cut at the first line-break tag. Example: "Deal<br>more"
	 * keeps "Deal".
	 */
	public void setAbstract(String text) {
		synchronized (Story) {
			Story = text.replaceAll(WAP, HTTP);
			HtmlText = "";
			parsedContent = null;
			Summary = true;

			if (isStore()) {
				int idx = Story.indexOf("<br");
				if (idx != -1)
					Story = Story.substring(0, idx);
			}

			// Layout 1 is the only value the shown code checks. Other layouts keep markup unless
			// the item is Twitter.
			int detail_layout = AppSettings.getInstance().detailviewer_layout();
			// Markup is turned into plain text for layout 1 or Twitter items. Sports (polls too),
			// stock, index and location items keep their markup.
			if ((detail_layout == 1 || isTwitter()) && !isSportsContent() && !isStock() && !isIndice()
					&& !isLocation() && !(attributes != null && attributes.contains(Attributes.SportsTeamsPoll))) {
				Spanned span = Html.fromHtml(Story);
				Story = span.toString();
			}
		}
	}

	public void setAbstract(StringBuilder text) {
		setAbstract(text.toString());
	}

	/**
	 * Marks the item as having its full story, so needsFullStory turns false. Markup is stripped
	 * for layout 1, except for sports content.
	 */
	public void setHtmlText(String text) {
		synchronized (Story) {
			HtmlText = text.replaceAll(WAP, HTTP);
			parsedContent = null;
			Summary = false;
			
			int detail_layout = AppSettings.getInstance().detailviewer_layout();
			if (detail_layout == 1 && !isSportsContent()) {
				Spanned span = Html.fromHtml(HtmlText);
				HtmlText = span.toString();
			}
		}
	}

	public void setHtmlText(StringBuilder text) {
		String strText = text.toString();
		// A sports reply containing the not-found message is dropped, and the earlier text stays
		// in place.
		if (isSportsContent() && strText.contains("Event id not found")) {
			Diagnostics.w(TAG, "invalid content returned.");
		} else {
			setHtmlText(strText);
		}
	}

	public void setTimestamp(String ts) {
		Timestamp = ts;
	}

	public void setTimestamp(long ts) {
		dtTS = ts;
	}

	public long getTimestampLong() {
		// A 10-character timestamp goes to Utils.ParseDate and any other length to
		// Utils.ParseTimestamp. The result is cached in dtTS. With no Timestamp and no explicit
		// value, the initial -1 is returned.
		if (dtTS <= 0 && Timestamp != null) {
			if (Timestamp.length() == 10) {
				dtTS = Utils.ParseDate(Timestamp).getTime();
			} else {
				dtTS = Utils.ParseTimestamp(Timestamp).getTime();
			}
		}
		return dtTS;
	}

	/**
	 * These kinds show their content in place, so they never ask for a full story. Other items ask
	 * while only the abstract is held.
	 */
	public boolean needsFullStory() {
		if (isYouTube() || isSchedule() || noLimit() || isIndice() || isAudio() || isTwitter()
				|| isSportsContent()) {
			return false;
		}

		return Summary;
	}

	public boolean isStoryRead() {
		return ReadStory;
	}

	/**
	 * Acts only on a real change. It marks the owning bookmark dirty so the flag is saved, then
	 * tells every registered observer the data is invalid.
	 */
	public void setStoryRead(boolean value) {
		if (ReadStory != value) {
			ReadStory = value;
			ItemsDataCache idc = ItemsDataCache.getInstance();
			BookmarkItem bItem = idc.getBookmarkItemById(Bookmark);
			if (bItem != null)
				bItem.SetDirty();

			if (observers != null) {
				int count = observers.size();
				for (int i = 0; i < count; i++) {
					DataSetObserver observer = observers.get(i);
					observer.onInvalidated();
				}
			}
		}
	}

	public String getAttributes() {
		return attrs;
	}

	/**
	 * Expects a bracketed, comma-separated list. Spaces are removed, the outer brackets stripped,
	 * then each key is sorted into attributes or cattributes. Example: "[x, y]" becomes "[x,y]",
	 * then "x,y". If only x is a known key, attributes gets its value and cattributes becomes
	 * ["y"]. Recognised keys are added to attributes without clearing it first.
	 */
	public void setAttribute(String attr) {
		if (attributes == null) {
			attributes = new ArrayList<Attributes>();
			cattributes = new ArrayList<String>();
		}
		attrs = attr;
		if (attrs.length() > 0) {
			attrs = attrs.replace(" ", "");
			String filtered = attrs.substring(1, attrs.length() - 1);
			String[] arr = filtered.split(",");
			cattributes.clear();
			for (String ele : arr) {
				Attributes attribute = Group.attributeFromKey(ele);
				if (attribute != null) {
					attributes.add(attribute);
				} else if (ele.length() > 0 && !cattributes.contains(ele)) {
					cattributes.add(ele);
				}
			}
		}
	}

	/**
	 * With no parsed lists yet, this goes through setAttribute. Otherwise it inserts before the
	 * closing bracket: "[a]" plus "b" gives "[a,b]". An empty attrs becomes "[b]".
	 */
	public void setCustomAttribute(String attr) {
		if (cattributes == null) {
			setAttribute("[" + attr + "]");
		} else if (!cattributes.contains(attr)) {
			if (attrs.length() > 0) {
				attrs = attrs.substring(0, attrs.length() - 1) + "," + attr + "]";
			} else {
				attrs = "[" + attr + "]";
			}

			cattributes.add(attr);
		}
	}

	/**
	 * Removes the tag from the list and then from attrs, trying the comma-prefixed form first.
	 * Example: "[a,b]" without b gives "[a]".
	 */
	public void removeCustomAttribute(String attr) {
		if (cattributes != null && cattributes.contains(attr)) {
			cattributes.remove(attr);
			attrs = attrs.replace("," + attr, "");
			attrs = attrs.replace(attr, "");
		}
	}

	public boolean isCustomAttribute(String attr) {
		if (cattributes == null) {
			return false;
		}
		return cattributes.contains(attr);
	}

	public boolean isCustom() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Custom);
	}

	public boolean isLocation() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Location);
	}

	public boolean isFacebook() {
		return false;
	}

	public boolean isTwitter() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Twitter);
	}

	public boolean isUndated() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Undated);
	}

	public boolean isNoThumb() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.NoThumb);
	}

	public boolean isNoImage() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.NoImage);
	}

	public boolean isFeed() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Feed);
	}

	public boolean isMarket() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Market);
	}

	public boolean isPhoto() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Photo);
	}

	public boolean isAudio() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Audio);
	}

	public boolean isStore() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Store);
	}

	public boolean isVideo() {
		return HasVideo;
	}

	public boolean isYouTube() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.YouTube);
	}

	public boolean isSchedule() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Schedule);
	}

	public boolean isStock() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Stock);
	}

	public boolean isCommodity() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Commodity);
	}

	public boolean isCurrency() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Currency);
	}

	public boolean isReadonly() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.Readonly);
	}

	public boolean isIndice() {
		if (attributes == null) {
			return false;
		}
		// An index is a market item that is also read-only.
		return isMarket() && isReadonly();
	}

	public boolean noLimit() {
		if (attributes == null) {
			return false;
		}
		// True for currency, market or stock items. needsFullStory treats these as showing their
		// content in place.
		return attributes.contains(Attributes.Currency) || attributes.contains(Attributes.Market)
				|| attributes.contains(Attributes.Stock);
	}

	/**
	 ** Sports content
	 **/

	public boolean isSoccerTeams() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.SoccerTeams);
	}

	public boolean isSoccerMatchesTeam() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.SoccerMatchesTeam);
	}

	public boolean isSoccerMatchesWeek() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.SoccerMatchesWeek);
	}

	public boolean isSoccerMatchesStage() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.SoccerMatchesStage);
	}

	public boolean isSoccerScore() {
		// True for any soccer match listing: by team, stage or week.
		return isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek();
	}

	public boolean isFootballTeams() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.FootballTeams);
	}

	public boolean isFootballGame() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.FootballGame);
	}

	public boolean isFootballSchedule() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.FootballSchedule);
	}

	public boolean isFootballStatsTeam() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.FootballStatsTeam);
	}

	public boolean isFootballStatsPlayer() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.FootballStatsPlayer);
	}

	public boolean isFootballRoster() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.FootballRoster);
	}

	public boolean isFootballDepthChart() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.FootballDepth);
	}

	public boolean isBasketballTeams() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.BasketballTeams);
	}

	public boolean isBasketballGame() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.BasketballGame);
	}

	public boolean isBasketballSchedule() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.BasketballSchedule);
	}

	public boolean isBasketballStatsTeam() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.BasketballStatsTeam);
	}

	public boolean isBasketballStatsPlayer() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.BasketballStatsPlayer);
	}

	public boolean isHockeyTeams() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.HockeyTeams);
	}

	public boolean isHockeyGame() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.HockeyGame);
	}

	public boolean isHockeySchedule() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.HockeySchedule);
	}

	public boolean isHockeyStatsTeam() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.HockeyStatsTeam);
	}

	public boolean isHockeyStatsPlayer() {
		if (attributes == null) {
			return false;
		}
		return attributes.contains(Attributes.HockeyStatsPlayer);
	}

	public boolean isSportsContent() {
		// Baseball always reports false, so it never adds to this result.
		return isSoccerContent() || isFootballContent() || isBasketballContent() || isBaseballContent()
				|| isHockeyContent();
	}

	public boolean isSoccerContent() {
		return isSoccerTeams() || isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek();
	}

	public boolean isFootballContent() {
		return isFootballTeams() || isFootballGame() || isFootballSchedule() || isFootballRoster()
				|| isFootballDepthChart() || isFootballStatsTeam() || isFootballStatsPlayer();
	}

	public boolean isBasketballContent() {
		return isBasketballTeams() || isBasketballGame() || isBasketballSchedule() || isBasketballStatsTeam()
				|| isBasketballStatsPlayer();
	}

	public boolean isBaseballContent() {
		return false;
	}

	public boolean isHockeyContent() {
		return isHockeyTeams() || isHockeyGame() || isHockeySchedule() || isHockeyStatsTeam()
				|| isHockeyStatsPlayer();
	}

	public boolean hasImages() {
		if (enclosures != null) {
			for (Enclosure item: enclosures) {
				if (item.isImage()) {
					return true;
				}
			}
		}
		return false;
	}

	public int getImageCount() {
		int count = 0;
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.isImage()) {
					count += 1;
				}
			}
		}
		return count;
	}

	public int getEnclosureCount() {
		if (enclosures != null)
			return enclosures.size();
		return 0;
	}

	public Enclosure getEnclosureAt(int idx) {
		if (enclosures == null || idx < 0 || idx >= enclosures.size()) {
			return null;
		}
		return enclosures.get(idx);
	}

	public Enclosure getEnclosureWithType(String type) {
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.getType().equals(type)) {
					return item;
				}
			}
		}
		return null;
	}

	public Enclosure getEnclosureWithUrl(String url) {
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.getUrl().equals(url)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the item's rank among image enclosures, matched by URL, or -1 if the item is not in
	 * the list. Example: with [thumb, imgA, imgB] and item imgB, the thumb is skipped and imgA
	 * makes the position 1. If the item is in the list but no image matches its URL, the total
	 * image count is returned.
	 */
	public int getImageEnclosurePosition(Enclosure item) {
		if (enclosures != null) {
			int pos = enclosures.indexOf(item);
			if (pos != -1) {
				int position = 0;
				for (Enclosure enc : enclosures) {
					if (enc.isImage()) {
						if (enc.getUrl().equals(item.getUrl())) {
							return position;
						}
						position++;
					}
				}
				return position;
			}
		}
		return -1;
	}

	/**
	 * Returns the first enclosure in list order that is a full story or, for sports content, a
	 * match.
	 */
	public Enclosure getFSEnclosure() {
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.isFullstory()) {
					return item;
				}
				if (isSportsContent() && item.isMatch()) {
					return item;
				}
			}
		}
		return null;
	}

	public String getVideoUrl() {
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.isVideo()) {
					return item.getUrl();
				}
			}
		}
		return null;
	}

	public String getApplicationUrl() {
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.isApplication()) {
					return item.getUrl();
				}
			}
		}		
		return null;
	}
	/**
	 * Unlike the video and application lookups, this falls back to the item link when there is no
	 * audio enclosure.
	 */
	public String getAudioUrl() {
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.isAudio()) {
					return item.getUrl();
				}
			}
		}
		return Link;
	}

	/**
	 * Builds a new list, but the enclosure objects are shared. Each one is stamped with this
	 * item's Id on the way.
	 */
	public ArrayList<Enclosure> getImages() {
		ArrayList<Enclosure> images = new ArrayList<Enclosure>();
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.isImage()) {
					item.setItemId(Id);
					images.add(item);
				}
			}
		}
		return images;
	}

	public ArrayList<Enclosure> getTinyImages() {
		ArrayList<Enclosure> images = new ArrayList<Enclosure>();
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.isTinyImage()) {
					images.add(item);
				}
			}
			// With no tiny images, one "image-tiny" enclosure is made per image and appended. The
			// bookmark is marked dirty so the added entries get saved.
			if (images.size() == 0) {
				for (Enclosure item : enclosures) {
					if (item.isImage()) {
						Enclosure image = new Enclosure("image-tiny", item.getUrl(), Id);
						images.add(image);
					}
				}
				for (Enclosure item : images) {
					enclosures.add(item);
				}
				ItemsDataCache idc = ItemsDataCache.getInstance();
				BookmarkItem bItem = idc.getBookmarkItemById(Bookmark);
				if (bItem != null) {
					bItem.SetDirty();
				}
			}
		}
		return images;
	}

	/**
	 * Each enclosure's ID is its index at insertion, so enclosures added here are numbered 0, 1, 2
	 * in order. A video enclosure also sets HasVideo.
	 */
	public void addEnclosure(Enclosure encl) {
		if (encl != null) {
			if (encl.isImage()) {
			} else if (encl.isVideo()) {
				HasVideo = true;
			} else if (encl.isHTML()) {
			}
			if (enclosures == null) {
				enclosures = new ArrayList<Enclosure>();
			}
			encl.setID(enclosures.size());
			enclosures.add(encl);
		}
	}

	public Enclosure getThumbnail() {
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.isThumb()) {
					return item;
				}
			}
			// No thumb exists at this point, so getArticleImage can only return an existing image
			// here, not one made from a thumb. A derived thumb is put at the front of the list.
			Enclosure image = getArticleImage();
			if (image != null && Configuration.use_image_as_thumb()) {
				Enclosure thumb = new Enclosure("thumb", image.getUrl(), Id);
				thumb.setBookmark(Bookmark);
				enclosures.add(0, thumb);
				ItemsDataCache idc = ItemsDataCache.getInstance();
				BookmarkItem bItem = idc.getBookmarkItemById(Bookmark);
				if (bItem != null) {
					bItem.SetDirty();
				}
				return thumb;
			}
		}

		return null;
	}

	/**
	 * Returns the first image. Failing that, and when the configuration allows, it makes an image
	 * from the last thumb seen, appends it, and marks the bookmark dirty.
	 */
	public Enclosure getArticleImage() {
		Enclosure thumb = null;
		if (enclosures != null) {
			for (Enclosure item : enclosures) {
				if (item.isImage()) {
					return item;
				}
				if (item.isThumb()) {
					thumb = item;
				}
			}
		}
		if (thumb != null && Configuration.use_thumb_as_image()) {
			Enclosure image = new Enclosure("image/", thumb.getUrl(), Id);
			enclosures.add(image);
			ItemsDataCache idc = ItemsDataCache.getInstance();
			BookmarkItem bItem = idc.getBookmarkItemById(Bookmark);
			if (bItem != null) {
				bItem.SetDirty();
			}
			return image;
		}
		return null;
	}

	public String getStoryUrl() {
		// Joins the short-URL host, Id and Bookmark with no separator.
		return Configuration.getShortUrlHost() + this.Id + this.Bookmark;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			observers = new ArrayList<DataSetObserver>();
		}
		// Keeps each observer once, so setStoryRead notifies it only once. Copies made by makecopy
		// share this list.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null) {
			observers.remove(observer);
		}
	}

	public void reportViews() {
		// Sports content and items with full text count as full-story views. Everything else
		// counts as an abstract view.
		if (isSportsContent()) {
			reportFullStoryView();
		} else if (Summary == false) {
			reportFullStoryView();
		} else {
			reportAbstractView();
		}
	}

	public void reportAbstractView() {
		EventLog.trackEvent(item_detail_view, Bookmark, getId());
		ItemsDataCache.getInstance().addT1(Bookmark);
	}

	public void reportFullStoryView() {
		EventLog.trackEvent(item_detail_view, Bookmark, getId());
		ItemsDataCache.getInstance().addT2(Bookmark);
	}

	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		// Streams below 78 use the older flat layout. Each field that is read and discarded keeps
		// the read position lined up with the following fields.
		if (version < 78) {
			String value = reader.readUTF();
			if (value.length() > 0) {
				Author = value;
			}
			Bookmark = reader.readUTF();
			Feed = reader.readUTF();
			reader.readUTF();
			Story = reader.readUTF();

			Id = reader.readUTF();

			value = reader.readUTF();
			if (value.length() > 0) {
				TitleId = value;
			}

			Summary = reader.readBoolean();
			ReadStory = reader.readBoolean();
			reader.readBoolean();
			reader.readBoolean();
			Paid = reader.readBoolean();

			Timestamp = reader.readUTF();
			value = reader.readUTF();
			if (value.length() > 0) {
				PositionInt = Utils.ParseInteger(value);
			}
			reader.readUTF();
			reader.readUTF();
			Saved = reader.readBoolean();
			TitleHtml = reader.readUTF();
			HtmlText = reader.readUTF();
			Link = reader.readUTF();

			String strv = reader.readUTF();
			setAttribute(strv);
		} else {
			// The newer layout starts with the layout version written by Serialize. It must be
			// read in exactly the order Serialize writes.
			int layoutversion = reader.readInt();

			String value = reader.readUTF();
			if (value.length() > 0) {
				// Reads a pointer written as "DupId,DupBookmark". The record ends after Id,
				// timestamp and position, with no enclosure count, matching what Serialize writes
				// for duplicates. A value without a comma leaves DupId null but still stops here.
				int idx = value.indexOf(",");
				if (idx != -1) {
					DupId = value.substring(0, idx);
					DupBookmark = value.substring(idx + 1);
				}
				Id = reader.readUTF();

				dtTS = reader.readLong();
				PositionInt = reader.readInt();
				return true;
			} else {
				Id = reader.readUTF();

				dtTS = reader.readLong();
				PositionInt = reader.readInt();

				value = reader.readUTF();
				if (value.length() > 0) {
					Author = value;
				}
				Bookmark = reader.readUTF();
				Feed = reader.readUTF();
				reader.readUTF();
				if (layoutversion <= 1) {
					Story = reader.readUTF();
				} else {
					// Length-prefixed bytes decoded with the platform default charset. This lifts
					// the 65535-byte limit that writeUTF and readUTF place on a string's encoded
					// form.
					int bytecount = reader.readInt();
					if (bytecount > 0) {
						byte[] buffer = new byte[bytecount];
						reader.readFully(buffer);
						Story = new String(buffer);
					}
				}

				value = reader.readUTF();
				if (value.length() > 0) {
					TitleId = value;
				}

				TitleHtml = reader.readUTF();

				if (layoutversion <= 2) {
					HtmlText = reader.readUTF();
				} else {
					int bytecount = reader.readInt();
					if (bytecount > 0) {
						byte[] buffer = new byte[bytecount];
						reader.readFully(buffer);
						HtmlText = new String(buffer);
					}
				}
				Link = reader.readUTF();

				String strv = reader.readUTF();
				setAttribute(strv);

				Summary = reader.readBoolean();
				ReadStory = reader.readBoolean();
				Saved = reader.readBoolean();
				Paid = reader.readBoolean();
			}
		}

		// Enclosures are given this item's Bookmark and added through addEnclosure, so IDs are
		// renumbered from 0 and HasVideo is set again.
		int count = reader.readInt();
		if (count > 0) {
			enclosures = new ArrayList<Enclosure>();
			for (int i = 0; i < count; i++) {
				Enclosure item = new Enclosure();
				item.Deserialize(reader, version);
				item.setBookmark(Bookmark);
				addEnclosure(item);
			}
		}

		return true;
	}

	public boolean Serialize(DataOutputStream writer) throws IOException {
		// Parses the text timestamp first, because only the numeric dtTS is written.
		if (dtTS <= 0) {
			dtTS = this.getTimestampLong();
		}

		writer.writeInt(ItemLayoutVersion);
		// A duplicate writes only its pointer, Id, timestamp and position, which is the short
		// record Deserialize stops after.
		if (DupId != null) {
			writer.writeUTF(DupId + "," + DupBookmark);

			writer.writeUTF(Id);

			writer.writeLong(dtTS);
			writer.writeInt(PositionInt);

		} else {
			writer.writeUTF("");
			writer.writeUTF(Id);

			writer.writeLong(dtTS);
			writer.writeInt(PositionInt);

			// Null Author and TitleId are written as empty strings, and Deserialize turns empty
			// strings back into null.
			if (Author != null) {
				writer.writeUTF(Author);
			} else {
				writer.writeUTF("");
			}

			writer.writeUTF(Bookmark);
			writer.writeUTF(Feed);
			// Placeholder for the field that Deserialize reads and discards after Feed.
			writer.writeUTF("");

			if (Story.length() > 0) {
				byte[] bytes = Story.getBytes();
				writer.writeInt(bytes.length);
				writer.write(bytes);
			} else {
				writer.writeInt(0);
			}

			if (TitleId != null) {
				writer.writeUTF(TitleId);
			} else {
				writer.writeUTF("");
			}

			writer.writeUTF(TitleHtml);

			if (HtmlText.length() > 0) {
				byte[] bytes = HtmlText.getBytes();
				writer.writeInt(bytes.length);
				writer.write(bytes);
			} else {
				writer.writeInt(0);
			}

			writer.writeUTF(Link);
			writer.writeUTF(attrs);

			writer.writeBoolean(Summary);
			writer.writeBoolean(ReadStory);
			writer.writeBoolean(Saved);
			writer.writeBoolean(Paid);

			// Deserialize reads this count back with the caller's version, so it must be 78 or
			// above to read this layout.
			if (enclosures != null) {
				int count = enclosures.size();
				writer.writeInt(count);
				for (int i = 0; i < count; i++) {
					enclosures.get(i).Serialize(writer);
				}
			} else {
				writer.writeInt(0);
			}
		}
		return true;
	}

	public abstract BaseItem clone();

	public abstract String getClassName();

}
