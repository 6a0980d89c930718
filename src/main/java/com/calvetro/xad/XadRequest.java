/*
 * Builds an ad-listing query from a partner id, the device id and targeting parameters, fetches it
 * over HTTP on a worker thread, and parses the XML reply into XadListing objects. run drives the
 * sequence: Process calls ConstructURL and ConstructPOST, doRequest downloads the body into data,
 * then ProcessResponse feeds data to the inner SAX handler, which appends each finished listing
 * back to this request. The base URL and the cached device id are static, so every request in the
 * process shares them, and setBaseUrl has to be called before requests start. The outcome is
 * reported through mResponseCode and mTotalBytes, which the callback reads after run finishes.
 */
package com.calvetro.xad;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class XadRequest implements Runnable
{
	/**
	 * Whole response body, filled by doRequest only when the status is 200 and the body is
	 * non-empty, then parsed by ProcessResponse.
	 */
	protected byte[]		data;
	/**
	 * Path and query start appended after baseurl; because it ends in "?" and addParam prefixes
	 * "&", the query reads "?&k=...".
	 */
	protected String		command ="/local?";
	/**
	 * Cached across all instances once read from TelephonyManager, so the system service is
	 * queried only while this is still null.
	 */
	protected static String	deviceID	= null;
	/**
	 * Shared prefix for every request; empty until setBaseUrl is called.
	 */
	protected static String	baseurl		= "";


	/**
	 * Milliseconds, passed to HttpURLConnection in doRequest.
	 */
	protected int					mReadTimeOut	= 10000;
	protected int					mConnectTimeOut	= 10000;
	protected int					mRetryCount		= 0;	
	/**
	 * HTTP status from doRequest, or 408, 500 or 503 set by Process on timeout, malformed URL or
	 * other IO failure; the parser can overwrite it with a server e_code.
	 */
	protected int					mResponseCode = 0;
	protected int					mTotalBytes = 0;
	protected boolean				mDo_post = false;
	protected Context				mContext = null;	
	protected String				mPartnerId = null;
	protected String				mContentType = "application/x-www-form-urlencoded;charset=utf-8";
	/**
	 * Targeting query text built once in the constructor, with each pair already prefixed by "&".
	 */
	protected StringBuilder 		mParams = new StringBuilder(); 
	protected XadRequestCallback	mCallback = null;
	/**
	 * Listings in document order; getTopListing returns the first.
	 */
	protected ArrayList<XadListing> mListings = new ArrayList<XadListing>();
	
	protected final static String PARTNERID = "k";
	protected final static String UID = "uid";
	protected final static String DEVID = "devid";
	protected final static String ANDROID = "Android";
	protected final static String CO = "co";
	protected final static String TIMESTAMP = "ts";
	protected final static String LAT = "lat";
	protected final static String LONG = "long";	
	protected final static String KEYWORDS = "i";
	protected final static String APPID = "appid";	
	protected final static String REQID = "reqid";
	protected final static String AUTO_IMP = "auto_imp";
	protected final static String N_AD = "n_ad";
	protected final static String ACTION = "t";
	protected final static String VER = "v";
	protected final static String O_FMT = "o_fmt";
	protected final static String UTF8 = "UTF8";
	protected final static String EQUALS = "=";
	protected final static String AND = "&";
	protected final static String AMP = "&amp";
	protected final static String SLASH = "/";
	protected final static String QUESTION_MARK = "?";
	protected final static String LISTINGID = "l_id";
    private static final String GET = "GET";
    private static final String POST = "POST";
    
	protected static final String TAG = "hmark:XadRequest";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final int HTTP_CONNECT_TIMEOUT = 10000;
    private static final int HTTP_READ_TIMEOUT = 10000;
    
    /**
     * Constant tail appended to every query: "&devid=Android&n_ad=1&auto_imp=1&l=ad&v=1.1".
     */
    private static final String FIXED_PARAMS = AND + DEVID + EQUALS + ANDROID +
    											AND + N_AD + EQUALS + "1" +
    											AND + AUTO_IMP + EQUALS + "1" +
    											AND + "l" + EQUALS + "ad" +
    											AND + VER + EQUALS + "1.1";
    
	public XadRequest() {
	}
	
	/**
	 * Only the co, lat, long and i keys of targetParams are copied into the query, in that fixed
	 * order; other keys are ignored, and a null map yields just FIXED_PARAMS. Example: {co=us,
	 * i=pizza} gives "&co=us&i=pizza" followed by the fixed tail.
	 */
	public XadRequest(Context context, String partnerid, HashMap<String, String> targetParams, XadRequestCallback callback) {
		mContext = context;
		mPartnerId = partnerid;
		mCallback = callback;
		if (targetParams != null)
		{
			if (targetParams.containsKey(CO))
				addParam(mParams, CO, targetParams.get(CO));
			if (targetParams.containsKey(LAT))
				addParam(mParams, LAT, targetParams.get(LAT));		
			if (targetParams.containsKey(LONG))
				addParam(mParams, LONG, targetParams.get(LONG));
			if (targetParams.containsKey(KEYWORDS))
				addParam(mParams, KEYWORDS, targetParams.get(KEYWORDS));
		}	
		mParams.append(FIXED_PARAMS);
	}
		
	/**
	 * Appends "&key=value" to strBuilder, URL-encoding the value as UTF-8 except for the l_id key,
	 * whose value is written as is. If the encoding is unsupported, the key and "=" stay appended
	 * with no value after them.
	 */
	public void addParam(StringBuilder strBuilder, String key, String value)
	{
		strBuilder.append(AND).append(key).append(EQUALS);
		try {	
			if (!key.equals(LISTINGID))
				strBuilder.append(URLEncoder.encode(value, UTF8));
			else
				strBuilder.append(value);
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
	}
	
	public XadListing getTopListing()
	{
		// Null when the parse produced no listing, which includes every network failure.
		return mListings.size() > 0 ? mListings.get(0) : null;		
	}
	
	public void addListing(XadListing listing)
	{
		mListings.add(listing);		
	}
	
	public static void setBaseUrl(String url)
	{
		baseurl = url;		
	}	
	
	public void setConnectTimeout(int timeout)
	{
		mConnectTimeOut = timeout;
	}
	
	public void setReadTimeout(int timeout)
	{
		mReadTimeOut = timeout;
	}
	
	public int getResponseCode()
	{
		return mResponseCode;		
	}

	public int getTotalBytes()
	{
		return mTotalBytes;
	}	
		
	/**
	 * Runs on whatever thread the caller started; the callback fires after each attempt,
	 * successful or not, on this same worker thread.
	 */
	public void run() {
		try {
			Process(mDo_post);
		} catch (EOFException e) {
			e.printStackTrace();
		}
		if (mCallback != null)
			mCallback.onRequestComplete(this);
	}
	
	/**
	 * Declares EOFException, but every parse error is caught and printed here, so a malformed
	 * reply just leaves the listings that were added before the error.
	 */
	protected void ProcessResponse() throws EOFException
	{
		ByteArrayInputStream stm = null;
		
		try {			
			stm = new ByteArrayInputStream(data);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities where the parser supports turning them off.
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// The handler is an inner class bound to this request, so it writes listings and
			// e_code straight into this object.
			xr.setContentHandler(new XadHandler(this));
			xr.parse(new InputSource(stm));
			stm.close();			
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Result shape: baseurl + "/local?" + "&k=partner" + optional "&uid=device" + mParams.
	 * mContext must be non-null the first time, while deviceID is still unset.
	 */
	protected String ConstructURL()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(baseurl).append(command);
		addParam(strBuilder, PARTNERID, mPartnerId);
		if (deviceID == null) {
			TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tMgr.getDeviceId();
		}		
		if (deviceID != null)
			addParam(strBuilder, UID, deviceID);
		strBuilder.append(mParams);
		return strBuilder.toString();
	}
	
	/**
	 * Hook for subclasses; null here means doRequest sends a plain GET with no body.
	 */
	protected String ConstructPOST() { return null; }	
	
	/**
	 * Returns false when an exception ends the attempt; mTotalBytes then stays 0, and parsing is
	 * skipped whenever no bytes were read.
	 */
	public boolean Process(boolean do_post) throws EOFException
	{
		boolean bReturn = true;
		
		// SocketTimeoutException and MalformedURLException are IOException subclasses, so their
		// catch clauses must come before the IOException one or both would be reported as 503.
		try {
			String url = ConstructURL();
			String post = ConstructPOST();
			mTotalBytes = doRequest(url, do_post, post);
			if (mTotalBytes > 0)
				ProcessResponse();
		}
		catch (SocketTimeoutException e) {
			mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT; // timed out
			Log.w(TAG, "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");			
			bReturn = false;
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			bReturn = false;
		}
		catch (IOException e) {
			mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE;
			Log.w(TAG, "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
			bReturn = false;
		}
		catch (Exception e) {
			e.printStackTrace();
			bReturn = false;
		}
		return bReturn;
	}
    
	/**
	 * Holds one read chunk and how many of its bytes are valid.
	 */
	private class Buffer {
		public byte[]	buffer = null;
	    public int		bytes = 0;
	}
	
    /**
     * With do_post false and post_params present, the params are appended to the URL instead of
     * being sent as a body. Non-200 responses return 0 and leave data untouched.
     */
    protected int doRequest(String strURL, boolean do_post, String post_params) throws MalformedURLException, IOException
    {
    	int totalSize = 0;
    	URL url;
       
        Log.d(TAG, strURL);
        if (post_params != null)
            Log.d(TAG, post_params);

        if (!do_post && post_params != null)
        	url = new URL(strURL + post_params);
        else
        	url = new URL(strURL);

        URLConnection connection = url.openConnection();
        HttpURLConnection httpConnection = (HttpURLConnection)connection;

        httpConnection.setConnectTimeout(mConnectTimeOut);
        httpConnection.setReadTimeout(mReadTimeOut);
        httpConnection.setDoInput(true);
        // Output and the POST method are enabled only when there is a body to write; otherwise the
        // request is a GET.
        httpConnection.setDoOutput(do_post && post_params != null);
        httpConnection.setUseCaches(false);
        httpConnection.setRequestMethod((do_post && post_params != null) ? POST : GET);
        httpConnection.setRequestProperty(CONTENT_TYPE, mContentType);

        if (do_post && post_params != null)
        	httpConnection.getOutputStream().write(post_params.getBytes());

        mResponseCode = httpConnection.getResponseCode();
        if (mResponseCode == HttpURLConnection.HTTP_OK)
        {
        	InputStream in = httpConnection.getInputStream();
        	List<Buffer> buffers = new ArrayList<Buffer>();
    	    int bufSize = 8192;
    	    int length = bufSize;
    		// Reads in 8 KB chunks until read returns -1, skipping zero-length reads. Example: a
    		// 20000-byte body read as 8192, 8192 and 3616 bytes gives totalSize 20000.
    		while (length != -1) {    				
    	        byte[] buffer = new byte[bufSize];
    	        length = in.read(buffer, 0, bufSize);
    	        if (length > 0)
    	        {
    	        	Buffer buf = new Buffer();
    	        	buf.buffer = buffer;
    	        	buf.bytes = length;
    	        	totalSize += length;
    	        	buffers.add(buf);    	        	
    	        }
    		}
    		in.close();      
    		httpConnection.disconnect();
    	    
    		// Copies the chunks in order into one array of exactly totalSize bytes, dropping each
    		// chunk reference once it is copied.
    		if (totalSize > 0)
        	{    
    			int offset = 0;
    			data = new byte[totalSize];    			
    			for (int ib = 0; ib < buffers.size(); ib++)
    			{
    				Buffer buf = buffers.get(ib);
    				for (int i = 0; i < buf.bytes && offset < totalSize; i++)
    				{
    					data[offset++] = buf.buffer[i];
    				}
    				buf.buffer = null;
    			}
        	}    	    
        }
   
        return totalSize;
    }	
    
    /**
     * SAX handler that turns listing, attribution and url elements into objects. Text is captured
     * into sbToken only between the start of a capturing element and the next end tag, because
     * endElement clears sbToken for every element.
     */
    class XadHandler extends DefaultHandler {
    	
    	// Known element and attribute names
    	private static final String results = "results";
    	private static final String status = "status";
    	private static final String listing = "listing";
    	private static final String attribution = "attribution";
    	private static final String url = "url";
    	private static final String text = "text";
    	private static final String click = "click";
    	private static final String display = "display";
    	private static final String image_url = "image_url";
    	private static final String e_code = "e_code";
    	private static final String e_desc = "e_desc";

    	
    	private XadRequest mRequest = null; 
    	private XadListing mCurListing = null;
    	private XadAttribution mCurAttribution = null;
    	private XadAttribution mListingsAttribution = null;
    	private XadUrl mCurUrl = null;    	
    	private StringBuilder sbToken = null;
    	    	
    	public XadHandler(XadRequest req)
    	{
    		mRequest = req;
    	}
    	
        /**
         * Elements are matched by local name. Branch order matters: listing, attribution, url and
         * the four text elements come first; any other element inside a listing captures its text
         * as a listing property; results is recognised only outside a listing.
         */
        @Override
        public void startElement(String uri, String name, String qName,
            Attributes atts) {
        	if (name.equals(listing))
        	{
        		mCurListing = new XadListing(atts);
        		if (mListingsAttribution != null)
        			mCurListing.setAttribution(mListingsAttribution);
        	}
        	else if (name.equals(attribution))
        	{
        		// An attribution seen before any listing becomes the default copied onto every
        		// later listing; one inside a listing applies only to that listing.
        		mCurAttribution = new XadAttribution(atts);
        		if (mCurListing == null)
        			mListingsAttribution = mCurAttribution;
        		else        			
        			mCurListing.setAttribution(mCurAttribution);        		
        	}
        	else if (name.equals(url))
        	{
        		mCurUrl = new XadUrl(atts);
        	}
        	else if (name.equals(text))
        	{
        		sbToken = new StringBuilder();
        	}
        	else if (name.equals(image_url))
        	{
        		sbToken = new StringBuilder();
        	}
        	else if (name.equals(display))
        	{
        		sbToken = new StringBuilder();
        	}
        	else if (name.equals(click))
        	{
        		sbToken = new StringBuilder();
        	}        	
        	else if (mCurListing != null)
        	{
        		sbToken = new StringBuilder();
        	}
        	else if (name.equals(results))
        	{
           		sbToken = new StringBuilder();
           		
           		String value = atts.getValue(status);
           		if (value != null)
           		{
           			sbToken.append("status=" + value);
           			// Status 1 marks an error; e_code then replaces the enclosing request's
           			// mResponseCode, so XadView reports a failure with that code. A non-numeric
           			// status or e_code throws NumberFormatException, which ends the parse in
           			// ProcessResponse.
           			if (Integer.parseInt(value) == 1)
           			{
           				value = atts.getValue(e_code);
           				if (value != null)
           				{
           					mResponseCode = Integer.parseInt(value);
           					sbToken.append(" e_code=" + value);
           				}
           				value = atts.getValue(e_desc);
           				if (value != null)
           				{
           					sbToken.append(" e_desc=" + value);
           				}
           				Log.w(TAG, sbToken.toString());           				
           			}
           			else {
           				Log.d(TAG, sbToken.toString());
           			}
           		}
        	}
        }

        @Override
        public void endElement(String uri, String name, String qName)
                throws SAXException {
        	// A listing is added to the request only when its end tag is reached, so listings keep
        	// document order.
        	if (name.equals(listing)) {
        		if (mCurListing != null)
        			mRequest.addListing(mCurListing);
        		
        		mCurListing = null;        		
        	} else if (name.equals(attribution)) {
        		mCurAttribution = null;
        	}
        	else if (name.equals(url)) {
        		if (mCurListing != null)
        			mCurListing.addUrl(mCurUrl);        		
        		mCurUrl = null;        		
        	}
        	else if (sbToken != null)
        	{
        		// Text goes to the current attribution (text, image_url) or the current url
        		// (display, click); when that parent object is missing, the text is dropped.
        		if (name.equals(text)) {
        			if (mCurAttribution != null)
        				mCurAttribution.setText(sbToken.toString());
        		}
        		else if (name.equals(image_url)) {
        			if (mCurAttribution != null) {
        				mCurAttribution.setImageUrl(sbToken.toString());
        				Log.d(TAG, "image_url=" + sbToken.toString());
        			}
        		}
        		else if (name.equals(display)) {
        			if (mCurUrl != null)
        				mCurUrl.setDisplay(sbToken.toString());
        		}
        		else if (name.equals(click)) {
        			if (mCurUrl != null)
        				mCurUrl.setClick(sbToken.toString());
        		}
        		else if (mCurListing != null)
        		{        	
       				// Any other element inside a listing becomes a property keyed by its local
       				// name, e.g. <phone>555</phone> sets "phone".
       				mCurListing.setProperty(name, sbToken.toString());
        		}
        	}
        	
        	sbToken = null;
	    }
        
        @Override
        public void characters(char[] ch, int start, int length) {
        	if (sbToken != null)
        		sbToken.append(ch, start, length);
        }
        
    }    
       
}
