/*
 * Requests a playable video location from a server for a given page URL and parses the XML reply.
 * The constructor trims the URL, and ConstructURL appends the bandwidth class, screen size, user
 * agent and API version. ProcessResponse feeds the received bytes, gunzipped when possible, to a
 * SAX handler. The handler writes the media location into mVideoUrl and an error element's text
 * into the inherited mResponse, setting isError. Callers read the result through getVideoUrl after
 * the response has been processed.
 */
package com.calvetro.mpp.server;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppVideo extends MppServerBase {

   private static final String TAG = "MppVideo";

   /**
    * Null until a media element is parsed or setVideoUrl is called.
    */
   private String mVideoUrl = null;

   private static final String APIVER = "api_ver";
   private static final String EXPRESS_VERSION = "7.0";
   private static final String BW = "bw";
   private static final String WIDTH = "w";
   private static final String HEIGHT = "h";
   private static final String WIFI = "wifi";
   private static final String EDGE = "edge";
   private static final String THREEG = "3g";

   public MppVideo(ISupportProgress aListener, String url) {
      super(aListener);
      int pos = url.indexOf("ua=");
      if (pos != -1) {
         mUrl = url.substring(0, pos);
      } else {
         mUrl = url;
      }
   }

   @Override
   protected String TAG() {
      return TAG;
   }

   @Override
   public int getCallId() {
      return SuperCallConstants.MppVideo;
   }

   @Override
   protected void initialze_proxy() {

   }

   public void setVideoUrl(String url) {
      mVideoUrl = url;
   }

   public String getVideoUrl() {
      return mVideoUrl;
   }

   @Override
   protected String ConstructURL() {
      StringBuilder strBuilder = new StringBuilder();
      strBuilder.append(mUrl);

      Context context = Configuration.getApplicationContext();
      // The bandwidth class starts as edge and is raised to 3g on a UMTS network. Wi-Fi overrides
      // both, so an enabled Wi-Fi adapter with a nonzero IP address reports wifi even while UMTS
      // is also active.
      String bwParam = EDGE;

      TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

      // check if on 3G
      if (tMgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
         bwParam = THREEG;
      }

      WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {

         WifiInfo info = wifi.getConnectionInfo();
         // An enabled adapter that has no address reports an IP of 0, which keeps the cellular
         // class chosen above.
         if (info != null && info.getIpAddress() != 0) {
            bwParam = WIFI;
         }
      }

      // Get Resolution
      WindowManager wMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics dm = new DisplayMetrics();
      wMgr.getDefaultDisplay().getMetrics(dm);

      // A question mark is added only when the base URL has none, so a URL that already carries a
      // query keeps it and gets the new parameters after it.
      if (mUrl.contains("?") == false) {
         strBuilder.append("?");
      }
      addParam(strBuilder, BW, bwParam);
      addParam(strBuilder, WIDTH, "" + dm.widthPixels);
      addParam(strBuilder, HEIGHT, "" + dm.heightPixels);
      addParam(strBuilder, "ua", Configuration.getUserAgent());
      addParam(strBuilder, APIVER, EXPRESS_VERSION);

      return strBuilder.toString();
   }

   @Override
   public boolean ProcessResponse() throws EOFException {

      InputStream stm = null;

      try {
         // GZIPInputStream reads the gzip header in its constructor and throws IOException when
         // the bytes are not gzip, so plain XML falls back to being parsed as it is.
         try {
            stm = new GZIPInputStream(new ByteArrayInputStream(data));
         } catch (IOException e) {
            stm = new ByteArrayInputStream(data);
         }

         String str = new String(data);
         Diagnostics.d("MPP Video response : ", str);

         /* Get a SAXParser from the SAXPArserFactory. */
         SAXParserFactory spf = SAXParserFactory.newInstance();
         SAXParser sp = spf.newSAXParser();

         /* Get the XMLReader of the SAXParser we created. */
         XMLReader xr = sp.getXMLReader();
         // External general and parameter entities are turned off so the response cannot pull in
         // outside content; a parser lacking these features still parses with its defaults.
         try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         } catch (SAXException e) {
            // parser does not support these features
         }

         /* Create a new ContentHandler and apply it to the XML-Reader */
         myXmlHandler handler = new myXmlHandler();
         xr.setContentHandler(handler);

         xr.parse(new InputSource(stm));
      } catch (IOException e) {
         isError = true;
         Diagnostics.e(TAG, e);
      } catch (SAXException e) {
         isError = true;
         Diagnostics.e(TAG, e);
      } catch (ParserConfigurationException e) {
         isError = true;
         Diagnostics.e(TAG, e);
      } catch (Exception e) {
         isError = true;
         Diagnostics.e(TAG, e);
      }

      return true;
   }

   private class myXmlHandler extends DefaultHandler {

      private static final String tagError = "error";
      private static final String tagMessage = "media";
      private static final String location = "location";

      private boolean inError = false;
      StringBuilder error;

      public myXmlHandler() {
      }

      @Override
      public void startElement(String uri, String name, String qName, Attributes atts) {

         // Only the location attribute of a media element is read; a media element without that
         // attribute sets mVideoUrl to null.
         if (name.equals(tagMessage)) {
            mVideoUrl = atts.getValue(location);
            Diagnostics.d("MppVideo URL : ", mVideoUrl);
         } else if (name.equals(tagError)) {
            inError = true;
            isError = true; // general flag
            error = new StringBuilder();
         }
      }

      @Override
      public void endElement(String uri, String name, String qName) throws SAXException {

         // The error text gathered by characters becomes the response string, so a caller can show
         // the server's own message.
         if (name.equals(tagError) && (error != null)) {       // check Error
            Diagnostics.e(TAG, error.toString());
            mResponse = error.toString();
         }
      }

      @Override
      public void characters(char ch[], int start, int length) {
         if (inError) {
            error.append(ch, start, length);
         }
      }
   }
}
