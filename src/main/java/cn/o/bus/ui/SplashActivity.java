/*
 * Shows the loading image and then opens OcnBusActivity when the stored first-launch flag is true
 * or was never set, otherwise MainTabActivity.
 */
package cn.o.bus.ui;

import android.os.Bundle;

import com.lanrenix.framecode.BaseSplashActivity;
import com.lanrenix.framecode.SettingManager;

public class SplashActivity extends BaseSplashActivity {

	private SettingManager setting = null;
	private boolean isFirstTime = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 根据是否第一次启动APP跳转到相应的Activity
		setting = SettingManager.getInstance(getApplication());
		isFirstTime = setting.read("GET_FIRST_TIME_STAT",true);
		if (isFirstTime) {// 第一次启动APP
			setupView(R.drawable.loading, OcnBusActivity.class);
		} else {
			setupView(R.drawable.loading, MainTabActivity.class);
		}
	}

}
