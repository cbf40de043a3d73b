/* Stand-in for the iFlytek speech SDK, which no registry serves: a plain replacement that lets the app run. */
package com.iflytek.speech;

/**
 * One piece of recognised text.
 */
public class RecognizerResult {
	public String text;
}
