/*
 * Holds one attribution read by a SAX parser: its type comes from the element's type attribute at
 * construction, while the text and image URL are filled in later through the setters.
 */
package com.calvetro.xad;

import org.xml.sax.Attributes;

class XadAttribution {
   private String mType           = null;
   private String mText           = null;
   private String mImageUrl       = null;
   static private final String type      = "type";

   public XadAttribution(Attributes atts) {
      mType = atts.getValue(type);
   }
   
   public String getType() {
      return mType;
   }

   public void setText(String text) {
      mText = text;
   }
   
   public String getText() {
      return mText;
   }
   
   public void setImageUrl(String url) {
      mImageUrl = url;
   }

   public String getImageUrl() {
      return mImageUrl;
   }
}
