/*
 * Sample screen built on BaseActivity. It requests the version-check URL with request id 0 while
 * showing the loading dialog, then shows the raw reply text in tv_hello.
 */
package com.lanrenix.framecode;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

public class TestActivity extends BaseActivity {
	public static final String CheckVersionApi = "http://q.app.example/version.shtml?act=checkVersion&t=json&version=v1.9&plat=ANDROID_MAP";

	private TextView tvHello = null;
	private int reqId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.framemain);
		tvHello = (TextView) findViewById(R.id.tv_hello);
		sendReq(reqId, CheckVersionApi, R.string.loading);

	}

	@Override
	public void handleMsg(Message msg) {

		tvHello.setText((String) msg.obj);
		super.handleMsg(msg);
	}

}
