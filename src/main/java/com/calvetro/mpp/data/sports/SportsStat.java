/*
 * Pairs an int key with a string value, defaulting to 0 and empty.
 */
package com.calvetro.mpp.data.sports;

public class SportsStat {

	public int key = 0;
	public String value = "";

	public SportsStat () {}

	public SportsStat (int k) {
		key = k;
	}

}
