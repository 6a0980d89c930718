/*
 * Holds a group's id, label, image enclosures and a set of flags parsed from a bracketed,
 * comma-separated attribute string. setAttribute keeps the raw string with spaces removed and
 * turns each token into an Attributes value through a static key map that is built on first use.
 * Unknown tokens that start with "clr" go to parseColor instead. Most predicates answer by
 * scanning the parsed list; containsAttribute and part of isCustom read the raw string. Image
 * enclosures are appended on demand and read back by index, as the first image, or as the first
 * image that differs from it.
 */
package com.calvetro.mpp.data;

import android.graphics.Color;

import com.calvetro.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A new instance has no parsed attributes, no enclosure list, an empty raw string and white as its
 * colour until setAttribute or parseColor changes them.
 */
public class Group {

    /**
     * Prefix for the Diagnostics log line written by addImageEnclosure.
     */
    private static final String TAG = "Group";

    // some fields are pre-set:
    public static final String rootGroupID = "G000";
    /**
     * None of these ids or titles is read inside this class; they are fixed values for other code
     * to compare against.
     */
    public static final String searchBookmarkId = "GSEARCH";
    public static final String searchFeedId = "F100";
    public static final String savedBookmarkId = "GSAVED";
    public static final String savedFeedId = "FSAVED";
    public static final String myStocksTitle = "My Stocks";  // default title for stocks bookmark
    public static final String myFeedsTitle = "My Feeds";    // default title for favorite news feeds bookmark
    public static final String allBookmarks = "All Bookmarks";
    public static final String moreBookmarkId = "GMORE";

    /**
     * Each image enclosure receives the value this field holds when it is added, so the id should
     * be set before addImageEnclosure runs.
     */
    public String Id = "";           // the id
    public String Label = "";        // the label

    // These are the possible BML attributes.

    public static final String flatten = "flatten";
    /**
     * Each of these values is a key in attrMap except color, fwix and bypis, which
     * attributeFromKey maps to null.
     */
    public static final String commodity = "commodity";
    public static final String currency = "currency";
    public static final String market = "market";
    public static final String stock = "stock";
    public static final String keyword = "keyword";
    public static final String feed = "feed";
    public static final String readonly = "readonly";
    public static final String audio = "audio";
    public static final String photo = "photo";
    public static final String saved = "saved";
    public static final String store = "store";
    public static final String video = "video";
    public static final String schedule = "schedule";
    public static final String alert = "alert";
    public static final String location = "location";
    public static final String youtube = "youtube";
    public static final String featured = "featured";
    public static final String search = "search";
    /**
     * "clr" is not a map key; setAttribute tests for it as a literal prefix and treats the rest of
     * the token as a hex colour.
     */
    public static final String color = "clr";
    /**
     * Neither fwix nor bypis becomes an enum value, so they can only be detected from the raw
     * string: fwix through isCustom's exact "[fwix]" check, and either one through
     * containsAttribute.
     */
    public static final String fwix = "fwix";
    public static final String bypis = "bypis";
    public static final String sports_teams_poll = "sports-teams-poll";
    public static final String sports_soccer_teams = "sports-soccer-teams";
    public static final String sports_soccer_matches_team = "sports-soccer-matches-team";
    public static final String sports_soccer_matches_week = "sports-soccer-matches-week";
    public static final String sports_soccer_matches_stage = "sports-soccer-matches-stage";
    public static final String sports_football_teams = "sports-football-teams";
    /**
     * The key "sports-football-matches-week" maps to Attributes.FootballGame, and
     * "sports-football-matches-team" maps to FootballSchedule.
     */
    public static final String sports_football_matches_stage = "sports-football-matches-week";
    public static final String sports_football_teamschedule = "sports-football-matches-team";
    public static final String sports_football_depthchart = "sports-football-depth";
    public static final String sports_football_roster = "sports-football-roster";
    public static final String sports_football_teamstats = "sports-football-stats-team";
    public static final String sports_football_playerstats = "sports-football-stats-player";

