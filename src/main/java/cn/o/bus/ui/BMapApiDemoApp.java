/*
 * Application subclass that holds shared map-engine state in public fields, with a listener that
 * reports the engine's status codes.
 */
package cn.o.bus.ui;

import android.app.Application;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * The application. It holds the one map manager that the map screens share: they create it on
 * first use with mStrKey and start it on every entry.
 */
public class BMapApiDemoApp extends Application {
	/** 地图引擎，由地图页面首次使用时创建 */
	public BMapManager mBMapMan = null;
	/** 地图key */
	public String mStrKey = "ocnbus-map-key";

	/**
	 * 地图引擎的网络及授权状态回调
	 */
	public static class MyGeneralListener implements MKGeneralListener {
		/**
		 * The listener only logs the codes at warning level; nothing in the app reacts to them.
		 */
		@Override
		public void onGetNetworkState(int iError) {
			Log.w("BMapApiDemoApp", "map network state " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.w("BMapApiDemoApp", "map key state " + iError);
		}
	}
}
