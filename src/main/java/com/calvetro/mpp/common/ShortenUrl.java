/*
 * Runnable that asks a URL-shortening web service for the short form of one URL and reports the
 * outcome to an optional listener. run blocks on the HTTP request, and the callbacks fire on
 * whichever thread calls run. The service's JSON reply is walked from "results", to the entry
 * keyed by the original URL, to its "shortUrl".
 */
package com.calvetro.mpp.common;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortenUrl implements Runnable {
	
	// API VERSION
	// LOGIN ID
	// API KEY
	// TARGET URL
	
	private static final String TAG = "ShortenUrl";
	private final String orgUrl;
	private String tinyUrl;
	public static final String serviceApi = "http://api.bit.ly/shorten?version=2.0.1&login=exampleuser&apiKey=YOUR_API_KEY&longUrl=";
	private ShortenUrlListener urlListener = null;
	
	public interface ShortenUrlListener{
		public void onUrlReady(String tinyUrl);
		public void onUrlFailed();
	}
	
	public ShortenUrl(String url){
		orgUrl = url;
		tinyUrl = "";
	}
	
	/**
	 * Must be set before run starts, or no callback is made.
	 */
	public void setUrlListener(ShortenUrlListener listener){
		urlListener = listener;
	}
	
	public String geTinyUrl(){
		return tinyUrl;
	}
	
	public void run(){
		HttpRequest ps = new HttpRequest();
		try {
			// The original URL is URL-encoded before it is appended as the last query parameter; a
			// byte count of zero or less counts as failure.
			int returnBytes = ps.doRequest(serviceApi + URLEncoder.encode(orgUrl), false, null);
			if(returnBytes>0){
				
				tinyUrl="";
				String result = new String(ps.data);
				try {
					JSONObject json = new JSONObject(result);
					Diagnostics.d(TAG,"<jsonobject>\n"+json.toString()+"\n</jsonobject>");
					
					// Each level is turned back into a string and parsed again as a new
					// JSONObject.
					result = json.get("results").toString();
					Diagnostics.d(TAG,"<jsonobject>\n"+result+"\n</jsonobject>");
					
					JSONObject jsonObjRecords = new JSONObject(result);
					result = jsonObjRecords.get(orgUrl).toString();
					
					json =  new JSONObject(result);
					tinyUrl = (String)json.get("shortUrl");
					
				} catch (JSONException e) {
					// A reply that cannot be parsed falls back to the original URL, so the
					// listener still gets onUrlReady, with the long URL.
					tinyUrl = orgUrl;
					Diagnostics.e(TAG, e);
				}
				// onUrlReady fires only for a non-empty result, and onUrlFailed only for a null
				// one; an empty string triggers neither callback.
				if(urlListener!=null){
					if(tinyUrl!=null){
						if(tinyUrl.length()> 0){
							urlListener.onUrlReady(tinyUrl);
							Diagnostics.d(TAG,tinyUrl);
						}
					}else{
						if(urlListener!=null)urlListener.onUrlFailed();
						Diagnostics.w(TAG,"Shorten Url Failed.");
					}
				}
			}else{
				if(urlListener!=null)urlListener.onUrlFailed();
				Diagnostics.w(TAG,"Shorten Url Failed.");
			}
		} catch (MalformedURLException e) {
			if(urlListener!=null)urlListener.onUrlFailed();
			Diagnostics.e(TAG, e); //recover-able
		} catch (IOException e) {
			if(urlListener!=null)urlListener.onUrlFailed();
			Diagnostics.e(TAG, e);
		}
	}
}