    /**
     * As with football, the matches-week key maps to BasketballGame and the matches-team key maps
     * to BasketballSchedule.
     */
    public static final String sports_basketball_teams = "sports-basketball-teams";
    public static final String sports_basketball_matches_week = "sports-basketball-matches-week";
    public static final String sports_basketball_teamschedule = "sports-basketball-matches-team";
    public static final String sports_basketball_teamstats = "sports-basketball-stats-team";
    public static final String sports_basketball_playerstats = "sports-basketball-stats-player";

    /**
     * The matches-week key maps to HockeyGame and the matches-team key maps to HockeySchedule.
     */
    public static final String sports_icehockey_teams = "sports-icehockey-teams";
    public static final String sports_icehockey_matches_week = "sports-icehockey-matches-week";
    public static final String sports_icehockey_teamschedule = "sports-icehockey-matches-team";
    public static final String sports_icehockey_teamstats = "sports-icehockey-stats-team";
    public static final String sports_icehockey_playerstats = "sports-icehockey-stats-player";

    /**
     * The "default" token maps to Attributes.Default, which isDefault checks.
     */
    public static final String dflt = "default";
    public static final String undated = "undated";
    public static final String nothumb = "nothumb";
    public static final String noimage = "noimage";
    public static final String twitter = "twitter";
    public static final String upgrade = "upgrade";
    public static final String optional = "optional";
    public static final String required = "required";
    public static final String custom = "custom";
    public static final String cat_only = "cat_only";
    public static final String cat_leaf = "cat_leaf";

    /**
     * These five map to Webview, Browser, Modal, Frame and Home; only Webview has a predicate
     * here, so callers test the others with hasAttribute.
     */
    public static final String webview = "webview";
    public static final String browser = "browser";
    public static final String modal = "modal";
    public static final String frame = "frame";
    public static final String home = "home";

    // These group attributes are defined in style sections
    public static final String themeNameList = "list_template";
    /**
     * These style keys are not in attrMap, so setAttribute drops them if they appear in an
     * attribute string.
     */
    public static final String themeNameDetail = "detail_template";
    public static final String themeBackground = "list_background_image";
    public static final String headerImage = "list_header_image";
    public static final String marginLeft = "list_item_margin_left";
    public static final String marginRight = "list_item_margin_right";
    public static final String marginTop = "list_item_margin_top";
    public static final String marginBottom = "list_item_margin_bottom";
    public static final String listItemFontColor = "list_headline_font_color";
    public static final String listItemFontColorFocused = "list_item_selected_font_color";
    public static final String listItemFontSize = "list_headline_font_size";

    /**
     * Parsed flags in token order. Calling setAttribute again appends to this list rather than
     * replacing it, and repeated tokens add repeated entries. The predicates only ask whether an
     * entry is present.
     */
    protected final ArrayList<Attributes> attributes = new ArrayList<>();
    /**
     * Stays null until the first addImageEnclosure, so every reader checks for null first.
     */
    protected ArrayList<Enclosure> enclosures = null;
    /**
     * The raw attribute string, stored with spaces removed once setAttribute has run; it stays
     * empty otherwise.
     */
    protected String attrs = "";
    /**
     * Remains white until parseColor runs.
     */
    private int theColor = Color.WHITE;

    // adds an image enclosure
    public void addImageEnclosure(String url) {
        if (enclosures == null)
            enclosures = new ArrayList<>();
        Diagnostics.d(TAG, "addImageEnclosure id=" + this.Id + "  url=" + url);

        // The current Id goes to the Enclosure both through its constructor and through setItemId.
        Enclosure enclosure = new Enclosure("image/", url, "", "", this.Id);
        enclosure.setItemId(this.Id);
        enclosures.add(enclosure);
    }

    /**
     * Returns null for a negative or too-large index, and also when no enclosure has been added.
     */
    public Enclosure getEnclouserAt(int idx) {
        if (enclosures != null && idx >= 0 && idx < enclosures.size()) {
            return enclosures.get(idx);
        }

        return null;
    }

