/*
 * Lists nearby stations for the saved position and city, and opens the station detail screen for a
 * tapped row. init reads the saved city and coordinates and sends the query. handleMsg passes the
 * message to the base class first, then builds a CommonAdapter over the reply's stationList that
 * shows each entry's name, and shows the reply's geo text in a toast. The right title button reads
 * the position from GPS, saves it, and sends the query again; the left button closes this screen.
 * stationList is shared state: handleMsg replaces it, and the row click listener reads it by
 * position.
 */
package cn.o.bus.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.gps.GpsLocation;
import com.lanrenix.interf.Interfaces;
import com.lanrenix.ui.TitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AroundSiteListActivity extends BaseActivity{
	
	/** 顶部标题栏*/
	private TitleBar titleBar = null;
	/** 车站列表*/
	private ListView lvList = null;
	/** 附近车站list适配器*/
	private BaseAdapter adapter = null;
	/** 当前城市ID，用于附近站点的查询*/
	private String cityId = "6";
	/** 当前类的Sharepreference存储类*/
	private SettingManager setting = null;
	/** 车站列表*/
	private JSONArray stationList = null;
	/** 选中的站点ID，用于站点详细信息的获取*/
	private String selectedSiteId = null;
	/** 站点名称*/
	private String siteName = null;
	/** GPS定位*/
	private GpsLocation gpsLoc = null;
	
	@Override
	public void init() {
		setContentView(R.layout.select_site);
		titleBar = (TitleBar)findViewById(R.id.title_bar);
		lvList = (ListView)findViewById(R.id.lvList);
		setting = SettingManager.getInstance(getApplication());
		cityId = setting.read("CURRENT_CITY_ID", "6");
		String url = "http://bus-api.example/traffic.shtml?t=json&act=trafficNearbyStations&lng=%1$s&lat=%2$s&cityId=%3$s&dist=%4$s&type=%5$s";
		String lng = setting.read("CURRENT_LNG", "113.36502");
		String lat = setting.read("CURRENT_LAT", "23.13968");
		
		// Type "list" with REQ_AROUND_SITE_LIST, which must match the case in handleMsg.
		url = String.format(url, lng,lat,cityId,3000,"list");
		sendReq(OcnBusConstants.REQ_AROUND_SITE_LIST,url,R.string.str_searching);
	}

	@Override
	protected void onDestroy() {
		// Null unless refreshLocate has run, because only a refresh creates a GpsLocation.
		if (gpsLoc != null) {
			gpsLoc.removeLoc();
		}
		super.onDestroy();
	}
	
	@Override
	public void setupView() {
		titleBar.setTitlebarText(R.string.str_around_site);
		titleBar.setTitleTextViewVisiable(View.VISIBLE);
		titleBar.setTitleButtonBackground(R.id.btn_top_left, R.drawable.btn_map_mode_bg);
		titleBar.setTitleButtonBackground(R.id.btn_top_right, R.drawable.btn_top_loc_bg);
		titleBar.setButtonVisiable(R.id.btn_top_right, View.VISIBLE);
		titleBar.setOnTitleBarButtonClickListener(new Interfaces.OnTitleBarButtonClickListener(){
			/**地图模式切换*/
			@Override
			public void OnLeftButtonClickListener(View v) {
				AroundSiteListActivity.this.finish();
			}
			
			/**刷新当前位置*/
			@Override
			public void OnRightButtonClickListener(View v) {
				refreshLocate();
			}
		
		});
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				try {
					// pos is the adapter position and therefore the index into stationList; an
					// entry without id or name is logged and the tap is ignored.
					selectedSiteId = stationList.getJSONObject(pos).getString("id");
					siteName = stationList.getJSONObject(pos).getString("name");
					Bundle bundle = new Bundle();
					bundle.putString("selectedSiteId",selectedSiteId);
					bundle.putString("siteName",siteName);
					bundle.putBoolean("isHistory", false);
					PublicFunctions.startNewActivity(AroundSiteListActivity.this, SiteDetailActivity.class, bundle);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	@Override
	public void handleMsg(Message msg) {
		super.handleMsg(msg);
		switch(msg.what){
		/** 获取附近站点列表*/
		case OcnBusConstants.REQ_AROUND_SITE_LIST:
			String res = (String)msg.obj;
			if(PublicFunctions.isStringNullorEmpty(res)){
				Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG).show();
			}else{
				try {
					JSONObject jsoGeo = new JSONObject(res);
					// geo is read after the adapter is set, so a reply that has stationList but no
					// geo still shows the list and also shows the data error toast.
					stationList = jsoGeo.getJSONArray("stationList");
					adapter = new CommonAdapter(this, stationList, R.layout.arrow_list_item, new String[]{"name"}, new int[]{R.id.tv01});
					lvList.setAdapter(adapter);
					String geo = jsoGeo.getString("geo");
					Toast.makeText(this, "当前位置："+geo, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.str_data_error, Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/***
	 * 根据GPS获取当前经纬度，并重新查询附近站点
	 */
	private void refreshLocate(){
		if (gpsLoc != null) {
			gpsLoc.removeLoc();
		}
		gpsLoc = new GpsLocation(this);
		gpsLoc.setLocation();
		// Null means no fix is available right now; the fallback below handles that case.
		String lat = gpsLoc.getLat();
		String lng = gpsLoc.getLng();
		if(lat == null || lng == null){
			Toast.makeText(this, R.string.str_cannot_getloc_now, Toast.LENGTH_LONG).show();
			// With no GPS fix, the saved position is kept, or else the same default point used
			// elsewhere is substituted.
			lng = setting.read("CURRENT_LNG", "113.36502");
			lat = setting.read("CURRENT_LAT", "23.13968");
		}
		// The position is saved whether it came from GPS or from the fallback, so the next init
		// here and the map screen's onCreate start from it.
		setting.write("CURRENT_LNG", lng);
		setting.write("CURRENT_LAT", lat);
		String url = "http://bus-api.example/traffic.shtml?t=json&act=trafficNearbyStations&lng=%1$s&lat=%2$s&cityId=%3$s&dist=%4$s&type=%5$s";
		// For example, lng "113.36502", lat "23.13968" and city "6" give the query
		// lng=113.36502&lat=23.13968&cityId=6&dist=3000&type=list.
		url = String.format(url, lng,lat,cityId,3000,"list");
		sendReq(OcnBusConstants.REQ_AROUND_SITE_LIST,url,R.string.str_searching);
	}
}
