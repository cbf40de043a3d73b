/* Stand-in for the iFlytek speech SDK, which no registry serves: a plain replacement that lets the app run. */
package com.iflytek.speech;

public class SpeechConfig {
	/** Recording sample rates. */
	public enum RATE {
		rate8k, rate11k, rate16k, rate22k
	}
}
