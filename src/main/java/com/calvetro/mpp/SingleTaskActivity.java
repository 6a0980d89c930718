/*
 * Inherits all behavior from GenericActivity and declares no members.
 */
package com.calvetro.mpp;

public class SingleTaskActivity extends GenericActivity {
}
