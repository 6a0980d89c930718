/*
 * Stand-in for the Rhythm NewMedia SDK's reason for a "no ad" answer (com.rhythmnewmedia.sdk.NoAdReason).
 * The app only logs reason.name().
 */
package com.rhythmnewmedia.sdk;

public enum NoAdReason
{
	NO_FILL
}
