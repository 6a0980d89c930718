/*
 * Runs a server request through a shared background runnable and reports the outcome to a listener
 * held only weakly. A caller registers a listener and view with setUrlReadyListener, then calls
 * requestUrl with an MppServerBase. requestUrl stores the request as resultsHolder and pushes the
 * runnable to RunnableManager. The runnable calls Process(true) and calls onUrlReady on success,
 * or onUrlError with -1 otherwise. If the listener has already been collected, no callback
 * happens.
 */
package com.calvetro.mpp.data;

import android.view.View;

import com.calvetro.mpp.server.MppServerBase;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class UrlEnclosure extends EnclosureBase  {    
					
	/**
	 * Weak references keep the enclosure from holding the listener or view alive, so get() can
	 * return null and is checked before every use.
	 */
	private WeakReference<UrlReadyListener> urlListener = null;
	private WeakReference<View> imageView = null;
	private MppServerBase resultsHolder;
	
    public UrlEnclosure() {    	
    }
     
	public void setUrlReadyListener(UrlReadyListener listener, View v) {
		urlListener = new WeakReference<UrlReadyListener>(listener);
		imageView = new WeakReference<View>(v);
	}
	
	public MppServerBase getResultsHolder() {
		return resultsHolder;
	}
	
	/**
	 * resultsHolder must be assigned before the push because run, toString and hashCode all read
	 * it. A second call replaces it, and the same runnable instance is pushed again.
	 */
	public void requestUrl(MppServerBase runnable) {
		resultsHolder = runnable;
		RunnableManager.getInstance().pushRequest(mUrlRunnable);
	}
	
	public View getView() {
		return imageView != null ? imageView.get() : null;
	}
	
    /**
     * toString and hashCode are derived from resultsHolder.key(), so runnables for requests with
     * equal keys hash alike.
     */
    private final Runnable mUrlRunnable = new Runnable() {
    	@Override
    	public String toString() {
    		return resultsHolder.key();
    	}
    	
    	@Override
    	public int hashCode() {
    		return toString().hashCode();
    	}
    	
		@Override
		public void run() {
			try {
				// A false result or an IOException reports error code -1.
				if (resultsHolder.Process(true)) {
					if (urlListener != null) {
						UrlReadyListener listener = urlListener.get();
						if (listener != null)
							listener.onUrlReady(UrlEnclosure.this);
					}
				} else {
					if (urlListener != null) {
						UrlReadyListener listener = urlListener.get();
						if (listener != null)
							listener.onUrlError(UrlEnclosure.this, -1);						
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (urlListener != null) {
					UrlReadyListener listener = urlListener.get();
					if (listener != null)
						listener.onUrlError(UrlEnclosure.this, -1);
				}
			}
		}    	
    };    
    
    /**
     * Both callbacks receive this enclosure, so a listener can read getResultsHolder() and
     * getView() to find the result and its target view.
     */
    public interface UrlReadyListener {
    	public void onUrlReady(UrlEnclosure enc);
    	public void onUrlError(UrlEnclosure enc, int code);
    }
}
