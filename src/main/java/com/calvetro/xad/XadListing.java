/*
 * Represents one listing read by a SAX parser. The constructor takes the id, action, bid, rating
 * and review count from the element's attributes, and later calls to setProperty, addUrl and
 * setAttribution fill in child values. Properties live in a map keyed by names such as city or
 * lat, with empty values dropped, so getProperty and hasLatLong see only non-empty entries. The
 * numeric getters parse their stored text on each call.
 */
package com.calvetro.xad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;

class XadListing {
   private HashMap<String, String> mProperties = new HashMap<String, String>();
   private ArrayList<XadUrl> mUrls             = new ArrayList<XadUrl>();
   private XadAttribution mAttribution         = null;
   private String mID                          = null;
   private String mAction                     = null;
   private String mBid                         = null;
   private String mRating                      = null;
   private String mReviews                     = null;

   static private final String EMPTY          = "";
   static private final String l_id           = "l_id";
   static private final String action         = "action";
   static private final String bid            = "bid";
   static private final String rating         = "rating";
   static private final String r_count        = "r_count";
   static public  final String l_name         = "name";
   static public  final String dist          = "dist";
   static public  final String city          = "city";
   static public  final String state          = "state";
   static public  final String zip            = "zip";
   static public  final String phone          = "phone";
   static public  final String d_phone        = "d_phone";
   static public  final String more_info      = "more_info";
   static public  final String s_desc         = "s_desc";
   static public  final String l_desc         = "l_desc";
   static public  final String s_name         = "s_name";
   static public  final String s_num          = "s_num";
   static public  final String latitude       = "lat";
   static public  final String longitude      = "long";
   static public  final String country        = "co";

   public XadListing(Attributes atts) {
      mID = atts.getValue(l_id);
      mAction = atts.getValue(action);
      mBid = atts.getValue(bid);
      mRating = atts.getValue(rating);
      mReviews = atts.getValue(r_count);
   }

   /**
    * @return the mID
    */
   public String getID() {
      return mID;
   }

   /**
    * @return the mAction
    */
   public String getAction() {
      return mAction;
   }

   /**
    * @return the mBid
    */
   public String getBid() {
      return mBid;
   }

   /**
    * @return the mRating
    */
   public int getRating() {
      if ((mRating == null) || (mRating.length() <= 0))
         return 0;
      
      // The rating is parsed as a float and truncated toward zero, so 4.7 gives 4; text that is
      // not a number makes parseFloat throw NumberFormatException.
      return (int)Float.parseFloat(mRating);
   }

   /**
    * @return the mReviews
    */
   public int getReviewCount() {
      if ((mReviews == null) || (mReviews.length() <= 0))
         return 0;
      
      // Missing or empty counts give 0, but text that is not an integer, such as 12.0, makes
      // parseInt throw NumberFormatException.
      return Integer.parseInt(mReviews);
   }
   
   public boolean hasLatLong() {
      return mProperties.containsKey(latitude) && mProperties.containsKey(longitude);
   }
   
   public String getLatLong() {
      // Joins the two values with a comma, so 40.7 and -74.0 give 40.7,-74.0; call it only when
      // hasLatLong is true, because a missing key would be joined as the text null.
      return mProperties.get(latitude)+","+mProperties.get(longitude);
   }
   
   public XadAttribution getAttribution() {
      return mAttribution;
   }
   
   public void setAttribution(XadAttribution attribution) {
      mAttribution = attribution; 
   }
   
   public void setProperty(String name, String value) {
      // Null or empty values are not stored, so an earlier non-empty value for the same name is
      // kept rather than blanked.
      if ((value == null) || (value.length() <= 0))
         return;
      
      mProperties.put(name, value);
   }

   public String getProperty(String name) {
      // Absent names give the empty string, never null.
      return mProperties.containsKey(name) ? mProperties.get(name) : EMPTY;
   }

   public void addUrl(XadUrl url) {
      mUrls.add(url);
   }
   
   public XadUrl getUrl(String type) {
      // Returns the first URL, in the order added, whose isType matches, or null when none does.
      for (XadUrl url : mUrls) {
         if (url.isType(type)) {
            return url;
         }
      }
      return null;
   }
}
