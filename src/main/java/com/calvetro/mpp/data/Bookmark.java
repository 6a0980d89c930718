/*
 * Models a folder node whose children are listed as a comma-separated string of ids that may name
 * feeds or other bookmarks, all resolved through the GroupDataCache singleton. The same ids are
 * held twice, as the raw Content string and as the parsed elements list, and every mutator
 * rewrites both so they stay in step. Layout, link and ad settings are looked up on the node
 * first, then by climbing the containerId chain through the cache, and finally in the AppSettings
 * singleton. Serialize and Deserialize write and read the fields in one fixed binary order, with
 * the enclosure and property blocks read only for newer stream versions.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Bookmark extends Group implements ISerializable {
	/**
	 * Id of the parent bookmark; every upward walk in this class stops when it equals "G000" or
	 * when the cache has no bookmark with this id.
	 */
	public String containerId = "";
	public boolean Subscribed = false;

	/**
	 * Exposed through isVisible and setVisibility, and persisted by Serialize.
	 */
	private boolean bExistsWhileEmpty = true;
	private boolean bHasManageableContent = true;
	private boolean bDefault = false;
	private boolean bBrowseable = false;
	private String adMethod = "";
	/**
	 * Comma-joined form of elements; it is what getContent returns and what Serialize writes.
	 */
	private String Content = "";
	private int nDisplayIndex = 0;
	/**
	 * Parsed child ids with empty entries dropped; addElement and removeElement keep its order
	 * identical to Content.
	 */
	private ArrayList<String> elements = new ArrayList<String>();
	/**
	 * Created lazily by setProperty; null means this node has no own properties, so getProperty
	 * goes straight to the parent chain.
	 */
	private HashMap<String, String> properties = null;

	public Bookmark() {

	}

	/**
	 * A null label becomes an empty string, but content is split directly, so it must not be null.
	 */
	public Bookmark(String id, String label, String content) {
		String lbl = label;
		if (lbl == null)
			lbl = "";
		Id = id;
		Label = lbl;
		setElements(content);
	}

	@Override
	public String toString() {
		// Combines Label, the attrs string and Id, e.g. "Sport[nav1] (B12)".
		return Label + attrs + " (" + Id + ")";
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		setElements(content);
	}

	/**
	 * Splits XML attributes into two kinds: each attribute whose value is exactly "1" becomes a
	 * flag name in a bracketed list passed to setAttribute, and any other non-empty value is
	 * stored as a property. Empty or null values are ignored. Example: nav1="1", modal="1",
	 * ads_provider="x" gives setAttribute("[nav1,modal]") and the property ads_provider=x.
	 */
	public void handleBehaviorAttributes(org.xml.sax.Attributes atts) {
		if (atts != null) {
			StringBuilder localAttributes = new StringBuilder();

			int count = atts.getLength();
			for (int i = 0; i < count; i++) {
				String value = atts.getValue(i);
				if (value != null && value.length() > 0) {
					String key = atts.getLocalName(i);
					if (value.equals("1")) {
						if (localAttributes.length() == 0) {
							localAttributes.append("[");
						} else {
							localAttributes.append(",");
						}
						localAttributes.append(key);
					} else {
						// values other than "1" are kept as properties
						setProperty(key, value);
					}
				}
			}

			// setAttribute is called only when at least one flag was seen, so existing attributes
			// survive input that has no flags.
			if (localAttributes.length() > 0) {
				localAttributes.append("]");
				setAttribute(localAttributes.toString());
			}
		}
	}

	/**
	 * Flattens the subtree into a list of feeds: an id that resolves to a feed is added directly,
	 * and an id that resolves to a bookmark contributes that bookmark's own child feeds by
	 * recursion. Example: content "F1,B2" where B2 holds "F3" yields [F1, F3]. Ids matching
	 * neither kind are skipped.
	 */
	public ArrayList<Feed> getChildFeeds() {
		ArrayList<Feed> flist = new ArrayList<Feed>();
		final String item_elements = getContent();
		final String[] content = item_elements.split(",");
		for (final String id : content) {
			if (GroupDataCache.getInstance().getFeedById(id) != null)
				flist.add(GroupDataCache.getInstance().getFeedById(id));
			else {
				Bookmark bm = GroupDataCache.getInstance()
						.getBookmarkById(id);
				if (bm != null)
					flist.addAll(bm.getChildFeeds());
			}
		}

		return flist;
	}

	/**
	 * Returns only the direct child bookmarks; feeds and unknown ids are skipped.
	 */
	public ArrayList<Bookmark> getChildBookmarks() {
		ArrayList<Bookmark> blist = new ArrayList<Bookmark>();
		final String item_elements = getContent();
		final String[] content = item_elements.split(",");
		for (final String id : content) {
			Bookmark bm = GroupDataCache.getInstance().getBookmarkById(id);
			if (bm != null) {
				// This overwrites Label on the shared cached instance, not on a copy, so the
				// localized favorites name is seen everywhere that bookmark is used.
				if (bm.isSaved())
					bm.Label = Configuration.getApplicationContext().getString(
							R.string.favorites);
				blist.add(bm);
			}
		}

		return blist;
	}

	/**
	 * Looks only at the first child id, so a folder whose feeds come after a sub-bookmark reports
	 * false here even though getFeedCount may be positive.
	 */
	public boolean feedsExist() {
		return elements.size() > 0
				&& GroupDataCache.getInstance().getFeedById(elements.get(0)) != null;
	}

	public int getFeedCount() {
		int count = 0;
		for (String item : elements) {
			if (GroupDataCache.getInstance().getFeedById(item) != null) {
				count++;
			}
		}
		return count;
	}

	public String firstFeed() {
		if (feedsExist())
			return elements.get(0);

		return "";
	}

	/**
	 * Builds a slash-separated path by recursing up to the top ancestor. Example: "Local" whose
	 * parent "News" sits under "G000" gives "News/Local". A node whose parent is missing from the
	 * cache returns just its Label.
	 */
	public String getFullFolderPath() {
		String retVal = "";

		if (!containerId.equals("G000")) {
			Bookmark parentFolder = GroupDataCache.getInstance()
					.getBookmarkById(containerId);
			if (parentFolder != null) {

				if (isSportsContent()) { // attributes are only appended for sports content
					retVal = parentFolder.getFullFolderPath() + "/" + Label
							+ attrs;
				} else {
					retVal = parentFolder.getFullFolderPath() + "/" + Label;
				}
				return retVal;
			}
		}

		return Label;
	}

	/**
	 * With focus, the focus icon is tried first and then the default icon. Without focus, only the
	 * default icon is tried and no parent is consulted.
	 */
	public Enclosure getFolderIcon(boolean bFocus) {
		Enclosure icon = null;

		if (bFocus) {
			icon = getFocusIcon();
			if (icon == null)
				icon = getDefaultIcon();
		} else {
			icon = getDefaultIcon();
		}

		// Only a focused lookup climbs to the parent. Any icon found there is re-tagged with this
		// node's Id, so callers see it as belonging to this folder.
		if (icon == null && !containerId.equals("G000")) {
			Bookmark parentFolder = GroupDataCache.getInstance()
					.getBookmarkById(containerId);
			if (bFocus && parentFolder != null)
				icon = parentFolder.getFolderIcon(bFocus);
			if (icon != null)
				icon.setItemId(Id);
		}

		return icon;
	}

	/**
	 * Replaces both representations from one string; content must not be null. Example: "a,,b"
	 * stores Content "a,,b" but elements [a, b], because empty pieces are skipped.
	 */
	private void setElements(String content) {
		Content = content;
		if (elements != null)
			elements.clear();
		else
			elements = new ArrayList<String>();

		String[] ele = content.split(",");
		for (String str : ele) {
			if (str.length() > 0)
				elements.add(str);
		}
	}

	/**
	 * Empties both Content and elements by parsing an empty string.
	 */
	public void clearElements() {
		setElements("");
	}

	// adds an element id to the child list
	public void addElement(String element_id) {
		// Duplicates are ignored. A new id is appended to both the list and the string, with a
		// comma added only when Content already has text.
		if (!elements.contains(element_id)) {
			elements.add(element_id);
			if (Content.length() > 0)
				Content += ",";
			Content += element_id;
		}
	}

	// removes element by ID from childs list
	public void removeElement(String element_id) {
		// ArrayList.remove(Object) drops the first match, after which Content is rebuilt from the
		// list. This also normalises any empty pieces that were left in the old string.
		if (elements.contains(element_id)) {
			elements.remove(element_id);
			Content = "";
			int count = elements.size();
			for (int i = 0; i < count; i++) {
				if (Content.length() > 0)
					Content += ",";
				Content += elements.get(i);
			}
		}
	}

	public boolean isManageable() {
		return bHasManageableContent;
	}

	public void setHasManageableContent(boolean value) {
		bHasManageableContent = value;
	}

	public boolean isVisible() {
		return bExistsWhileEmpty;
	}

	public void setVisibility(boolean value) {
		bExistsWhileEmpty = value;
	}

	public String getParentId() {
		return containerId;
	}

	public void setParentId(String newId) {
		containerId = newId;
	}

	public int getDisplayIndex() {
		return nDisplayIndex;
	}

	public void setDisplayIndex(int displayIndex) {
		nDisplayIndex = displayIndex;
	}

	/**
	 * Resolution order is this node's map, then each ancestor in turn, then the empty string. An
	 * explicitly stored empty value still counts as found and stops the climb.
	 */
	public String getProperty(String key) {
		if (properties != null && properties.containsKey(key))
			return properties.get(key);
		if (!containerId.equals("G000")) {
			Bookmark parentFolder = GroupDataCache.getInstance()
					.getBookmarkById(containerId);
			if (parentFolder != null)
				return parentFolder.getProperty(key);
		}
		return "";
	}

	/** Sets a user property key value pair, replacing any existing value */
	public void setProperty(String key, String value) {
		if (properties == null) {
			properties = new HashMap<String, String>();
		}
		if (properties.containsKey(key)) {
			properties.remove(key);
		}
		properties.put(key, value);
	}

	/** gets where links should be opened: 0=modal, 1=browser, 2=frame */
	public int link_open_with() {
		// Flags are checked in the fixed order modal, browser, frame, so the first match wins.
		// With no flag, the answer is inherited from the parent, and from app settings at the top.
		if (attributes.contains(Attributes.Modal)) {
			return 0;
		} else if (attributes.contains(Attributes.Browser)) {
			return 1;
		} else if (attributes.contains(Attributes.Frame)) {
			return 2;
		} else if (!containerId.equals("G000")) {
			Bookmark parentFolder = GroupDataCache.getInstance()
					.getBookmarkById(containerId);
			if (parentFolder != null)
				return parentFolder.link_open_with();
		}
		return AppSettings.getInstance().link_open_with();
	}

	/**
	 * gets the navigator layout number, inherited from the parent folder or
	 * app settings when not set
	 */
	public int navigator_layout() {
		// When several Nav flags are present, the lowest-numbered one wins because of the check
		// order.
		if (attributes.contains(Attributes.Nav1)) {
			return 1;
		} else if (attributes.contains(Attributes.Nav2)) {
			return 2;
		} else if (attributes.contains(Attributes.Nav3)) {
			return 3;
		} else if (attributes.contains(Attributes.Nav4)) {
			return 4;
		} else if (attributes.contains(Attributes.Nav5)) {
			return 5;
		} else if (attributes.contains(Attributes.Nav6)) {
			return 6;
		} else if (attributes.contains(Attributes.Nav7)) {
			return 7;
		} else if (attributes.contains(Attributes.Nav8)) {
			return 8;
		} else if (attributes.contains(Attributes.Nav9)) {
			return 9;
		} else if (attributes.contains(Attributes.Nav10)) {
			return 10;
		} else if (!containerId.equals("G000")) {
			Bookmark parentFolder = GroupDataCache.getInstance()
					.getBookmarkById(containerId);
			if (parentFolder != null)
				return parentFolder.navigator_layout();
		}
		return AppSettings.getInstance().navigator_layout();
	}

	/**
	 * gets the items viewer layout number; 0 when none is set
	 */
	public int itemsviewer_layout() {
		// Unlike navigator_layout, this is not inherited from parents, and the Webview flag maps
		// to the same value as ItemsV8.
		if (attributes.contains(Attributes.ItemsV1)) {
			return 1;
		} else if (attributes.contains(Attributes.ItemsV2)) {
			return 2;
		} else if (attributes.contains(Attributes.ItemsV3)) {
			return 3;
		} else if (attributes.contains(Attributes.ItemsV4)) {
			return 4;
		} else if (attributes.contains(Attributes.ItemsV5)) {
			return 5;
		} else if (attributes.contains(Attributes.ItemsV6)) {
			return 6;
		} else if (attributes.contains(Attributes.ItemsV7)) {
			return 7;
		} else if (attributes.contains(Attributes.ItemsV8)
				|| attributes.contains(Attributes.Webview)) {
			return 8;
		} else if (attributes.contains(Attributes.ItemsV9)) {
			return 9;
		} else if (attributes.contains(Attributes.ItemsV10)) {
			return 10;
		} else if (attributes.contains(Attributes.ItemsV11)) {
			return 11;
		} else {
			return 0;
		}
	}

	/**
	 * gets the ads_provider value, inherited from the parent folder or app
	 * settings when not set
	 */
	public String ads_provider() {
		// getProperty already searches the ancestors, so an empty result means no node in the
		// chain set the value. The recursion then climbs to the top node, which returns the app
		// setting.
		String provider = getProperty("ads_provider");
		if (provider.length() <= 0) {
			if (!containerId.equals("G000")) {
				Bookmark parentFolder = GroupDataCache.getInstance()
						.getBookmarkById(containerId);
				if (parentFolder != null)
					return parentFolder.ads_provider();
			}
			provider = AppSettings.getInstance().ads_provider();
		}
		return provider;
	}

	/**
	 * gets the ads_itemview_provider value, inherited from the parent folder or
	 * app settings when not set
	 */
	public String ads_itemview_provider() {
		String provider = getProperty("ads_itemview_provider");
		if (provider.length() <= 0) {
			if (!containerId.equals("G000")) {
				Bookmark parentFolder = GroupDataCache.getInstance()
						.getBookmarkById(containerId);
				if (parentFolder != null)
					return parentFolder.ads_itemview_provider();
			}
			provider = AppSettings.getInstance().ads_itemview_provider();
		}
		return provider;
	}

	/**
	 * gets the ads_details_provider value, inherited from the parent folder or
	 * app settings when not set
	 */
	public String ads_details_provider() {
		String provider = getProperty("ads_details_provider");
		if (provider.length() <= 0) {
			if (!containerId.equals("G000")) {
				Bookmark parentFolder = GroupDataCache.getInstance()
						.getBookmarkById(containerId);
				if (parentFolder != null)
					return parentFolder.ads_details_provider();
			}
			provider = AppSettings.getInstance().ads_details_provider();
		}
		return provider;
	}

	/**
	 * gets ads_min_refresh_interval, falling back to app settings
	 */
	public int ads_min_refresh_interval() {
		// A value found on this node or any ancestor wins; only when none is set does the app
		// setting apply.
		String interval = getProperty("ads_min_refresh_interval");
		if (interval.length() > 0) {
			return Utils.ParseInteger(interval);
		}
		return AppSettings.getInstance().ads_min_refresh_interval();
	}

	/**
	 * gets ads_articles_show_every, falling back to app settings
	 */
	public int ads_articles_show_every() {
		String interval = getProperty("ads_articles_show_every");
		if (interval.length() > 0) {
			return Utils.ParseInteger(interval);
		}
		return AppSettings.getInstance().ads_articles_show_every();
	}

	/**
	 * gets ads_articles_show_offset, falling back to app settings
	 */
	public int ads_articles_show_offset() {
		String offset = getProperty("ads_articles_show_offset");
		if (offset.length() > 0) {
			return Utils.ParseInteger(offset);
		}
		return AppSettings.getInstance().ads_articles_show_offset();
	}

	/**
	 * gets ads_articles_show_max, falling back to app settings
	 */
	public int ads_articles_show_max() {
		String limit = getProperty("ads_articles_show_max");
		if (limit.length() > 0) {
			return Utils.ParseInteger(limit);
		}
		return AppSettings.getInstance().ads_articles_show_max();
	}

	/**
	 * gets ads_articles_show, falling back to app settings
	 */
	public boolean ads_articles_show() {
		String value = getProperty("ads_articles_show");
		if (value.length() > 0) {
			// Only the exact string "1" gives true. Any other non-empty value, such as "0" or
			// "true", gives false and still overrides the app setting.
			return (value.equals("1"));
		}
		return AppSettings.getInstance().ads_articles_show();
	}

	/**
	 * gets ads_show_list_top_fixed, falling back to app settings
	 */
	public boolean ad_show_list_top() {
		String value = getProperty("ads_show_list_top_fixed");
		if (value.length() > 0) {
			return (value.equals("1"));
		}
		return AppSettings.getInstance().ads_show_list_top_fixed();
	}

	/**
	 * gets ads_show_list_bottom_fixed, falling back to app settings
	 */
	public boolean ads_show_list_bottom() {
		String value = getProperty("ads_show_list_bottom_fixed");
		if (value.length() > 0) {
			return (value.equals("1"));
		}
		return AppSettings.getInstance().ads_show_list_bottom_fixed();
	}

	/**
	 * gets ads_description_show, falling back to app settings
	 */
	public boolean ads_description_show() {
		String value = getProperty("ads_description_show");
		if (value.length() > 0) {
			return (value.equals("1"));
		}
		return AppSettings.getInstance().ads_description_show();
	}

	/**
	 * gets ads_fullstory_show, falling back to app settings
	 */
	public boolean ads_fullstory_show() {
		String value = getProperty("ads_fullstory_show");
		if (value.length() > 0) {
			return (value.equals("1"));
		}
		return AppSettings.getInstance().ads_fullstory_show();
	}

	/**
	 * gets ads_show_top, falling back to app settings
	 */
	public boolean ads_show_top() {
		String value = getProperty("ads_show_top");
		if (value.length() > 0) {
			return (value.equals("1"));
		}
		return AppSettings.getInstance().ads_show_top();
	}

	/**
	 * gets ads_show_detail_top_fixed, falling back to app settings
	 */
	public boolean ads_show_detail_top_fixed() {
		String value = getProperty("ads_show_detail_top_fixed");
		if (value.length() > 0) {
			return (value.equals("1"));
		}
		return AppSettings.getInstance().ads_show_detail_top_fixed();
	}

	/**
	 * gets ads_show_detail_bottom_fixed, falling back to app settings
	 */
	public boolean ads_show_detail_bottom_fixed() {
		String value = getProperty("ads_show_detail_bottom_fixed");
		if (value.length() > 0) {
			return (value.equals("1"));
		}
		return AppSettings.getInstance().ads_show_detail_bottom_fixed();
	}

	/**
	 * gets admarvel_siteid, falling back to app settings
	 */
	public String admarvel_siteid() {
		String value = getProperty("admarvel_siteid");
		if (value.length() > 0) {
			return value;
		}
		return AppSettings.getInstance().admarvel_siteid();
	}

	/**
	 * gets yoc_siteid, falling back to app settings
	 */
	public String yoc_siteid() {
		String value = getProperty("yoc_siteid");
		if (value.length() > 0) {
			return value;
		}
		return AppSettings.getInstance().yoc_siteid();
	}

	/**
	 * gets admarvel_partnerid, falling back to app settings
	 */
	public String admarvel_partnerid() {
		String value = getProperty("admarvel_partnerid");
		if (value.length() > 0) {
			return value;
		}
		return AppSettings.getInstance().admarvel_partnerid();
	}

	/**
	 * Reads fields in exactly the order Serialize writes them; any change to one method must be
	 * mirrored in the other or every later field is misread.
	 */
	@Override
	public boolean Deserialize(DataInputStream reader, int version)
			throws IOException {
		Id = reader.readUTF();
		Label = reader.readUTF();
		String content = reader.readUTF();
		setElements(content);
		// The attrs string written by Serialize is handed back to setAttribute to rebuild the
		// attribute state.
		setAttribute(reader.readUTF());
		bExistsWhileEmpty = reader.readBoolean();
		bHasManageableContent = reader.readBoolean();
		bDefault = reader.readBoolean();
		bBrowseable = reader.readBoolean();
		nDisplayIndex = reader.readInt();
		containerId = reader.readUTF();
		adMethod = reader.readUTF();

		// read enclosures
		if (version >= 70)
		{
			// The enclosure list is replaced only when the count is positive; with a count of
			// zero, any existing enclosures are kept.
			int count = reader.readInt();
			if (count > 0) {
				enclosures = new ArrayList<Enclosure>();
				for (int i = 0; i < count; i++) {
					Enclosure item = new Enclosure();
					// The owner id is set before the enclosure reads its own fields.
					item.setItemId(Id);
					item.Deserialize(reader, version);
					if (item != null) {
						this.enclosures.add(item);
					}
				}
			}
		}

		// read properties
		if (version > 90) {
			int count = reader.readInt();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					String key = reader.readUTF();
					String val = reader.readUTF();
					// A stored property whose key names a known attribute and whose value is "1"
					// also sets that attribute flag. Every pair, flag or not, is kept as a
					// property as well.
					Attributes a = Group.attributeFromKey(key);
					if (a != null && val.equals("1")) {
						this.attributes.add(a);
					}
					this.setProperty(key, val);
				}
			}
		}

		return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		writer.writeUTF(Id);
		writer.writeUTF(Label);
		writer.writeUTF(Content);
		writer.writeUTF(attrs);
		writer.writeBoolean(bExistsWhileEmpty);
		writer.writeBoolean(bHasManageableContent);
		writer.writeBoolean(bDefault);
		writer.writeBoolean(bBrowseable);
		writer.writeInt(nDisplayIndex);
		writer.writeUTF(containerId);
		writer.writeUTF(adMethod);

		// A null enclosure list is written as a count of 0, so the reader always finds a count
		// where it expects one.
		if (enclosures != null) {
			int count = enclosures.size();
			writer.writeInt(count);
			for (int i = 0; i < count; i++) {
				enclosures.get(i).Serialize(writer);
			}
		} else {
			writer.writeInt(0);
		}

		if (properties != null) {
			// Pairs are written in HashMap iteration order, which is unspecified. The reader
			// stores them by key, so the order does not affect the result.
			Set<String> set = properties.keySet();
			Iterator<String> itr = set.iterator();
			writer.writeInt(set.size());
			while (itr.hasNext()) {
				String key = itr.next();
				writer.writeUTF(key);
				writer.writeUTF(properties.get(key));
			}

		} else {
			writer.writeInt(0);
		}

		return true;
	}
}
