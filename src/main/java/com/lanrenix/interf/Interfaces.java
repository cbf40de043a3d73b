/*
 * Declares callback interfaces for the title bar's left and right button clicks and for server
 * responses carrying an id, a success flag and text.
 */
package com.lanrenix.interf;

import android.view.View;

public class Interfaces {
	public static interface OnTitleBarButtonClickListener {
		abstract public void OnLeftButtonClickListener(View v);
		abstract public void OnRightButtonClickListener(View v);
	}
	
	public static interface IServerResponse {
		abstract public void handleResponse(int reqId, boolean isOK, String res);
	}
}
