/*
 * Contract for components that authenticate using a Context and report their authenticated state.
 */
package com.calvetro.mpp.common;

import android.content.Context;

public interface IAuthenticate {

	void doAuthentication(Context cntx);

	boolean isAuthenticated();
}
