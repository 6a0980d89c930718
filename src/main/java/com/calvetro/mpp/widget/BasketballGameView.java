/*
 * Declares an empty class with no fields or methods.
 */
package com.calvetro.mpp.widget;

public class BasketballGameView {
}
