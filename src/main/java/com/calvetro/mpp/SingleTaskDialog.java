/*
 * Inherits all behavior from GenericDialog and declares no members.
 */
package com.calvetro.mpp;

public class SingleTaskDialog extends GenericDialog {
}
