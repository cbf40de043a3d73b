/*
 * Shows a full-screen splash layout. Once a subclass calls setupView with a background and a
 * target Activity class, it opens that class after 2000 ms and finishes itself.
 */
package com.lanrenix.framecode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

public class BaseSplashActivity extends Activity {
	
	Handler handler = new Handler();
	private LinearLayout llSplash=null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the window feature request is rejected once
		// content has been added.
		PublicFunctions.setFullScreen(BaseSplashActivity.this);
		setContentView(R.layout.splash);	
	}
    public void setupView(int bgResId,final Class<?> cls){
    	
		// Requires onCreate to have set the splash layout already, since that layout holds
		// ll_splash.
		llSplash = (LinearLayout)findViewById(R.id.ll_splash);
    	llSplash.setBackgroundResource(bgResId);
    	
    	setup(cls);
    	
    }
    private void setup(final Class<?> cls){
    	
    	//handler指向主线程的messagequeue
    	handler.postDelayed(new Runnable() {		//延时2000毫秒 发送一个新的消息
			
			@Override
			public void run() {
				//启动主界面
				PublicFunctions.startNewActivity(BaseSplashActivity.this,cls , null);
				//finish本界面
				BaseSplashActivity.this.finish();
			}
		}, 2000);
    	
    }

	@Override
	protected void onDestroy() {
		// Leaving before the delay runs must not open the next screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
