/*
 * Holds the admob adapter's version string, readable within the package.
 */
package com.admarvel.android.admarveladmobadapter;

class Version {
	static String ADAPTER_VERSION="2.1.9"; 
}
