/*
 * Wraps a feed item whose title and abstract carry market quotes for stocks, commodities and
 * currencies, and turns that text into fields on demand. Title values come from parseMarketTitle
 * and bold values in the abstract from parseMarketStory, each run lazily by the getters. Derived
 * commodity, currency and price values are worked out once, and everything is cached in one shared
 * parsedValues map. Parsing the title clears the whole map and marks the story unparsed, so cached
 * values are lost and story values are read again on the next market getter. Copies made by clone
 * start unparsed and keep only the currency image index.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.debug.Diagnostics;

import java.util.HashMap;

public class RssItem extends BaseItem {
    private static final String TAG = "RssItem";
    private static final String NA = "N/A";

    private static final String SYMBOL = "symbol";
    private static final String COMPANY = "company";
    private static final String PRICE = "price";
    private static final String CHANGE = "change";

    private static final String CURRFROM = "currFrom";
    private static final String CURRTO = "currTo";

    private static final String OPEN = "open";
    private static final String LAST = "last";
    private static final String PERCENT = "percent";
    private static final String HIGH = "high";
    private static final String LOW = "low";
    private static final String WEEKRANGE = "weekrange";
    private static final String VOLUME = "volume";
    private static final String AVGVOLUME = "avgvolume";
    private static final String DIVIDEND = "dividend";

    private static final String COMDNAME = "comdName";
    private static final String COMDDESC = "comdDesc";
    private static final String COMDPRICE = "comdPrice";

    /**
     * Lazy parse flags; each getter checks its flag and parses only when it is false.
     */
    private boolean bMarketTitleParsed = false;
    private boolean bMarketStoryParsed = false;
    /**
     * Cache for every parsed and derived value, keyed by the constants above; null until the first
     * parse or derived lookup.
     */
    private HashMap<String, String> parsedValues = null;
    /**
     * Cached currency image index; -1 means not yet computed or no code matched, so the lookup
     * runs again on each call.
     */
    private int  currImage = -1;

    
    @Override
    public String getClassName() {
        return RssItem.class.getName();
    }

    @Override
    public BaseItem clone() {
        RssItem theClone = new RssItem();
        this.makecopy(theClone);
        return theClone;
    }
    
    @Override
    protected void makecopy(BaseItem dest) {
        super.makecopy(dest);
        if (dest instanceof RssItem) {
            RssItem rss = (RssItem)dest;
            // Parse state is reset so the copy rebuilds its values from its own title and text
            // instead of sharing this map.
            rss.bMarketTitleParsed = false;
            rss.bMarketStoryParsed = false;
            rss.parsedValues = null;
            rss.currImage = currImage;
        }
    }

    public boolean isValidStock() {
        // Only a company name of exactly "Unknown" counts as invalid; an empty name still passes.
        return !getCompanyName().equals("Unknown");
    }

    public String getSymbol() {
        if (!bMarketTitleParsed) {
            parseMarketTitle();
        }

        String symbol = "";
        if (parsedValues != null) {
            if (parsedValues.containsKey(SYMBOL)) {
                symbol = parsedValues.get(SYMBOL);
            } else if (isCommodity()) {
                String company = getCompanyName();
                if (company.length() > 0) {
                    int idx = company.indexOf(", ");
                    if (idx != -1) {
                        symbol = company.substring(0, idx);
                        company = company.substring(idx + 2);
                        parsedValues.put(SYMBOL, symbol);
                        parsedValues.put(COMPANY, company);
                    }
                }
        
            }
        }
        return symbol;
    }

    public String getCompanyName() {
        if (!bMarketTitleParsed) {
            parseMarketTitle();
        }
        return (parsedValues != null && parsedValues.containsKey(COMPANY)) ? parsedValues.get(COMPANY) : "";
    }

    public String getPrice() {
        if (!bMarketTitleParsed) {
            parseMarketTitle();
        }
        return (parsedValues != null && parsedValues.containsKey(PRICE)) ? parsedValues.get(PRICE) : "";
    }

    public String getChange() {
        if (!bMarketTitleParsed) {
            parseMarketTitle();
        }
        String s = "";
        if (parsedValues != null && parsedValues.containsKey(CHANGE)) {
            String change = parsedValues.get(CHANGE);
            // "N/A" is returned as "" so callers that parse numbers see an empty value.
            s = change.equals(NA) ? "" : change;
        }
        return s;
    }

    public String getPercentChange() {
        float p = 0.0f;
        float c = 0.0f;
        String ret = "";

        try {
            // The "$" and "USX" markers are stripped so the price parses as a float.
            String value = getPrice().replace("$","").replace("USX","");
            if (!value.equals("")) {
                p = Float.parseFloat(value);
            }
            // A zero, negative, empty or unparseable price yields ""; an unparseable change also
            // ends in "" because the exception skips the format.
            if (p > 0.0f) {
                value = getChange();
                if (!value.equals("")) {
                    c = Float.parseFloat(value);
                }
                // Example: price "$50.00" and change "-1.25" give -1.25 / 50 * 100 = -2.5,
                // formatted as "-2.50%".
                float p_chng = (c / p) * 100.0f;
                ret = String.format("%4.2f%%", p_chng);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public int getChangeDir() {
        float c = 0.0f;

        try {
            String value = getChange();
            if (!value.equals("")) {
                c = Float.parseFloat(value);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Returns 1 for a rise, -1 for a fall, and 0 for no change or a change that is empty or
        // not a number.
        return c > 0.0f ? 1 : (c < 0.0f ? -1 : 0);
    }

    public String getCommodityName() {
        String comdName = "";
        if (parsedValues != null && parsedValues.containsKey(COMDNAME)) {
            comdName = parsedValues.get(COMDNAME);
        } else {
            // The company text depends on call order: for a commodity, getSymbol run first leaves
            // only the part after ", " here.
            String temp = getCompanyName();
            int idx = temp.indexOf(',');
            // Text with a comma splits at its first comma and the description keeps the space
            // after it, so "Crude Oil, WTI" gives name "Crude Oil" and description " WTI".
            if (idx != -1) {
                comdName = temp.substring(0, idx);
                String comdDesc = temp.substring(idx + 1);
                parsedValues.put(COMDNAME, comdName);
                parsedValues.put(COMDDESC, comdDesc);
            } else {
                // Words ending in lowercase form the name; the rest form the description
                String comdDesc = "";
                // Trace for "Natural Gas NYMEX USD": "Natural" and "Gas" end in lowercase and join
                // the name, while "NYMEX" and "USD" go to the description. The first word always
                // starts the name, whatever its last character.
                for (String str : temp.split(" ")) {
                    if (str.length() == 0) {
                        continue;
                    }
                    char c = str.charAt(str.length() - 1);
                    if (Character.isLowerCase(c)) {
                        if (comdName.length() > 0) {
                            comdName += " ";
                        }
                        comdName += str;
                    } else if (comdName.equals("")) {
                        comdName = str;
                    } else {
                        if (comdDesc.length() > 0) {
                            comdDesc += " ";
                        }
                        comdDesc += str;
                    }
                }
                parsedValues.put(COMDNAME, comdName);
                parsedValues.put(COMDDESC, comdDesc);
            }
        }
        return comdName;
    }

    public String getCommodityDesc() {
        // Filled only by getCommodityName, so this returns "" until that has run.
        return (parsedValues != null && parsedValues.containsKey(COMDDESC)) ? parsedValues.get(COMDDESC) : "";
    }

    public String getCommodityPrice() {
        String comdPrice = "";
        if (parsedValues != null && parsedValues.containsKey(COMDPRICE)) {
            comdPrice = parsedValues.get(COMDPRICE);
        } else {
            String text = getStoryText();
            comdPrice = "";
            if (parsedValues == null) {
                parsedValues = new HashMap<String, String>();
            }
            // Everything after "Last: " in the story text, with "\n\n" removed, is the price;
            // without the label "" is cached and not looked up again.
            int idx = text.indexOf("Last: ");
            if (idx != -1) {
                comdPrice = text.substring(idx + 6).replace("\n\n","");
            }
            parsedValues.put(COMDPRICE, comdPrice);
        }
        return comdPrice;
    }

    public String getFromCurrency() {
        String currFrom = "";
        if (parsedValues != null && parsedValues.containsKey(CURRFROM)) {
            currFrom = parsedValues.get(CURRFROM);
        } else {
            // The symbol is split on "/": "USD/EUR" gives from "USD" and to "EUR", and both halves
            // are cached. Any other number of parts caches "" for this side only. getSymbol parses
            // the title if needed, which creates the map before the puts.
            String[] parts = getSymbol().split("/");
            if (parts.length == 2) {
                currFrom = parts[0];
                String currTo = parts[1];
                parsedValues.put(CURRTO, currTo);
            }
            parsedValues.put(CURRFROM, currFrom);
        }
        return currFrom;
    }

    public String getToCurrency() {
        String currTo = "";
        if (parsedValues != null && parsedValues.containsKey(CURRTO)) {
            currTo = parsedValues.get(CURRTO);
        } else {
            // Same split as getFromCurrency; when the symbol has exactly two parts, both halves
            // are cached.
            String[] parts = getSymbol().split("/");
            if (parts.length == 2) {
                String currFrom = parts[0];
                currTo = parts[1];
                parsedValues.put(CURRFROM, currFrom);
            }
            parsedValues.put(CURRTO, currTo);
        }
        return currTo;
    }

    public String getCurrencyDesc() {
        // The order is reversed against the symbol: "USD/EUR" gives "EUR/USD".
        return getToCurrency() + "/" + getFromCurrency();
    }

    public int getCurrencyImageIndex() {
        if (currImage == -1) {
            // Each recognised code maps to a fixed index from 0 to 18 in the order below; codes
            // are compared after lowercasing, so "EUR" and "eur" both give 6.
            String cur = getToCurrency().toLowerCase();
            if (cur.equals("aud")) {
                currImage = 0;
            } else if (cur.equals("br")) {
                currImage = 1;
            } else if (cur.equals("cad")) {
                currImage = 2;
            } else if (cur.equals("chf")) {
                currImage = 3;
            } else if (cur.equals("cn")) {
                currImage = 4;
            } else if (cur.equals("eg")) {
                currImage = 5;
            } else if (cur.equals("eur")) {
                currImage = 6;
            } else if (cur.equals("gbp")) {
                currImage = 7;
            } else if (cur.equals("hkd")) {
                currImage = 8;
            } else if (cur.equals("in")) {
                currImage = 9;
            } else if (cur.equals("jpy")) {
                currImage = 10;
            } else if (cur.equals("mxn")) {
                currImage = 11;
            } else if (cur.equals("nzd")) {
                currImage = 12;
            } else if (cur.equals("ru")) {
                currImage = 13;
            } else if (cur.equals("se")) {
                currImage = 14;
            } else if (cur.equals("sgd")) {
                currImage = 15;
            } else if (cur.equals("tr")) {
                currImage = 16;
            } else if (cur.equals("usd")) {
                currImage = 17;
            } else if (cur.equals("za")) {
                currImage = 18;
            } else {
                currImage = -1;
            }
        }

        return currImage;
    }

    public String getMarketOpen() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return (parsedValues != null && parsedValues.containsKey(OPEN)) ? parsedValues.get(OPEN) : "";
    }

    public String getMarketLast() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return (parsedValues != null && parsedValues.containsKey(LAST)) ? parsedValues.get(LAST) : "";
    }

    public String getMarketChange() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return (parsedValues != null && parsedValues.containsKey(CHANGE)) ? parsedValues.get(CHANGE) : "";
    }

    public String getMarketPercent() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return (parsedValues != null && parsedValues.containsKey(PERCENT)) ? parsedValues.get(PERCENT) : "";
    }

    public String getMarketHigh() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return (parsedValues != null && parsedValues.containsKey(HIGH)) ? parsedValues.get(HIGH) : "";
    }
    public String getMarketLow() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return parsedValues.containsKey(LOW) ? parsedValues.get(LOW) : "";
    }

    public String getMarketWeekRange() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return (parsedValues != null && parsedValues.containsKey(WEEKRANGE)) ? parsedValues.get(WEEKRANGE) : "";
    }

    public String getMarketVolume() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return (parsedValues != null && parsedValues.containsKey(VOLUME)) ? parsedValues.get(VOLUME) : "";
    }

    public String getMarketAvgVolume() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return (parsedValues != null && parsedValues.containsKey(AVGVOLUME)) ? parsedValues.get(AVGVOLUME) : "";
    }

    public String getMarketDividend() {
        if (!bMarketStoryParsed) {
            parseMarketStory();
        }
        return (parsedValues != null && parsedValues.containsKey(DIVIDEND)) ? parsedValues.get(DIVIDEND) : "";
    }

    // Title format: "Company (SYMBOL) price change"
    private void parseMarketTitle() {
        if (parsedValues == null) {
            parsedValues = new HashMap<String, String>();
        }
        // Clearing also drops derived commodity, currency and story values; resetting the story
        // flag makes the next market getter read the story again.
        parsedValues.clear();
        bMarketStoryParsed = false;

        String title = getTitle();
        // The last "(" is used, so parentheses inside the company name stay in it: "Acme (US) Inc
        // (ACM) 12.34 +0.56" gives company "Acme (US) Inc", symbol "ACM", price "12.34" and change
        // "+0.56".
        int idx = title.lastIndexOf("(");
        int nAdd = 1;
        // Without "(" nothing is stored and the parsed flag stays false, so every later title
        // getter parses again.
        if (idx == -1) {
            Diagnostics.w(TAG, "Invalid Market title found (1)");
        } else {
            String company = title.substring(0, idx).trim();
            if (company.length() > 0) {
            parsedValues.put(COMPANY, company);
        }

        String temp = title.substring(idx+nAdd);
        idx = temp.indexOf(") ");
        if (idx != -1) {
            String symbol = temp.substring(0, idx).trim();
            if (symbol.length() > 0) {
                parsedValues.put(SYMBOL, symbol);
            }

            temp = temp.substring(idx + 2);
            idx = temp.indexOf(" ");
            if (idx != -1) {
                String price = temp.substring(0, idx).trim();
                if (price.length() > 0) {
                    parsedValues.put(PRICE, price);
                }

                // The change is everything after the first space that follows the price, so it may
                // itself contain spaces.
                String change = temp.substring(idx + 1);
                if (change.length() > 0) {
                    parsedValues.put(CHANGE, change);
                }
            } else {
                Diagnostics.w(TAG, "Invalid Market title found (3)");
            }
        } else {
            Diagnostics.w(TAG, "Invalid Market title found (2)");
        }

        // Titles missing ") " or the space after the price still count as parsed, keeping whatever
        // fields were found.
        bMarketTitleParsed = true;
        }
    }

    // Stores the bold value that follows the search label
    private void parseMarketValue(String temp, String srch, String key) {
        try {
            int idx = temp.indexOf(srch);
            if (idx != -1) {
                // Example: "Last: <b>12.34</b>" stores "12.34"; the value runs from the first
                // "<b>" after the label to the next "</b>", with any inner "<b>" removed.
                idx = temp.indexOf("<b>", idx);
                int endIdx = temp.indexOf("</b>", idx);
                // A missing "</b>" gives -1 and substring throws; the exception is printed and the
                // key stays unset, as it does for an empty value.
                String value = temp.substring(idx+3, endIdx).replace("<b>","");
                if (!value.equals("")) {
                    parsedValues.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseMarketStory() {
        if (parsedValues == null) {
            parsedValues = new HashMap<String, String>();
        }

        // Line-break tags are removed before searching; each label is looked up in the whole text,
        // and the map is not cleared, so title values stay.
        String temp = getAbstractText().replace("<br/>","");
        parseMarketValue(temp, "Last:", LAST);
        parseMarketValue(temp, "Open:", OPEN);
        // Title and story both use the CHANGE key, so once a market getter has run, getChange
        // returns the story's change if one was found.
        parseMarketValue(temp, "Change:", CHANGE);
        parseMarketValue(temp, "Percent:", PERCENT);
        parseMarketValue(temp, "High:", HIGH);
        parseMarketValue(temp, "Low:", LOW);
        parseMarketValue(temp, "52-week range:", WEEKRANGE);
        parseMarketValue(temp, "Volume:", VOLUME);
        parseMarketValue(temp, "Avg. Volume:", AVGVOLUME);
        parseMarketValue(temp, "Dividend Per Share", DIVIDEND);

        bMarketStoryParsed = true;
    }

}
