/* Stand-in for the Google Analytics tracker, an analytics service that is not rebuilt: it keeps and logs what it is given and sends nothing. */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance = null;
	/**
	 * Hits are kept only in this in-memory list until dispatch clears it, whereas the real tracker
	 * stores them on the device until they are sent.
	 */
	private final List<String> pending = new ArrayList<String>();
	private String account = null;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
		account = accountId;
		Log.i(TAG, "session started for " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		keep("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public boolean setCustomVar(int index, String name, String value) {
		keep("var " + index + " " + name + "=" + value);
		return true;
	}

	public void trackPageView(String pageUrl) {
		keep("page " + pageUrl);
	}

	/** Nothing is sent: the kept hits are logged as dropped. */
	public boolean dispatch() {
		Log.i(TAG, "dispatch of " + pending.size() + " hits for " + account + ": nothing sent");
		pending.clear();
		return false;
	}

	public void stopSession() {
		Log.i(TAG, "session stopped for " + account);
		account = null;
	}

	private void keep(String hit) {
		pending.add(hit);
		Log.i(TAG, hit);
	}
}
