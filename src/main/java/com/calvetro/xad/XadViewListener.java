/*
 * Ad events XadView raises; on failure it passes 0 as expand.
 */
package com.calvetro.xad;

public interface XadViewListener {
	public void onFailedToReceiveAd(XadView view, int expand, int code);
	public void onReceiveAd(XadView view);
	public void onRequestAd(XadView view);
	public void onClickAd(XadView view, String uri);
}
