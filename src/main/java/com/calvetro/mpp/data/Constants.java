/*
 * Shared string and integer values used across the package: content type markers, punctuation and
 * literal words, keys for passing values between screens, and numeric sport ids. Only constants
 * are declared, with no behaviour. Changing any value changes every place that compares against it
 * or reads it back. Keys and type markers in particular must match what other code writes and
 * expects, so their exact spelling matters.
 */
package com.calvetro.mpp.data;

public class Constants {

    /**
     * Values ending in a slash are prefixes of a full media type, such as image/png; the others
     * are whole tags. Case and spelling must match exactly, since these are compared as plain
     * strings.
     */
    public static final String TYPE_IMAGE = "image/";
    public static final String TYPE_VIDEO = "video/";
    public static final String TYPE_HTML = "text/html";
    public static final String TYPE_AUDIO = "audio/";
    public static final String TYPE_IMAGE_TINY = "image-tiny";
    public static final String TYPE_IMAGE_DIRECT = "image-direct";
    public static final String TYPE_BACKGROUND_IMAGE = "image-background/";
    public static final String TYPE_FS = "fs";
    public static final String TYPE_THUMB = "thumb";
    public static final String TYPE_LOGO = "logo";
    public static final String TYPE_APPLICATION = "application/";
    public static final String TYPE_THUMB_DIRECT = "thumb-direct";
    public static final String TYPE_SOCCER_MATCH = "sports-soccer-matches-detail";
    public static final String TYPE_FOOTBALL_MATCH = "sports-football-matches-detail";
    public static final String TYPE_CFOOTBALL_MATCH = "sports-cfootball-matches-detail";

    /**
     * Single-character and short literal strings; TRUE and FALSE hold the lowercase words, while
     * YES and NO hold the single letters Y and N.
     */
    public static final String COMMA = ",";
    public static final String EMPTY = "";
    public static final String COLON = ":";
    public static final String SPACE = " ";
    public static final String DASH = "-";
    public static final String EQUALS = "=";
    public static final String NEVER = "never";
    public static final String ALWAYS = "always";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String YES = "Y";
    public static final String NO = "N";
    public static final String NULL = "null";
    /**
     * A single line feed character, not a carriage return followed by a line feed.
     */
    public static final String NEWLINE = "\n";
    public static final String DOT = ".";
    public static final String ASTERISK = "*";
    public static final String UNDERSCORE = "_";
    public static final String PLUS = "+";
    public static final String DIGIT_ONE = "1";
    public static final String DIGIT_ZERO = "0";
    public static final String QUESTION_MARK = "?";
    /**
     * The Unicode degree sign, written as an escape so the source file stays ASCII.
     */
    public static final String DEGREES = "\u00B0";
    public static final String PERCENT = "%";
    public static final String FORWARD_SLASH = "/";
    /**
     * Raw HTML bold tags for building marked-up text.
     */
    public static final String BOLD_OPEN = "<b>";
    public static final String BOLD_CLOSE = "</b>";
    public static final String OPEN_BRACKET = "[";
    public static final String CLOSE_BRACKET = "]";
    public static final String SEMICOLON = ";";
    public static final String OPEN_PAREN = "(";
    public static final String CLOSE_PAREN = ")";
    /**
     * Uppercase words, unlike the lowercase TRUE and FALSE above.
     */
    public static final String REQUIRED = "REQUIRED";
    public static final String OPTIONAL = "OPTIONAL";
    public static final String AMPERSAND = "&";

    /**
     * Key names for extras passed between screens; they mix lowercase prefixed names with
     * uppercase ones, so each key must be used exactly as written here.
     */
    public static final String EXTRA_SHADEPOS = "extra_shadepos";
    public static final String EXTRA_TOPBOOKMARK = "extra_topbookmark";
    public static final String EXTRA_SUBBOOKMARK = "extra_subbookmark";
    public static final String EXTRA_ATTRIBUTE = "extra_attribute";
    public static final String EXTRA_NOOPTIONMENU = "extra_nooptionmenu";
    public static final String EXTRA_USENAVBAR = "USENAVBAR";
    public static final String EXTRA_NAVIGATOR = "NAVIGATOR";
    public static final String EXTRA_SUBNAVIGATOR = "SUBNAVIGATOR";
    public static final String EXTRA_ITEMPOSITION = "ITEMPOSITION";
    public static final String EXTRA_ITEMSCOUNT = "ITEMSCOUNT";
    public static final String EXTRA_BOOKMARKID = "BOOKMARKID";
    public static final String EXTRA_CUSTOMADAPTER = "CUSTOMADAPTER";
    public static final String EXTRA_ITEMSORDER = "ITEMS_ORDER";
    public static final String EXTRA_WEBVIEWURL = "WebViewUrl";
    public static final String EXTRA_ACTIVITYCONTROLLER = "ACTIVITYCONTROLLER";
    public static final String EXTRA_FROMPUSHMESSAGE = "FROMPUSHMESSAGE";

    /**
     * This key contains a space between its two words.
     */
    public static final String EXTRA_MYSTOCKS = "MY STOCKS";
    public static final String EXTRA_LAYOUT_ID = "LAYOUT_ID";
    public static final String EXTRA_STORYID = "STORY_ID";
    public static final String EXTRA_TEAMID = "TEAM_ID";
    public static final String EXTRA_PLAYERID = "PLAYER_ID";
    public static final String EXTRA_LOCATION_DESC = "LOCATION_DESC";


    //Sport Constants.
    public static final int SPORT_AMERICAN_FOOTBALL = 1;
    public static final int SPORT_BASEBALL = 2;
    public static final int SPORT_BASKETBALL = 3;
    public static final int SPORT_CURLING = 4;
    public static final int SPORT_GOLF = 5;
    public static final int SPORT_ICE_HOCKEY = 6;
    public static final int SPORT_MOTOR_RACING = 7;
    public static final int SPORT_RUGBY = 8;
    public static final int SPORT_SOCCER = 9;
    public static final int SPORT_TENNIS = 10;
    public static final int SPORT_AMERICAN_FOOTBALL_COLLEGE = 91;
    public static final int SPORT_BASKETBALL_COLLEGE_M = 92;
    public static final int SPORT_BASKETBALL_COLLEGE_W = 93;

}