    /**
     * Returns the first enclosure, in insertion order, whose isImage returns true, or null if
     * there is no such enclosure.
     */
    public Enclosure getDefaultIcon() {
        if (enclosures != null) {
            for (Enclosure iter : enclosures) {
                if (iter.isImage()) {
                    return iter;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first image enclosure that does not equal the default icon. With no images, or
     * only one image, the result is null.
     */
    public Enclosure getFocusIcon() {
        Enclosure defaultIcon = getDefaultIcon();
        // With no default icon there is nothing to compare against, so the scan is skipped.
        if (defaultIcon == null || enclosures == null) {
            return null;
        }
        for (Enclosure iter : enclosures) {
            if (iter.isImage() && !iter.equals(defaultIcon)) {
                return iter;
            }
        }

        return null;
    }

    // gets the raw attribute string to allow parsing if needed.
    public String getAttribute() {
        // Returns "" until setAttribute runs, and after that the string without its spaces.
        return this.attrs;
    }

    /**
     * This is the only check for flags that have no predicate of their own, such as Keyword,
     * NoThumb, NoImage, Browser, Modal, Frame, Home and the Nav and ItemsV layouts.
     */
    public boolean hasAttribute(Attributes attr) {
        return attributes.contains(attr);
    }

    /**
     * Matches whole tokens of the raw string, including tokens that have no enum value. For
     * example, with attrs "[feed,clrf80]" the tokens are "feed" and "clrf80", so "feed" matches
     * and "clr" does not.
     */
    public boolean containsAttribute(String attr) {
        boolean bret = false;
        if (attrs.length() > 0) {
            // The outer two characters are assumed to be the brackets and are dropped before
            // splitting on commas.
            String[] arr = attrs.substring(1, attrs.length() - 1).split(",");
            ArrayList<String> attributes = new ArrayList<String>();
            for (String att : arr) {
                attributes.add(att);
            }

            bret = attributes.contains(attr);
        }

        return bret;
    }

    /**
     * Maps one token to its enum value, or returns null for keys that are not registered, such as
     * "fwix", "bypis" or "clrf80". Keys are case-sensitive, exact strings.
     */
    public static Attributes attributeFromKey(String key) {
        // The map is filled once, on the first call, and reused by every later call and every
        // instance.
        if (attrMap == null) {
            attrMap = new HashMap<String, Attributes>();
            attrMap.put(home, Attributes.Home);
            attrMap.put(browser, Attributes.Browser);
            attrMap.put(modal, Attributes.Modal);
            attrMap.put(frame, Attributes.Frame);
            attrMap.put(webview, Attributes.Webview);
            attrMap.put(alert, Attributes.Alert);
            attrMap.put(flatten, Attributes.Flatten);
            attrMap.put(commodity, Attributes.Commodity);
            attrMap.put(currency, Attributes.Currency);
            attrMap.put(market, Attributes.Market);
            attrMap.put(stock, Attributes.Stock);
            attrMap.put(keyword, Attributes.Keyword);
            attrMap.put(feed, Attributes.Feed);
            attrMap.put(readonly, Attributes.Readonly);
            attrMap.put(photo, Attributes.Photo);
            attrMap.put(saved, Attributes.Saved);
            attrMap.put(store, Attributes.Store);
            attrMap.put(video, Attributes.Video);
            attrMap.put(schedule, Attributes.Schedule);
            attrMap.put(twitter, Attributes.Twitter);
            attrMap.put(dflt, Attributes.Default);
            attrMap.put(undated, Attributes.Undated);
            attrMap.put(nothumb, Attributes.NoThumb);
            attrMap.put(noimage, Attributes.NoImage);
            attrMap.put(audio, Attributes.Audio);
            attrMap.put(upgrade, Attributes.Upgrade);
            attrMap.put(optional, Attributes.Optional);
            attrMap.put(required, Attributes.Required);
            attrMap.put(custom, Attributes.Custom);
            attrMap.put(location, Attributes.Location);
            attrMap.put(cat_only, Attributes.CatOnly);
            attrMap.put(cat_leaf, Attributes.CatLeaf);
            attrMap.put(youtube, Attributes.YouTube);
            attrMap.put(featured, Attributes.Featured);
            attrMap.put(search, Attributes.Search);
            attrMap.put(sports_teams_poll, Attributes.SportsTeamsPoll);
            attrMap.put(sports_soccer_teams, Attributes.SoccerTeams);
            attrMap.put(sports_soccer_matches_team, Attributes.SoccerMatchesTeam);
            attrMap.put(sports_soccer_matches_week, Attributes.SoccerMatchesWeek);
            attrMap.put(sports_soccer_matches_stage, Attributes.SoccerMatchesStage);
            attrMap.put(sports_football_teams, Attributes.FootballTeams);
            attrMap.put(sports_football_matches_stage, Attributes.FootballGame);
            attrMap.put(sports_football_teamschedule, Attributes.FootballSchedule);
            attrMap.put(sports_football_depthchart, Attributes.FootballDepth);
            attrMap.put(sports_football_roster, Attributes.FootballRoster);
            attrMap.put(sports_football_teamstats, Attributes.FootballStatsTeam);
            attrMap.put(sports_football_playerstats, Attributes.FootballStatsPlayer);
            attrMap.put(sports_basketball_teams, Attributes.BasketballTeams);
            attrMap.put(sports_basketball_matches_week, Attributes.BasketballGame);
            attrMap.put(sports_basketball_teamschedule, Attributes.BasketballSchedule);
            attrMap.put(sports_basketball_teamstats, Attributes.BasketballStatsTeam);
            attrMap.put(sports_basketball_playerstats, Attributes.BasketballStatsPlayer);
            attrMap.put(sports_icehockey_teams, Attributes.HockeyTeams);
            attrMap.put(sports_icehockey_matches_week, Attributes.HockeyGame);
            attrMap.put(sports_icehockey_teamschedule, Attributes.HockeySchedule);
            attrMap.put(sports_icehockey_teamstats, Attributes.HockeyStatsTeam);
            attrMap.put(sports_icehockey_playerstats, Attributes.HockeyStatsPlayer);

            // Navigation layouts
            attrMap.put("nav1", Attributes.Nav1);
            attrMap.put("nav2", Attributes.Nav2);
            attrMap.put("nav3", Attributes.Nav3);
            attrMap.put("nav4", Attributes.Nav4);
            attrMap.put("nav5", Attributes.Nav5);
            attrMap.put("nav6", Attributes.Nav6);
            attrMap.put("nav7", Attributes.Nav7);
            attrMap.put("nav8", Attributes.Nav8);
            attrMap.put("nav9", Attributes.Nav9);
            attrMap.put("nav10", Attributes.Nav10);

            // Item view layouts
            attrMap.put("itemsv1", Attributes.ItemsV1);
            attrMap.put("itemsv2", Attributes.ItemsV2);
            attrMap.put("itemsv3", Attributes.ItemsV3);
            attrMap.put("itemsv4", Attributes.ItemsV4);
            attrMap.put("itemsv5", Attributes.ItemsV5);
            attrMap.put("itemsv6", Attributes.ItemsV6);
            attrMap.put("itemsv7", Attributes.ItemsV7);
            attrMap.put("itemsv8", Attributes.ItemsV8);
            attrMap.put("itemsv9", Attributes.ItemsV9);
            attrMap.put("itemsv10", Attributes.ItemsV10);
            attrMap.put("itemsv11", Attributes.ItemsV11);
        }

        // Returns null instead of throwing, so setAttribute can go on to try the colour prefix.
        if (attrMap.containsKey(key)) {
            return attrMap.get(key);
        }

        return null;
    }

    /**
     * Example: "[feed, clrf80]" is stored as "[feed,clrf80]". The tokens are "feed", which adds
     * Feed, and "clrf80", which is not a key and so goes to parseColor("f80").
     */
    public void setAttribute(String attr) {
        attrs = attr;
        // An empty string stores "" and adds nothing.
        if (attrs.length() > 0) {
            // Spaces are removed before the string is stored, so getAttribute, containsAttribute
            // and isCustom all see the same compact form.
            attrs = attrs.replace(" ", "");
            String[] arr = attrs.substring(1, attrs.length() - 1).split(",");
            // Tokens that are neither keys nor start with "clr" are ignored, and no enum value is
            // recorded for them.
            for (String ele : arr) {
                Attributes a = attributeFromKey(ele);
                if (a != null) {
                    attributes.add(a);
                } else if (ele.startsWith("clr")) {
                    parseColor(ele.substring(3));
                }
            }
        }
    }

    /**
     * Expands a hex colour into theColor. A three-digit value doubles each digit, so "f80" reads
     * as ff, 88, 00, giving red 255, green 136 and blue 0. The three-digit and six-digit forms add
     * Attributes.Color, which is what hasColor checks. Any other length leaves all channels at 0,
     * so theColor becomes black.
     */
    public void parseColor(String rgb) {
        int red = 0;
        int green = 0;
        int blue = 0;
        if (rgb.length() == 3) {
            // Color is added before the digits are parsed. A non-hex digit makes Integer.parseInt
            // throw NumberFormatException, which leaves Color in the list and theColor unchanged.
            attributes.add(Attributes.Color);
            red = Integer.parseInt("" + rgb.charAt(0) + rgb.charAt(0), 16);
            green = Integer.parseInt("" + rgb.charAt(1) + rgb.charAt(1), 16);
            blue = Integer.parseInt("" + rgb.charAt(2) + rgb.charAt(2), 16);
        } else if (rgb.length() == 6) {
            attributes.add(Attributes.Color);
            red = Integer.parseInt(rgb.substring(0, 2), 16);
            green = Integer.parseInt(rgb.substring(2, 4), 16);
            blue = Integer.parseInt(rgb.substring(4, 6), 16);
        }
        // Reached for every length, so a two-digit value such as "12" still replaces theColor,
        // setting it to black.
        theColor = Color.rgb(red, green, blue);
    }

    /**
     * Returns white until a colour token has been parsed.
     */
    public int getColor() {
        return theColor;
    }

    /**
     * Can be false while getColor returns black, because a colour of the wrong length changes
     * theColor without adding Color.
     */
    public boolean hasColor() {
        return this.attributes.contains(Attributes.Color);
    }

    public boolean isFeatured() {
        return this.attributes.contains(Attributes.Featured);
    }

    public boolean isYouTube() {
        return this.attributes.contains(Attributes.YouTube);
    }

    public boolean isAlert() {
        return this.attributes.contains(Attributes.Alert);
    }

    public boolean isCatOnly() {
        return this.attributes.contains(Attributes.CatOnly);
    }

    public boolean isCatLeaf() {
        return this.attributes.contains(Attributes.CatLeaf);
    }

    public boolean isUpgrade() {
        return this.attributes.contains(Attributes.Upgrade);
    }

    public boolean isOptional() {
        return this.attributes.contains(Attributes.Optional);
    }

    public boolean isRequired() {
        return this.attributes.contains(Attributes.Required);
    }

    public boolean isWebview() {
        return this.attributes.contains(Attributes.Webview);
    }

    public boolean isCustom() {
        // The fwix case needs the raw string to be exactly "[fwix]" after spaces are removed; fwix
        // combined with other tokens does not make this true.
        return this.attributes.contains(Attributes.Custom) || attrs.equals("[fwix]");
    }

    public boolean isDefault() {
        return this.attributes.contains(Attributes.Default);
    }

    public boolean isUndated() {
        return this.attributes.contains(Attributes.Undated);
    }

    public boolean isTwitter() {
        return this.attributes.contains(Attributes.Twitter);
    }

    public boolean isFlatten() {
        return this.attributes.contains(Attributes.Flatten);
    }

    public boolean isFeed() {
        return this.attributes.contains(Attributes.Feed);
    }

    public boolean isReadonly() {
        return this.attributes.contains(Attributes.Readonly);
    }

    public boolean isCommodity() {
        return this.attributes.contains(Attributes.Commodity);
    }

    public boolean isSaved() {
        return this.attributes.contains(Attributes.Saved);
    }

    public boolean isSearch() {
        return this.attributes.contains(Attributes.Search);
    }

    public boolean isStore() {
        return this.attributes.contains(Attributes.Store);
    }

    public boolean isVideo() {
        return this.attributes.contains(Attributes.Video);
    }

    public boolean isPhoto() {
        return this.attributes.contains(Attributes.Photo);
    }


    public boolean isAudio() {
        return this.attributes.contains(Attributes.Audio);
    }

    public boolean isSchedule() {
        return this.attributes.contains(Attributes.Schedule);
    }

    /**
     * True if any of Currency, Market or Stock is present.
     */
    public boolean noLimit() {
        return this.attributes.contains(Attributes.Currency) ||
                this.attributes.contains(Attributes.Market) ||
                this.attributes.contains(Attributes.Stock);
    }

    public boolean isCurrency() {
        return this.attributes.contains(Attributes.Currency);
    }

    public boolean isMarket() {
        return this.attributes.contains(Attributes.Market);
    }

    public boolean isStock() {
        return this.attributes.contains(Attributes.Stock);
    }

    /**
     * Needs both Market and Readonly to be present.
     */
    public boolean isIndice() {
        return isMarket() && isReadonly();
    }

    public boolean isLocation() {
        return this.attributes.contains(Attributes.Location);
    }

    public boolean isSoccerTeams() {
        return this.attributes.contains(Attributes.SoccerTeams);
    }

    /**
     * Covers all three soccer match tokens; soccer teams alone does not count.
     */
    public boolean isSoccerScore() {
        return isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek();
    }

    public boolean isSoccerMatchesTeam() {
        return this.attributes.contains(Attributes.SoccerMatchesTeam);
    }

    public boolean isSoccerMatchesWeek() {
        return this.attributes.contains(Attributes.SoccerMatchesWeek);
    }

    public boolean isSoccerMatchesStage() {
        return this.attributes.contains(Attributes.SoccerMatchesStage);
    }

    public boolean isFootballTeams() {
        return this.attributes.contains(Attributes.FootballTeams);
    }

    public boolean isFootballSchedule() {
        return this.attributes.contains(Attributes.FootballSchedule);
    }

    public boolean isFootballGame() {
        return this.attributes.contains(Attributes.FootballGame);
    }

    public boolean isFootballStatsTeam() {
        return this.attributes.contains(Attributes.FootballStatsTeam);
    }

    public boolean isFootballStatsPlayer() {
        return this.attributes.contains(Attributes.FootballStatsPlayer);
    }

    public boolean isFootballRoster() {
        return this.attributes.contains(Attributes.FootballRoster);
    }

    public boolean isFootballDepthChart() {
        return this.attributes.contains(Attributes.FootballDepth);
    }

    public boolean isSportsTeamsPoll() {
        return this.attributes.contains(Attributes.SportsTeamsPoll);
    }

    /**
     * Only FootballGame counts, which comes from the "sports-football-matches-week" key.
     */
    public boolean isFootballScore() {
        return isFootballGame();
    }

    public boolean isBasketballTeams() {
        return this.attributes.contains(Attributes.BasketballTeams);
    }

    public boolean isBasketballSchedule() {
        return this.attributes.contains(Attributes.BasketballSchedule);
    }

    public boolean isBasketballGame() {
        return this.attributes.contains(Attributes.BasketballGame);
    }

    public boolean isBasketballStatsTeam() {
        return this.attributes.contains(Attributes.BasketballStatsTeam);
    }

    public boolean isBasketballStatsPlayer() {
        return this.attributes.contains(Attributes.BasketballStatsPlayer);
    }

    public boolean isHockeyTeams() {
        return this.attributes.contains(Attributes.HockeyTeams);
    }

    public boolean isHockeySchedule() {
        return this.attributes.contains(Attributes.HockeySchedule);
    }

    public boolean isHockeyGame() {
        return this.attributes.contains(Attributes.HockeyGame);
    }

    public boolean isHockeyStatsTeam() {
        return this.attributes.contains(Attributes.HockeyStatsTeam);
    }

    public boolean isHockeyStatsPlayer() {
        return this.attributes.contains(Attributes.HockeyStatsPlayer);
    }

    /**
     * SportsTeamsPoll is not part of any per-sport group, so a group that has only that flag is
     * not sports content here.
     */
    public boolean isSportsContent() {
        return isSoccerContent() || isFootballContent() || isBasketballContent() || isHockeyContent();
    }

    /**
     * Combines only the match or game flags of each sport; team, schedule and stats flags are left
     * out.
     */
    public boolean isSportsScore() {
        return (isSoccerScore() || isFootballScore() || isBasketballGame() || isHockeyGame());
    }

    /**
     * True if the teams flag of any of the four sports is present.
     */
    public boolean isSportsTeams() {
        return (isSoccerTeams() || isFootballTeams() || isBasketballTeams() || isHockeyTeams());
    }

    public boolean isSoccerContent() {
        return isSoccerTeams() || isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek();
    }

    public boolean isFootballContent() {
        return isFootballTeams() || isFootballGame() || isFootballSchedule() || isFootballRoster() ||
                isFootballDepthChart() || isFootballStatsTeam() || isFootballStatsPlayer();
    }

    public boolean isBasketballContent() {
        return isBasketballTeams() || isBasketballGame() || isBasketballSchedule() ||
                isBasketballStatsTeam() || isBasketballStatsPlayer();
    }

    public boolean isHockeyContent() {
        return isHockeyTeams() || isHockeyGame() || isHockeySchedule() ||
                isHockeyStatsTeam() || isHockeyStatsPlayer();
    }

    /**
     * Color is the only value set outside attrMap, by parseColor. Keyword, NoThumb, NoImage,
     * Browser, Modal, Frame, Home, Nav1 to Nav10 and ItemsV1 to ItemsV11 have no is-method.
     */
    public enum Attributes {
        Flatten, Commodity, Currency, Market, Stock, Keyword, Feed, Readonly, Photo, Saved,
        Store, Video, Schedule, Alert, Location, Color, YouTube, Search, SportsTeamsPoll, SoccerTeams,
        SoccerMatchesTeam, SoccerMatchesWeek, SoccerMatchesStage, FootballTeams, FootballGame,
        FootballSchedule, FootballRoster, FootballDepth, FootballStatsTeam, FootballStatsPlayer,
        BasketballTeams, BasketballGame, BasketballSchedule, BasketballStatsTeam, BasketballStatsPlayer,
        HockeyTeams, HockeyGame, HockeySchedule, HockeyStatsTeam, HockeyStatsPlayer,
        Default, Undated, NoThumb, NoImage, Twitter, Audio, Upgrade, Optional, Required,
        Custom, CatOnly, CatLeaf, Featured, Nav1, Nav2, Nav3, Nav4, Nav5, Nav6, Nav7, Nav8,
        Nav9, Nav10, ItemsV1, ItemsV2, ItemsV3, ItemsV4, ItemsV5, ItemsV6, ItemsV7, ItemsV8,
        ItemsV9, ItemsV10, ItemsV11, Webview, Browser, Modal, Frame, Home
    }

    /**
     * Stays null until attributeFromKey first runs; that call fills it, and later calls and all
     * instances share it.
     */
    private static HashMap<String, Attributes> attrMap = null;
}
