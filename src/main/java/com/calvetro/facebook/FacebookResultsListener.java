package com.calvetro.facebook;

public interface FacebookResultsListener {
    // Callback for fetching the fb feed. If successful the JSON string
	// is passed on.
    public void onFacebookResponse(String jsonString, boolean isDeltaUpdate);

    public void onFacebookError();

}
