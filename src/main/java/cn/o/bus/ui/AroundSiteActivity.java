/*
 * Shows a map centered on the saved position, asks the server for nearby stations, and places a
 * named bubble view on the map for each returned station; tapping a bubble opens the station
 * detail screen. Server replies arrive in BaseResponse, which wraps the request id and response
 * string in a Message and posts it to BaseHandler; BaseHandler closes any progress dialog and
 * calls handleMsg. Location updates and the compass are switched on in onResume and by the right
 * title button, and switched off in onPause, together with starting and stopping the shared map
 * manager. popList is shared state: handleMsg fills it and OnPopViewsClick later reads it by
 * index.
 */
package cn.o.bus.ui;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.interf.Interfaces;
import com.lanrenix.net.Server;
import com.lanrenix.ui.TitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AroundSiteActivity extends MapActivity implements View.OnClickListener{
	
	/** 地图上代表车站的气泡弹框*/
	static View mPopView = null;
	/** 地图上代表车站的气泡弹框*/
	static View mPopView2 = null;
	/** 地图上代表车站的气泡弹框*/
	static View mPopView3 = null;
	/** 地图*/
	static MapView mMapView = null;
	
	/**
	 * Sized to the length of popList so a bubble's index is also the index of its station in
	 * popList, which lets the click listener find the station.
	 */
	static View[] mPopViews = null;
	
	/** 顶部标题栏*/
	private TitleBar titleBar = null;
	/** 内部Handler，用于异步事件的回调处理*/
	private BaseHandler handler = null;
	/** 服务器请求回应事件对象封装*/
	private BaseResponse response = null;
	/** 通讯类*/
	private Server server = null;
	/** 进度条*/
	private ProgressDialog progressDialog = null;
	
	/**
	 * The default "6" is replaced in onCreate by the saved CURRENT_CITY_ID, which uses the same
	 * fallback.
	 */
	private String cityId = "6";
	
	private SettingManager setting = null;
	
	//广州各个区域的经纬度
	private double mLat1 = 23.07923;
	private double mLon1 = 113.357428;
	private double mLat2 = 23.20923;
	private double mLon2 = 113.397428;
	private double mLat3 = 23.32923;
	private double mLon3 = 113.437428;
	
	/**
	 * Kept as strings because they go straight into the request URL; they are parsed to double
	 * only to center the map.
	 */
	private String lat = null;
	private String lng = null;
	
	/**
	 * Replaced by each successful reply, so a bubble tapped later reads whatever list is current
	 * at that moment.
	 */
	private JSONArray popList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_site);
		
		// The handler and response objects must exist before sendReq is called at the end of
		// onCreate, because the response object posts to the handler.
		server = Server.getInstance();
		handler = new BaseHandler();
		response = new BaseResponse();
		
		setting = SettingManager.getInstance(getApplication());
		cityId = setting.read("CURRENT_CITY_ID", "6");
		
		titleBar = (TitleBar)findViewById(R.id.title_bar);
		titleBar.setTitlebarText(R.string.str_around_site);
		titleBar.setTitleTextViewVisiable(View.VISIBLE);
		titleBar.setTitleButtonBackground(R.id.btn_top_left, R.drawable.btn_list_bg);
		titleBar.setTitleButtonBackground(R.id.btn_top_right, R.drawable.btn_top_loc_bg);
		titleBar.setButtonVisiable(R.id.btn_top_right, View.VISIBLE);
		titleBar.setOnTitleBarButtonClickListener(new Interfaces.OnTitleBarButtonClickListener() {
			/**定位按钮，即右边自定义按钮的点击事件回调方法*/
			@Override
			public void OnRightButtonClickListener(View v) {
				// Only shows a toast here; the map recenters later, when mLocationListener
				// receives a non-null fix.
				Toast.makeText(AroundSiteActivity.this, R.string.str_wait_for_locating, Toast.LENGTH_LONG).show();
				BMapApiDemoApp app = (BMapApiDemoApp)getApplication();
		        // mLocationListener and mLocationOverlay are assigned further down in onCreate,
		        // but this callback only runs on a click, after onCreate has finished.
		        app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		        mLocationOverlay.enableMyLocation();
				mLocationOverlay.enableCompass();
			}
			/**列表模式按钮事件，跳转到列表模式*/
			@Override
			public void OnLeftButtonClickListener(View v) {
				PublicFunctions.startNewActivity(AroundSiteActivity.this, AroundSiteListActivity.class, null);
			}
		});
		
		BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
		//初始化地图显示控制类
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this.getApplication());
			app.mBMapMan.init(app.mStrKey, new BMapApiDemoApp.MyGeneralListener());
		}
		app.mBMapMan.start();
	    super.initMapActivity(app.mBMapMan);
	    //显示地图缩放控件
	    MapView mapView = (MapView) findViewById(R.id.bmapView);
	    mapView.setBuiltInZoomControls(true);	    
	    
	    mMapView = (MapView)findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		
        lat = setting.read("CURRENT_LAT","23.13968");
        lng = setting.read("CURRENT_LNG", "113.36502");
		// GeoPoint takes integer microdegrees: the default "23.13968" times 1E6 gives 23139680 and
		// "113.36502" gives 113365020, and the cast truncates toward zero. A saved value that is
		// not a number makes parseDouble throw.
		GeoPoint point = new GeoPoint((int)(Double.parseDouble(lat) * 1E6),(int)(Double.parseDouble(lng) * 1E6));
		
		mMapView.getController().setCenter(point);
		mMapView.getController().setZoom(16);
		
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
        mMapView.getOverlays().add(mLocationOverlay);
        
        //当前位置覆盖物监听
        mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null){
					// Same microdegree conversion as the start position; a null location is
					// ignored and the map stays where it is.
					GeoPoint pt = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
					mMapView.getController().animateTo(pt);
				}
			}
        };
        String url = "http://bus-api.example/traffic.shtml?t=json&act=trafficNearbyStations&lng=%1$s&lat=%2$s&cityId=%3$s&dist=%4$s&type=%5$s";
        Drawable marker = getResources().getDrawable(R.drawable.iconmarka);  // 为maker定义位置和边界  
        marker.setBounds(0, 0, marker.getIntrinsicWidth(),marker.getIntrinsicHeight());  
        // Arguments fill %1$ to %5$ in order: longitude, latitude, city, search distance 3000, and
        // type "map". REQ_AROUND_SITE must match the case in handleMsg.
        url = String.format(url, lng,lat,cityId,3000,"map");
        // The two-argument form sends the request without a progress dialog.
        sendReq(OcnBusConstants.REQ_AROUND_SITE, url);
	}
	
	/**
	 * Sends the request, then shows a cancelable progress dialog with the given message;
	 * BaseHandler cancels it when the reply arrives.
	 */
	public void sendReq(int reqId,String url,int msgResId){
		server.sendReq(reqId, url, response);
		progressDialog = PublicFunctions.creatProgressDialog(this, null, msgResId, true, true, progressDialog);
		progressDialog.show();
	}
	
	/**
	 * No dialog is created, so BaseHandler only cancels one if an earlier call left it set.
	 */
	public void sendReq(int reqId, String url) {
		server.sendReq(reqId, url, response);
	}
	

	@Override
	public void onClick(View v) {
		
	}
	/**
	 * msg.what is the request id and msg.obj is the raw response string; a null or empty string
	 * means the request failed and a network error toast is shown.
	 */
	public void handleMsg(Message msg) {
		switch(msg.what){
		/** 获取附近站点*/
		case OcnBusConstants.REQ_AROUND_SITE:
			String res = (String)msg.obj;
			if(PublicFunctions.isStringNullorEmpty(res)){
				Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG).show();
			}else{
				try {
					
					if(!PublicFunctions.isStringNullorEmpty(res)){
						//得到附近站点的rest
						JSONObject nearbyStationsJo = new JSONObject(res);
						// Throws JSONException if "popList" is missing or is not an array, which
						// leads to the data error toast; each entry needs latb, lngb and name
						// here, and id when it is tapped.
						popList = nearbyStationsJo.getJSONArray("popList");
						
						int len = popList.length();
						mPopViews = new View[len];
						for(int i = 1; i<len; i++){
							Double latb = popList.getJSONObject(i).getDouble("latb");
							Double lngb = popList.getJSONObject(i).getDouble("lngb");
							String name = popList.getJSONObject(i).getString("name");
							// The same microdegree conversion as the map center, using the
							// station's latb and lngb.
							GeoPoint pt = new GeoPoint((int)(latb * 1E6), (int)(lngb * 1E6));
							mPopViews[i] = super.getLayoutInflater().inflate(R.layout.popview,null);
							TextView tvSiteName = (TextView)mPopViews[i].findViewById(R.id.tvSiteName);
							tvSiteName.setText(name);
							// The bubble becomes a child of the MapView, with its top-left corner
							// anchored at the station's point, so it moves with the map.
							mMapView.addView(mPopViews[i],new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, 
									pt, MapView.LayoutParams.TOP_LEFT));
							mPopViews[i].setVisibility(View.VISIBLE);
							// The listener keeps only the index, not the JSON entry, and looks the
							// station up in popList at click time.
							mPopViews[i].setOnClickListener(new OnPopViewsClick(i));
						}
					}
				} catch (JSONException e) {
					// Parse errors are logged and shown. Bubbles already added before the failure
					// stay on the map.
					e.printStackTrace();
					Toast.makeText(this, R.string.str_data_error, Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	
	/**异步事件处理内部类*/
	public class BaseHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Closes the dialog on every reply, including failed ones, before the reply is
			// handled.
			if(progressDialog != null){
				progressDialog.cancel();
			}
			handleMsg(msg);
			super.handleMessage(msg);
		}
	}
	
	/**服务器回应事件封装内部类*/
	public class BaseResponse implements Interfaces.IServerResponse{
		@Override
		public void handleResponse(int reqId, boolean result, String res) {
			// onCreate normally sets handler first; a Handler created here would use the looper of
			// the thread that delivers this callback.
			if(handler == null) handler = new BaseHandler();
			// obtainMessage(reqId) sets what to the request id, which handleMsg switches on; the
			// result flag is not passed on, only the string.
			Message msg = handler.obtainMessage(reqId);
			msg.obj = res;
			handler.sendMessage(msg);
		}
	}
	
	LocationListener mLocationListener = null;
	MyLocationOverlay mLocationOverlay = null;

	/**
	 * Each step here undoes a step in onResume, so location, the compass and the map manager only
	 * run while the screen is visible.
	 */
	@Override
	protected void onPause() {
		BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
        app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
        mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		app.mBMapMan.stop();
		super.onPause();
	};
	
	/**
	 * Also runs right after onCreate, so location updates start when the screen opens, not only
	 * when the locate button is pressed.
	 */
	@Override
	protected void onResume() {
		BMapApiDemoApp app = (BMapApiDemoApp)this.getApplication();
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
        mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();
		app.mBMapMan.start();
	    super.onResume();
	};
	
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map, so it reports false to MapActivity.
		return false;
	};
	
	private class OnPopViewsClick implements View.OnClickListener{

		private int pos = 0;
		
		public OnPopViewsClick(int pos) {
			this.pos = pos;
		}
		
		@Override
		public void onClick(View v) {
			try {
				// Uses the same bundle keys as the list screen, with isHistory false, so
				// SiteDetailActivity receives the same input from both screens. An entry missing
				// id or name is logged and the tap does nothing.
				String selectedSiteId = popList.getJSONObject(pos).getString("id");
				String siteName = popList.getJSONObject(pos).getString("name");
				Bundle bundle = new Bundle();
				bundle.putString("selectedSiteId",selectedSiteId);
				bundle.putString("siteName",siteName);
				bundle.putBoolean("isHistory", false);
				PublicFunctions.startNewActivity(AroundSiteActivity.this, SiteDetailActivity.class, bundle);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
