/*
 * Client for the ad server, with two modes. Built with only a tab, it requests an ad, sending
 * screen size, product id, user agent and device id. Built with a report string and type, it
 * instead reports a view or click with a minute-precision timestamp. ConstructPOST builds the
 * query on top of MppServerBase's parameters. ProcessResponse gunzips the reply and runs a SAX
 * handler that copies the ad's TTL, image, link, texts, audit and report into public fields.
 */
package com.calvetro.mpp.server;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppAdvertisement extends MppServerBase 
{
      private static final String TAG = "MppAdvertisement";
     
      // Advertisement Call
      private static final String HEIGHT = "h";
      /**
       * Query parameter names for the ad call; HEIGHT and WIDTH carry the screen size in pixels.
       */
      private static final String WIDTH = "w";
      private static final String PRODUCTID = "productid";
      private static final String UDID = "udid";
      private static final String NOAD = "noad";
      private static final String REPORT = "report";
      private static final String ADTYPE = "type";
      private static final String ADTAB = "tab";

      /**
       * Prefixes for the report's type value; the trailing comma joins each one directly to the
       * timestamp, as in "view," followed by the time.
       */
      private static final String view = "view,";
      private static final String click = "click,";

      @Override
      protected String TAG() { return TAG; }
      
      @Override
      public int getCallId() { return 312; }
      
      public String AdReport = "";
      /**
       * -1 means an ad request; 0 reports a view, and any other value reports a click.
       */
      public int AdReportType = -1;
      public String AdTab = "";
      
      /**
       * Ad-request form: it leaves AdReportType at -1, so ConstructPOST sends screen and device
       * details.
       */
      public MppAdvertisement(String adTab)
      {
          AdTab = adTab;
          SERVLET = "adserver/ads?";
          mAppendClient = false;
      }

      /**
       * Report form: with a reportType other than -1, ConstructPOST sends noad=1 with the report
       * and its timestamp.
       */
      public MppAdvertisement(String report, int reportType, String adTab)
      {
          AdReport = report;
          AdReportType = reportType;
          AdTab = adTab;
          SERVLET = "adserver/ads?";
          mAppendClient = false;
      }
      
      @Override
      protected void initialze_proxy()
      {
          
      }


      @Override
      protected String ConstructPOST()
      {
          StringBuilder strBuilder = new StringBuilder();
          strBuilder.append(super.ConstructPOST());

          // The edition is always sent as "l", and the tab only when it is non-empty.
          addParam(strBuilder, "l", Configuration.getEdition());

          if (AdTab.length() > 0)
              addParam(strBuilder, ADTAB, AdTab);

          if (AdReportType != -1)
          { 
              addParam(strBuilder, NOAD, "1");
              addParam(strBuilder, REPORT, AdReport);
              Date dt = new Date();
              // Date's fields are offset, so the year gets 1900 added and the month 1 added (month
              // index 0 prints as 01). Seconds are always 00, and hour 9 with minute 5 prints as
              // 09:05:00.
              String dtFmt = String.format("%d-%02d-%02dT%02d:%02d:00", dt.getYear() + 1900, dt.getMonth() + 1, dt.getDate(), dt.getHours(), dt.getMinutes());
              if (AdReportType == 0)
                  addParam(strBuilder, ADTYPE, view+dtFmt);
              else
                  addParam(strBuilder, ADTYPE, click+dtFmt);

          } else {
              // The screen size in pixels comes from the default display's metrics, read through
              // the application context.
              WindowManager wMgr = (WindowManager) Configuration.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
              DisplayMetrics dm = new DisplayMetrics();
              wMgr.getDefaultDisplay().getMetrics(dm);
              
              String productid = AppSettings.getInstance().getProductid();
              if (productid.length() > 0)
                  addParam(strBuilder, PRODUCTID, productid);
              
              addParam(strBuilder, WIDTH, ""+dm.widthPixels);
              addParam(strBuilder, HEIGHT, ""+dm.heightPixels);
              addParam(strBuilder, "ua", Configuration.getUserAgent() );
              addParam(strBuilder, UDID, Configuration.getDeviceID() );
          } 
          
          return strBuilder.toString();
      }

      /**
       * Results filled by the SAX handler; mTTL is in milliseconds. A field that the response
       * lacks keeps its previous value.
       */
      public long     mTTL       = 0;
      public String   mTimeStamp = "";
      public String   mImage     = "";
      public String   mLink      = "";
      public String   mText      = "";
      public String   mAltText   = "";
      public String   mAudit     = "";
      public String   mReport    = "";
      
      @Override
      public boolean ProcessResponse() throws EOFException
      {
          try
          {
              // data holds the raw response body from the base class and is expected to be
              // gzip-compressed.
              ByteArrayInputStream stm = new ByteArrayInputStream( data );
              GZIPInputStream gs = new GZIPInputStream( stm );

              SAXParserFactory spf = SAXParserFactory.newInstance();
              SAXParser sp = spf.newSAXParser();
              XMLReader xr = sp.getXMLReader();
              try
              {
                  // Don't resolve external entities from the response
                  xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              }
              catch (SAXException e)
              {
                  Diagnostics.e(TAG, e);
              }
              myXmlHandler handler = new myXmlHandler();
              xr.setContentHandler( handler );
              xr.parse( new InputSource(gs) );
          }
          catch (IOException e)
          {
              Diagnostics.e(TAG, e);
          }
          catch (SAXException e)
          {
              Diagnostics.e(TAG, e);
          }
          catch (ParserConfigurationException e)
          {
              Diagnostics.e(TAG, e);
          }
          catch (Exception e)
          {
              Diagnostics.e(TAG, e);
          }
          
          // Returns true whatever the outcome; a gzip, parse or configuration failure is only
          // logged and shows up as unfilled fields.
          return true;
      }
      
      /**
       * SAX handler that writes straight into the outer class's result fields. The in* flags mark
       * which text element is open; its character data builds up in a matching builder until
       * endElement commits it.
       */
      private class myXmlHandler extends DefaultHandler 
      {
          private static final String tagAds      = "ads";
          private static final String tagAd       = "ad";
          private static final String tagImage    = "img";
          private static final String tagLink     = "link";
          private static final String tagText     = "text";
          private static final String tagAltText  = "alttext";
          private static final String tagAudit    = "audit";
          private static final String tagReport    = "report";
          private static final String tagError    = "error";

          private static final String attrSrc = "src";
          private static final String attrTTL = "ttl";
          private static final String attrEnd = "end";
          
          private boolean     inLink          = false;
          private boolean     inText          = false;
          private boolean     inAltText       = false;
          private boolean     inAudit         = false;
          private boolean     inReport        = false;
          private boolean     inError         = false;
          StringBuilder       currentError    = new StringBuilder();
          
          public StringBuilder mLinkBuilder     = new StringBuilder();
          public StringBuilder mTextBuilder     = new StringBuilder();
          public StringBuilder mAltTextBuilder  = new StringBuilder();
          public StringBuilder mAuditBuilder    = new StringBuilder();
          public StringBuilder mReportBuilder   = new StringBuilder();

          //===========================================================
          // SAX DocumentHandler methods
          //===========================================================
          
          public myXmlHandler()
          {
              super();
          }
          
          @Override
          public void startElement(String uri, String name, String qName, Attributes atts)
          {
              // Elements are matched by local name. A ttl of "30" becomes mTTL 30000 ms, and a
              // missing ttl leaves mTTL unchanged.
              if (name.equals(tagAds))
              {
                  String str = atts.getValue( attrTTL );
                  if (str != null)
                      mTTL = Utils.ParseInteger( str ) * 1000;
              }
              else if (name.equals(tagAd))
              {
                  // getValue returns null for a missing attribute, so mTimeStamp and mImage can
                  // become null here.
                  mTimeStamp = atts.getValue( attrEnd );
              }
              else if (name.equals(tagImage))
              {
                  mImage = atts.getValue( attrSrc );
              }
              else if (name.equals(tagLink))
              {
                  inLink = true;
              }
              else if (name.equals(tagText))
              {
                  inText = true;
              }
              else if (name.equals(tagAltText))
              {
                  inAltText = true;
              }
              else if (name.equals(tagAudit))
              {
                  inAudit = true;
              }
              else if (name.equals(tagReport))
              {
                  inReport = true;
              }
              else if (name.equals(tagError))
              {
                  inError = true;
              }
          }

          @Override
          public void endElement( String uri, String name, String qName ) throws SAXException
          {
              // Text is committed only when its element closes, because SAX may split one text
              // node across several characters calls.
              if (name.equals(tagLink))
              {
                  mLink = mLinkBuilder.toString();
                  inLink = false;
              }
              else if (name.equals(tagText))
              {
                  mText = mTextBuilder.toString();
                  inText = false;
              }
              else if (name.equals(tagAltText))
              {
                  mAltText = mAltTextBuilder.toString();
                  inAltText = false;
              }
              else if (name.equals(tagAudit))
              {
                  mAudit = mAuditBuilder.toString();
                  inAudit = false;
              }
              else if (name.equals(tagReport))
              {
                  mReport = mReportBuilder.toString();
                  inReport = false;
              }
              else if (name.equals(tagError))
              {
                  // Server error text is only logged; it does not stop the parse or change the
                  // return value.
                  Diagnostics.e(TAG, currentError.toString());
                  inError = false;
              }
          }

          @Override
          public void characters( char ch[], int start, int length )
          {
              // Only the first open flag in this order gets the text, so with overlapping elements
              // the earlier one in the chain takes it.
              if (inLink)
              {
                  mLinkBuilder.append(ch, start, length);
              }
              else if (inText)
              {
                  mTextBuilder.append(ch, start, length);
              }
              else if (inAltText)
              {
                  mAltTextBuilder.append(ch, start, length);
              }
              else if (inAudit)
              {
                  mAuditBuilder.append(ch, start, length);
              }
              else if (inReport)
              {
                  mReportBuilder.append(ch, start, length);
              }
              else if (inError)
              {
                  currentError.append(ch, start, length);
              }
          }
      }
}
