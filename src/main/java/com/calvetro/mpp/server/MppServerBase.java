package com.calvetro.mpp.server;

import android.content.Context;
import android.os.Build;

import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Base server request class. It builds the request URL and post parameters, performs the HTTP request
 * through HttpURLConnection and hands the response data to the subclass. Subclasses can override and/or
 * implement specific behavior for specific service implementations. A subclass implements ProcessResponse
 * to process server response data. ProcessResponse executes on the same thread of execution as the caller
 * for each request.
 * 
 * Optionally, the subclass may override method initialze_proxy.
 * 
 */
public abstract class MppServerBase implements Runnable
{
	
	/**
	 * These session totals are static and shared by every request; they grow only while level 6
	 * diagnostics are enabled.
	 */
	protected static long totalSessionBytes = 0L;
	protected static ArrayList<String> requestList = new ArrayList<String>();

	private class Buffer
	{
		public byte[] buffer = null;
		public int bytes = 0;
	}

	public static final int ENV_PROD = 0;
	public static final int ENV_QA = 1;

	public byte[] data;

	protected String SERVLET = "";
	protected ISupportProgress mProgress = null;
	protected int mReadTimeOut = 60000; // one minute
	protected int mConnectTimeOut = 60000; // 60 seconds
	protected int mRetryCount = 0;
	public boolean mUseSecureConnection = false;
	protected int mResponseCode = 0;
	protected int mTotalBytes = 0;
	protected boolean mDo_post = true;
	protected boolean mAppendClient = true;
	protected boolean mGzipEncoded = true;
	protected String mUrl = null;
	protected String mPostParams = null;
	protected String mContentType = "application/x-www-form-urlencoded;charset=utf-8";

	protected boolean isError = false;
	protected String mResponse = null;

	protected static final String SLASH = "/";
	protected static final String SERVER = "mpp-baseurl";
	protected static final String SERVER_SECURE = "mpp-baseurlsecure";

	protected static final String BRANDING = "mpp-branding";
	protected static final String DEVICE = "device";
	protected static final String VER = "v";
	protected static final String TABLET = "tablet";
	protected static final String PL = "pl";
	protected static final String CLIENT = "mpp-client";
	protected static final String USER = "user";
	protected static final String DIST = "dist";

	protected static final String QUESTION_MARK = "?";
	protected static final String AND = "&";
	protected static final String AMP = "&amp";
	protected static final String EQUALS = "=";

	protected static final String FORMAT = "fmt";
	protected static final String LOCALE = "l";
	protected static final String PV = "pv";
	protected static final String USERAGENT = "ua";
	protected static final String PHN = "phn";

	protected static final String ANDROID = "and";

	protected static final String AUTH_T = "auth_t";
	protected static final String PW = "pw";
	protected static final String EPW = "epw";
	protected static final String BR = "br";
	protected static final String UTF8 = "UTF8";

	// http heading constants
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String GZIP = "gzip";
	private static final String GET = "GET";
	private static final String POST = "POST";

	// INTERNAL_ERROR = 500 HttpURLConnection.HTTP_INTERNAL_ERROR
	// USER_UNAVAILABLE = 503 HttpURLConnection.HTTP_UNAVAILABLE
	// REQUEST_TIMEOUT = 408 HttpURLConnection.HTTP_CLIENT_TIMEOUT

	private static final String KB_LABEL = " kb";

	// Set the maximum size 5 MB we're willing to read from HTTP requests.
	private static final int HTTP_MAX_CONTENT_SIZE = 5 * 1024 * 1024;
	private static final int HTTP_CONNECT_TIMEOUT = 60 * 1000; // 60 seconds
	private static final int HTTP_READ_TIMEOUT = 60 * 1000; // 1 minute

	public MppServerBase()
	{
		// This runs before any subclass field initializer, so an override must not rely on
		// subclass fields.
		initialze_proxy();
	}

	public MppServerBase(ISupportProgress iProgress)
	{
		initialze_proxy();
		mProgress = iProgress;
	}

	/**
	 * Allows the caller to impose/override the url and post parameter data
	 */
	public MppServerBase(String url, String post)
	{
		// Prime the base members with the supplied values - allow this class to do the work
		mUrl = url;
		if ((post != null) && (post.length() > 0))
		{
			mPostParams = post;
			mDo_post = true; // use POST
		}
		else
		{
			mDo_post = false; // use GET
		}
	}

	public void addParam(StringBuilder sb, String key, String value)
	{
		sb.append(AND);
		sb.append(key);
		sb.append(EQUALS);
		try
		{
			// A null value makes URLEncoder throw a NullPointerException, which escapes to the
			// caller.
			sb.append(URLEncoder.encode(value, UTF8));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public void disableGzipEncoding()
	{
		mGzipEncoded = false;
	}

	public void setProgress(ISupportProgress iProgress)
	{
		mProgress = iProgress;
	}

	public boolean isResponeError()
	{
		return isError;
	}

	public String getResponeString()
	{
		return mResponse != null ? mResponse : "";
	}

	public void setResponeString(StringBuilder sb)
	{
		if (sb != null)
			mResponse = sb.toString();
	}

	public void setErrorResponse(StringBuilder sb)
	{
		if (sb != null)
			mResponse = sb.toString();
		isError = true;
	}

	public void setErrorResponse(String err)
	{
		mResponse = err;
		isError = true;
	}

	public void setRetryCount(int retry)
	{
		mRetryCount = retry;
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

	public static void clearSessionUsage ()
	{
		totalSessionBytes = 0;
		requestList.clear();
	}

	public static String getSessionUsageDetailed()
	{
		if (requestList != null && requestList.size() != 0)
		{
			StringBuilder sb = new StringBuilder();
			// header
			sb.append("Request time").append(",");
			sb.append("Response size").append(",");
			sb.append("Request duration").append(",");
			sb.append("Request type").append('\n');

			// usage details
			for (String responseDetails : requestList)
				sb.append(responseDetails).append('\n');

			return sb.toString();
		}
		return "No Usage";
	}

	public static String getSessionUsage()
	{
		return (totalSessionBytes / 1024) + KB_LABEL;
	}

	public int getTotalBytes()
	{
		return mTotalBytes;
	}

	/**
	 * Optional hook for subclasses to set up a proxy.
	 */
	protected void initialze_proxy()
	{
	}

	public String key()
	{
		// This stores the built URL and post data in mUrl and mPostParams. Later builds then
		// return the stored values as they are.
		mUrl = ConstructURL();

		mPostParams = ConstructPOST();

		return new StringBuilder(mUrl).append(mPostParams).toString(); // return a string with the url and post parameters (whether those are null
																		// or not)
	}

	/**
	 * Calling hashCode rebuilds and stores the request, but equals compares only the stored
	 * fields. Call key before using requests in hash collections.
	 */
	public int hashCode()
	{
		return key().hashCode();
	}

	public boolean equals(Object req)
	{
		if (!(req instanceof MppServerBase))
			return false;

		boolean urlEquals, postEquals;
		MppServerBase request = (MppServerBase) req;

		if ((request.mUrl != null) && (mUrl != null))
			urlEquals = request.mUrl.equals(mUrl);
		else if (request.mUrl == mUrl)
			urlEquals = true;
		else
			urlEquals = false;

		if ((request.mPostParams != null) && (mPostParams != null))
			postEquals = request.mPostParams.equals(mPostParams);
		else if (request.mPostParams == mPostParams)
			postEquals = true;
		else
			postEquals = false;

		return urlEquals && postEquals;
	}

	/**
	 * Runnable interface implementation
	 */
	public void run()
	{
		try
		{
			// With mRetryCount = 2 there are up to 3 attempts. Only an HTTP 408, which is set on a
			// socket timeout, retries; any other failure calls ProcessFailure once and stops.
			for (int tries = mRetryCount + 1; tries > 0; --tries)
			{
				if (!Process(mDo_post))
				{
					if (mResponseCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT || tries == 1)
					{
						ProcessFailure();
						break;
					}
					else
						Diagnostics.i(TAG(), "Trying request again...");
				}
				else
				{
					break;
				}
			}
		}
		catch (EOFException e)
		{

			Diagnostics.e(TAG(), e);
		}

	}

	/**
	 * Return the unique servlet id to identify the call in Mpp Diagnostics
	 */
	public int getCallId() {
		return 0;
	}

	/**
	 * Process the response to the HttpRequest request - implemented by the client
	 * 
	 * @throws EOFException
	 */
	public boolean ProcessResponse() throws EOFException {
		return false;
	}

	/**
	 * Override for failure handling
	 */
	public void ProcessFailure()
	{
	}

	/**
	 * Get secure server endpoint
	 */
	public static String getSecureServerEndpoint()
	{
		String server = Configuration.getProperty(SERVER_SECURE);

		if (Diagnostics.getInstance().isEnabled())
		{
			int environment = AppSettings.getInstance().getDiagnosticsEnvironment();
			switch (environment)
			{
				case ENV_PROD:
					// The secure endpoint keeps its scheme (https) for the production setting.
					server = server.replace("test", "live");
					break;

				case ENV_QA:
					server = server.replace("http:", "https:").replace("live", "test");
					break;
			}
		}
		return server;
	}

	/**
	 * Get server endpoint
	 */
	public static String getServerEndpoint()
	{
		String server = Configuration.getProperty(SERVER);

		if (Diagnostics.getInstance().isEnabled())
		{
			int environment = AppSettings.getInstance().getDiagnosticsEnvironment();
			switch (environment)
			{
				case ENV_PROD:
					server = server.replace("test", "live");
					break;

				case ENV_QA:
					server = server.replace("live", "test");
					break;
			}
		}
		return server;
	}

	/**
	 * Builds the request URL. A URL supplied up front is used as is; otherwise the server endpoint, client,
	 * servlet and the common request parameters are combined.
	 */
	protected String ConstructURL()
	{

		String mUrl;
		// A URL that is already set, from the constructor or an earlier build, is returned
		// unchanged with no common parameters added.
		if (this.mUrl != null && this.mUrl.length() > 0)
		{
			mUrl = this.mUrl;
		}
		else
		{
			StringBuilder strBuilder = new StringBuilder();

			if (mUseSecureConnection)
			{
				strBuilder.append(getSecureServerEndpoint());
			}
			else
			{
				strBuilder.append(getServerEndpoint());
			}

			if (mAppendClient)
			{
				// A slash is added only if missing, so an endpoint that already ends in "/" does
				// not get "//".
				if (!strBuilder.toString().endsWith(SLASH))
					strBuilder.append(SLASH);
				strBuilder.append(Configuration.getProperty(CLIENT));
			}

			// configure extra params
			StringBuilder platform = new StringBuilder();
			platform.append(ANDROID);
			if (Configuration.carrier_detect())
			{
				platform.append("_");
				platform.append(AppSettings.getInstance().getCarrier());
			}

			if (!strBuilder.toString().endsWith(SLASH))
				strBuilder.append(SLASH);
			strBuilder.append(SERVLET);

			addParam(strBuilder, DEVICE, Build.MODEL);
			addParam(strBuilder, VER, Configuration.getMppVersion());

			String br = Configuration.getProperty(BRANDING);
			// If the branding property is null, this throws a NullPointerException.
			if (br.length() > 0)
				addParam(strBuilder, BR, br);

			if (Configuration.isTabletLayout())
				addParam(strBuilder, TABLET, "1");

			addParam(strBuilder, PL, platform.toString());
			addParam(strBuilder, USER, AppSettings.getInstance().getUser());
			addParam(strBuilder, DIST, AppSettings.getInstance().getDistribution());
			addParam(strBuilder, PHN, Configuration.getPhoneNumber());

			mUrl = strBuilder.toString();
		}

		return mUrl;
	}

	protected String ConstructPOST()
	{
		String mPostParams;
		if (this.mPostParams != null && this.mPostParams.length() > 0)
		{
			mPostParams = this.mPostParams;
		}
		else
		{
			StringBuilder strBuilder = new StringBuilder();

			addParam(strBuilder, PV, Configuration.getPlatformVersion());

			addParam(strBuilder, LOCALE, Configuration.getEdition());

			mPostParams = strBuilder.toString();
		}
		return mPostParams;
	}

	/**
	 * Generally invoked from the threadpool - basic behavior is toggled by the presence of post data
	 * 
	 * @throws EOFException
	 */
	public boolean Process(boolean do_post) throws EOFException
	{
		boolean bReturn = true;

		try
		{
			onStart();

			String url = ConstructURL();
			String post = ConstructPOST();
			// The URL ends in "update?" and addParam starts each parameter with "&", so the query
			// looks like "update?&device=...". POST data also begins with "&".
			mTotalBytes = doRequest(url, do_post, post);

			Diagnostics.d(TAG(), "bytes returned=" + mTotalBytes);

			// A zero byte count skips ProcessResponse. This covers non-200 replies, replies at or
			// over the size limit, and an empty URL.
			if (mTotalBytes > 0)
				ProcessResponse();
			else if (mResponseCode != HttpURLConnection.HTTP_OK)
			{
				bReturn = false;
				isError = true;
			}
		}
		catch (SocketTimeoutException e)
		{
			mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
			bReturn = false;
			isError = true;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
			bReturn = false;
			isError = true;
		}
		catch (IOException e)
		{
			mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE;
			Diagnostics.w(TAG(), "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
			Diagnostics.w(TAG(), e);
			Context ctx = Configuration.getApplicationContext();
			if (ctx != null)
				mResponse = ctx.getString(R.string.networkunavailable);
			bReturn = false;
			isError = true;
		}
		catch (OutOfMemoryError e)
		{
			Diagnostics.e(TAG(), e);
			bReturn = false;
			isError = true;
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG(), e);
			bReturn = false;
			isError = true;
		}

		// onFinished runs on every path, success or failure, with the last known response code;
		// that code is 0 if no reply was received.
		onFinished(mResponseCode);

		return bReturn;
	}

	public int doRequest(String strURL, boolean do_post, String post_params) throws MalformedURLException, IOException
	{
		// The URL and post data used are stored, so a later ConstructURL or ConstructPOST returns
		// them unchanged.
		mUrl = strURL;

		int totalSize = 0;
		if (mUrl.length() == 0)
			return totalSize;

		if (post_params != null)
			mPostParams = post_params;
		else
		{
			mPostParams = "";
			do_post = false;
		}

		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG(), mUrl + mPostParams);
		long requestStartTime = System.currentTimeMillis();
		long requestDuration = 0;

		URL url;
		// With GET, the post string is appended straight to the URL, since it already starts with
		// "&".
		if ((do_post == false) && (post_params != null))
			url = new URL(new StringBuilder(strURL).append(post_params).toString());
		else
			url = new URL(strURL);
		URLConnection connection = url.openConnection();
		int inputBuffer = 8192;

		// Http Connection.settings
		HttpURLConnection httpConnection = (HttpURLConnection) connection;

		httpConnection.setConnectTimeout(mConnectTimeOut);
		httpConnection.setReadTimeout(mReadTimeOut);
		httpConnection.setDoInput(true); // true indicates the server returns response
		// Output is enabled only for POST. Some HttpURLConnection versions turn a GET with output
		// into POST.
		httpConnection.setDoOutput(do_post && (post_params != null)); // Allow outputs
		httpConnection.setUseCaches(false); // Do not use a cached copy
		httpConnection.setRequestMethod(do_post && (post_params != null) ? POST : GET); // GET-POST-HEAD

		httpConnection.setRequestProperty(CONTENT_TYPE, mContentType);

		if (mGzipEncoded)
			httpConnection.setRequestProperty(ACCEPT_ENCODING, GZIP);

		if (do_post && (post_params != null))
			httpConnection.getOutputStream().write(post_params.getBytes());

		mResponseCode = httpConnection.getResponseCode();
		// A content length of -1, meaning unknown, passes this check; the read loop then enforces
		// the limit.
		if ((mResponseCode == HttpURLConnection.HTTP_OK) && (httpConnection.getContentLength() < HTTP_MAX_CONTENT_SIZE))
		{
			BufferedInputStream in = null;
			List<Buffer> buffers = null;
			try
			{
				in = new BufferedInputStream(httpConnection.getInputStream(), inputBuffer);
				int length = inputBuffer;

				// Store the read data in a list of buffers, because without the chunked transfer encoding
				// there may not be that much memory available for one large buffer.
				buffers = new ArrayList<Buffer>();
				// The loop stops once 5 MB has been read. A reply of exactly 5 MB passes, and one
				// 8192-byte chunk over the limit is discarded below.
				while ((length != -1) && (totalSize < HTTP_MAX_CONTENT_SIZE))
				{
					byte[] buffer = new byte[inputBuffer];
					length = in.read(buffer, 0, inputBuffer);
					if (length > 0)
					{
						Buffer buf = new Buffer();
						buf.buffer = buffer;
						buf.bytes = length;
						totalSize += length;

						buffers.add(buf);
					}
				}

				if (totalSize > HTTP_MAX_CONTENT_SIZE)
				{
					Diagnostics.w(TAG(), "URL" + mUrl + "exceeded maximum allowed content-length");
					totalSize = 0;
					buffers.clear();
				}
			}
			finally
			{
				if (in != null)
					in.close();
				httpConnection.disconnect();
			}
			requestDuration = System.currentTimeMillis() - requestStartTime;

			// Copy all partial buffers into a single buffer containing the entire content.
			// The 'data' buffer is declared in the base class and referenced by subclasses.
			if (totalSize > 0)
			{
				// For example, chunks of 8192 and 1000 bytes give a 9192-byte array, filled in
				// arrival order.
				data = new byte[totalSize];
				int offset = 0;
				for (int ib = 0; ib < buffers.size(); ib++)
				{
					Buffer buf = buffers.get(ib);
					for (int i = 0; (i < buf.bytes) && (offset < totalSize); i++, offset++)
						data[offset] = buf.buffer[i];
					buf.buffer = null; // help the garbage-collector
				}
			}
		}

		// Record the request duration and size. This information is used for debug purposes only.
		if (Diagnostics.getInstance().isEnabled(6))
		{
			totalSessionBytes += totalSize;
			StringBuilder sb = new StringBuilder();
			sb.append(System.currentTimeMillis()).append(",");
			sb.append(totalSize).append(",");
			sb.append(requestDuration).append(",");
			if (SERVLET != null && SERVLET.length() != 0)
				sb.append(SERVLET);
			else
				sb.append(strURL);
			// Each row is: time in ms, size, duration, and the servlet or URL. These match the
			// header columns in getSessionUsageDetailed.
			requestList.add(sb.toString());
		}

		return totalSize;
	}

	abstract protected String TAG();

	protected void onStart()
	{
		try
		{
			// The counters are reset on every attempt, so retries do not carry over the previous
			// error flag.
			mTotalBytes = 0;
			isError = false;
			if (mProgress != null)
				mProgress.onStartProgress(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void onFinished(int completionCode)
	{
		try
		{
			if (mProgress != null)
				mProgress.onFinishedProgress(this, completionCode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
