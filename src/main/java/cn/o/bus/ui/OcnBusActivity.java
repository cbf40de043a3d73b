/*
 * Lets the user pick the app's current city in four ways: the city found from location
 * coordinates, a fixed hot-city list, auto-complete search over every city, or a
 * province-then-city drill-down. All four end the same way: CURRENT_CITY_ID and CURRENT_CITY_NAME
 * are saved, GET_FIRST_TIME_STAT is set to false, MainTabActivity is started and this activity
 * finishes. Server replies reach handleMsg keyed by the request code passed to sendReq. pageState
 * records whether the main view, province list or city list is showing, and the back key uses it
 * to step back one level.
 */
package cn.o.bus.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.gps.GpsLocation;
import com.lanrenix.ui.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: OcnBusActivity
 * @Description:城市选择列表
 */
@SuppressWarnings("unchecked")
public class OcnBusActivity extends BaseActivity {

	/** 自动定位 && 手动搜索 */
	private LinearLayout llCurCity = null;
	/**
	 * Created in locate() and released in onDestroy.
	 */
	private GpsLocation gpsLoc = null;
	private TextView tvCurrentCityname = null;
	private LinearLayout llLocating = null;
	private LinearLayout llMainCity = null;
	private ListView lvMoreCity = null;
	private TitleBar titleBar = null;

	/** 热门城市 */
	private ListView lvHotCity = null;
	private AutoCompleteTextView searchCityView = null;
	private BaseAdapter adapter = null;
	/**
	 * Parallel to strHotCityIdArr, so the same index gives a city's name and id. The ninth entry,
	 * "更多城市...", at index 8, opens the province list instead of choosing a city.
	 */
	private String strHotCityNameArr[] = { "北京", "上海", "广州", "深圳", "成都", "杭州",
			"武汉", "重庆", "更多城市..." };
	/**
	 * The id "0" at index 8 is never saved, because OnItemClick handles position 8 before reading
	 * this array.
	 */
	private String strHotCityIdArr[] = { "2", "4", "6", "7", "267", "173",
			"207", "5", "0" };

	/** 当前城市 */
	private String currentCityId = null;
	/**
	 * Together with currentCityId, this is the candidate city. It is set by the location reply,
	 * the search box or the city list, and read by the current-city row and changeCityDialog.
	 */
	private String currentCityName = null;
	/**
	 * The "&"-joined strings written to settings as All_CITY_ID and All_CITY_NAME. For example,
	 * ids 2 and 4 give "2&4".
	 */
	private String strAllCityId = null;
	private String strAllCityName = null;
	private String currentProName = null;

	/** 获取城市 */
	private String[] cityId = null;
	/**
	 * Filled by setupCityList from the current province's server reply.
	 */
	private String[] cityName = null;
	private String[] allCityName = null;
	private String[] allCityId = null;

	/** 更多城市 */
	private String[] proLetter = null;
	/**
	 * Filled by getProvinceData from OcnBusConstants.province. Index i of proLetter and proName
	 * belong to the same province.
	 */
	private String[] proName = null;
	private SimpleAdapter proAdapter = null;
	private SimpleAdapter cityAdapter = null;
	private SimpleAdapter searchCityAdapter = null;
	/**
	 * Backing lists for the SimpleAdapters. The lists are cleared and refilled, not replaced, so
	 * an adapter built over them sees the new rows.
	 */
	private List<Map<String, String>> proData = null;
	private List<Map<String, String>> cityData = null;
	private List<Map<String, String>> searchCityData = null;
	private ProListItemlistener proListItemlistener = null;
	private CityListItemlistener cityListItemlistener = null;

	/**
	 * Full city list from the REQ_ALL_CITY reply, which is split into allCityId and allCityName.
	 */
	private JSONArray allCityList = null;
	private JSONArray cityList = null;
	/** 设置信息管理 */
	private SettingManager setting = null;
	private String tag = "OcnBusActivity";
	/** 当前状态；0：ocn主页；1：省份列表；2：城市列表 */
	private int pageState = 0;

	/**
	 * 初始化
	 */
	@Override
	public void init() {
		// 设置布局文件
		setContentView(R.layout.change_city_layout);
		// 当前城市控件
		llCurCity = (LinearLayout) findViewById(R.id.ll_cur_city);
		tvCurrentCityname = (TextView) findViewById(R.id.tv_current_cityname);
		llLocating = (LinearLayout) findViewById(R.id.ll_locating);
		llMainCity = (LinearLayout) findViewById(R.id.llMainCity);
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		// 热门城市
		lvHotCity = (ListView) findViewById(R.id.lvHotCity);
		// 更多城市
		lvMoreCity = (ListView) findViewById(R.id.lv_more_city);
		// 输入查找城市
		searchCityView = (AutoCompleteTextView) findViewById(R.id.actv_search_city);
		// 设置信息管理
		setting = SettingManager.getInstance(getApplication());
		// adapter 初始化
		adapter = new CommonAdapter(this, strHotCityNameArr,
				R.layout.hot_city_item);
		// 列表数据
		proData = new ArrayList<Map<String, String>>();
		// Created once here, so later visits to the province or city list only clear and refill
		// them.
		cityData = new ArrayList<Map<String, String>>();
		searchCityData = new ArrayList<Map<String, String>>();
		// 列表项监听器
		proListItemlistener = new ProListItemlistener();
		// Kept in fields so onKeyDown can reattach the province listener when stepping back from
		// the city list.
		cityListItemlistener = new CityListItemlistener();

	}

	/**
	 * 设置View<br>
	 */
	@Override
	public void setupView() {
		// 切换当前位置
		llCurCity.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the button's space, so the title layout does not shift.
		titleBar.setButtonVisiable(R.id.btn_top_left, View.INVISIBLE);
		titleBar.setTitlebarText(R.string.str_change_city);
		// search city
		searchCityView.setDropDownWidth(PublicFunctions.getScreenSize(this,
				"WIDTH") - PublicFunctions.dip2px(this, 55));
		// 热门城市
		lvHotCity.setAdapter(adapter);
		lvHotCity.setOnItemClickListener(new OnItemClick());
		// 城市选择
		setupAutoView();
		// 自动定位
		locate();
	}

	/**
	 * 
	 * @Title: setupAutoView
	 * @Description: 判断是否需要从服务器获取所有城市
	 */
	private void setupAutoView() {
		// Uses the cached city list when one is saved. Otherwise REQ_ALL_CITY fetches it, and
		// handleMsg both caches it and calls setupAutoComplete.
		if ((setting.read("All_CITY_ID", null) != null)
				&& (setting.read("All_CITY_ID", null) != null)) {
			// The cached strings are split on "&", which reverses the joining done in handleMsg
			// for REQ_ALL_CITY.
			allCityId = setting.read("All_CITY_ID", null).split(
					"&");
			allCityName = setting.read("All_CITY_NAME", null)
					.split("&");
			setupAutoComplete();
		} else {
			sendReq(OcnBusConstants.REQ_ALL_CITY,
					"http://api.transit.example/shenbian.shtml?t=json&act=cityList");
		}

	}

	/**
	 * 
	 * @Title: setupAutoComplete
	 * @Description: 用所有城市的id、城市名设置输入查找城市控件
	 */
	private void setupAutoComplete() {
		// Both arrays must be present, since the click handler looks up the id at the same index
		// as the matched name.
		if (allCityName != null && allCityId != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, allCityName);
			searchCityView.setAdapter(adapter);
			searchCityView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> adv, View view,
								int position, long arg3) {
							// The typed text must equal a name exactly. If nothing matches,
							// currentCityId and currentCityName keep their earlier values before
							// the dialog runs.
							String keyWord = searchCityView.getText()
									.toString();
							int length = allCityName.length;
							for (int i = 0; i < length; i++) {
								if (allCityName[i].equals(keyWord)) {
									currentCityId = allCityId[i];
									currentCityName = allCityName[i];
									break;
								}
							}
							changeCityDialog();
						}
					});
		} else {
			// With no city arrays, the list is requested again, and handleMsg calls back into this
			// method once it has cached the reply.
			sendReq(OcnBusConstants.REQ_ALL_CITY,
					"http://api.transit.example/shenbian.shtml?t=json&act=cityList");
		}

	}

	private void changeCityDialog() {

		// If the candidate is already the saved city, it is saved again and the page closes
		// without asking. For example, with "6" saved, picking 广州 (id "6") from the list skips the
		// prompt.
		if (currentCityId != null
				&& currentCityId.equals(setting.read(
						"CURRENT_CITY_ID", ""))) {
			setting.write("CURRENT_CITY_ID", currentCityId);
			setting.write("CURRENT_CITY_NAME", currentCityName);
			setting.write("GET_FIRST_TIME_STAT", false);
			PublicFunctions.startNewActivity(OcnBusActivity.this,
					MainTabActivity.class, null);
			finish();
			return;
		}

		// button listener
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case Dialog.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				case Dialog.BUTTON_POSITIVE:
					setting.write("CURRENT_CITY_ID",
							currentCityId);
					setting.write("CURRENT_CITY_NAME",
							currentCityName);
					setting.write("GET_FIRST_TIME_STAT", false);
					PublicFunctions.startNewActivity(OcnBusActivity.this,
							MainTabActivity.class, null);
					finish();
					break;
				default:
					break;
				}
			}
		};
		// The prompt names the saved city, then asks to switch to the candidate. The saved name is
		// read before anything is written, so it is still the old city.
		String changeCityPrompt = getString(R.string.str_current_city)
				+ setting.read("CURRENT_CITY_NAME", "") + "\n"
				+ PublicFunctions.getStringFromResources(this,
						R.string.str_sure_changecity) + " " + currentCityName
				+ "?";
		// create dialog
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.str_change_city)
				.setMessage(changeCityPrompt)
				.setPositiveButton(R.string.str_sure, listener)
				.setNegativeButton(R.string.str_cancel, listener).create();
		dialog.show();
	}

	/**
	 * 点击事件监听器实现
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 当前城市
		case R.id.ll_cur_city:
			// Both values are null until the location reply, a search or a list pick sets them, so
			// a tap before then only shows a wait message.
			if (currentCityId != null && currentCityName != null) {
				setting.write("CURRENT_CITY_ID", currentCityId);
				setting.write("CURRENT_CITY_NAME",
						currentCityName);
				setting.write("GET_FIRST_TIME_STAT", false);
				PublicFunctions.startNewActivity(OcnBusActivity.this,
						MainTabActivity.class, null);
				finish();
			} else {
				Toast.makeText(OcnBusActivity.this,
						R.string.str_wait_for_locating, Toast.LENGTH_LONG)
						.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 自动定位
	 */
	private void locate() {

		gpsLoc = new GpsLocation(this);
		gpsLoc.setLocation();
		// Both coordinates are read right after setLocation(); a null in either one means no fix
		// is available yet.
		String lat = gpsLoc.getLat();
		String lng = gpsLoc.getLng();
		// 无法定位时使用默认坐标
		if (lat == null || lng == null) {
			// Without a fix the user is warned, and the saved position, or else fixed fallback
			// coordinates, are used so the city-by-coordinate request still goes out.
			Toast.makeText(this, R.string.str_cannot_getloc_now,
					Toast.LENGTH_LONG).show();
			lng = setting.read("CURRENT_LNG", "113.36502");
			lat = setting.read("CURRENT_LAT", "23.13968");
		}
		// The coordinates are saved every time, so the next run without a fix falls back to this
		// position rather than the fixed one.
		setting.write("CURRENT_LNG", lng);
		setting.write("CURRENT_LAT", lat);
		// format string
		String url = "http://api.transit.example/shenbian.shtml?t=json&act=cityByCoor&lng=%1$s&lat=%2$s";
		// Longitude fills %1$s and latitude fills %2$s, matching the order of lng and lat in the
		// query.
		url = String.format(url, lng, lat);
		sendReq(OcnBusConstants.REQ_CITY_BY_COOR, url);

	}

	@Override
	protected void onDestroy() {
		// Location updates are removed before the base class is torn down.
		gpsLoc.removeLoc();
		super.onDestroy();
	}

	/**
	 * 
	 * @Title: setupProList
	 * @Description: 从OcnBusConstants获取省份数据，并且填充ListView
	 */
	public void setupProList() {

		// Setting pageState to 1 tells onKeyDown to go back to the main view. The main layout is
		// hidden and the same ListView lvMoreCity is later reused for the city list.
		pageState = 1;
		llMainCity.setVisibility(View.GONE);
		lvMoreCity.setVisibility(View.VISIBLE);

		// 获取省份数据
		getProvinceData();

		String[] from = { "proName" };
		int[] to = { R.id.tv_province_name };
		proAdapter = new SimpleAdapter(this, proData,
				R.layout.province_list_item, from, to);
		// The province adapter is kept in proAdapter so onKeyDown can restore it from the city
		// list without rebuilding.
		lvMoreCity.setAdapter(proAdapter);
		lvMoreCity.setOnItemClickListener(proListItemlistener);
	}

	/**
	 * 
	 * @Title: getProvinceData
	 * @Description: 获取省份数据，主要是省份名称，省份缩写
	 */
	private void getProvinceData() {
		// Each row of OcnBusConstants.province gives the code at [0] and the display name at [1].
		// The code is later sent as the province query parameter.
		int length = OcnBusConstants.province.length;
		proLetter = new String[length];
		proName = new String[length];

		// Clearing first stops repeated visits from adding the provinces twice.
		if (proData != null) {
			proData.clear();
		}

		for (int i = 0; i < length; i++) {
			proLetter[i] = OcnBusConstants.province[i][0];
			proName[i] = OcnBusConstants.province[i][1];
			Map<String, String> proMap = new HashMap<String, String>();
			proMap.put("proLetter", proLetter[i]);
			proMap.put("proName", proName[i]);
			proData.add(proMap);
		}
	}

	/**
	 * 
	 * @Title: setupCityList
	 * @Description: 解析服务器返回的城市列表，并填充ListView
	 * @param res 服务器返回的数据
	 */
	private void setupCityList(String res) {
		// pageState becomes 2 before parsing, so back returns to the province list even if the
		// reply cannot be parsed.
		titleBar.setTitlebarText(currentProName);
		pageState = 2;
		try {
			// If parsing fails, no list is shown, not even one parsed earlier.
			cityList = new JSONObject(res).getJSONArray("cityList");
		} catch (JSONException e1) {
			e1.printStackTrace();
			cityList = null;
		}
		if (cityList != null) {
			int length = cityList.length();
			cityId = new String[length];
			cityName = new String[length];

			if (cityData != null) {
				cityData.clear();
			}

			for (int i = 0; i < length; i++) {
				try {
					// Each element is expected to hold "id" and "name". An element missing either
					// key is not added to cityData, so its row does not appear.
					cityId[i] = cityList.getJSONObject(i).getString("id");
					cityName[i] = cityList.getJSONObject(i).getString("name");
					Map<String, String> cityMap = new HashMap<String, String>();
					cityMap.put("cityId", cityId[i]);
					cityMap.put("cityName", cityName[i]);
					cityData.add(cityMap);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			String[] from = { "cityName" };
			int[] to = { R.id.tv_city_name };
			cityAdapter = new SimpleAdapter(this, cityData,
					R.layout.city_list_item, from, to);
			// The province listener is swapped for the city listener on the same ListView.
			lvMoreCity.setAdapter(cityAdapter);
			lvMoreCity.setOnItemClickListener(cityListItemlistener);

		}
	}

	/**
	 * 自定义消息处理
	 */
	@Override
	public void handleMsg(Message msg) {
		super.handleMsg(msg);
		switch (msg.what) {
		// location
		case OcnBusConstants.REQ_CITY_BY_COOR:
			String res = (String) msg.obj;
			if (res == null) {
				Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG)
						.show();
				break;
			} else {
				try {
					// The reply is expected to hold a "mapData" object with "cityId" and
					// "cityName". If parsing fails, the locating view stays visible and the
					// candidate city is unchanged.
					JSONObject jsMapData = new JSONObject(res);
					currentCityId = jsMapData.getJSONObject("mapData")
							.getString("cityId");
					currentCityName = jsMapData.getJSONObject("mapData")
							.getString("cityName");
					tvCurrentCityname.setText(currentCityName);
					// Showing the name and hiding the locating view tells the user that a tap on
					// the row will now save this city.
					tvCurrentCityname.setVisibility(View.VISIBLE);
					llLocating.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;
		case OcnBusConstants.REQ_ALL_CITY:
			res = (String) msg.obj;
			if (res == null) {
				Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG)
						.show();
				break;
			} else {
				Log.i(tag, "REQ_ALL_CITY");
				JSONObject allCity = null;
				try {
					allCity = new JSONObject(res);
					if (allCity != null) {
						try {
							allCityList = allCity.getJSONArray("cityList");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Nothing is cached or set up when the list is missing or empty.
				if (allCityList != null && allCityList.length() > 0) {
					int length = allCityList.length();
					allCityId = new String[length];
					allCityName = new String[length];
					try {
						allCityId[0] = allCityList.getJSONObject(0)
								.getString("id");
						allCityName[0] = allCityList.getJSONObject(0)
								.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The first element starts the joined strings so that "&" only goes between
					// items. For example, ids 2, 4 and 6 give "2&4&6".
					strAllCityId = allCityId[0];
					strAllCityName = allCityName[0];
					for (int i = 1; i < length; i++) {
						try {
							allCityId[i] = allCityList.getJSONObject(i)
									.getString("id");
							allCityName[i] = allCityList.getJSONObject(i)
									.getString("name");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						strAllCityId = strAllCityId + "&" + allCityId[i];
						strAllCityName = strAllCityName + "&" + allCityName[i];

					}
					// Caching both strings lets setupAutoView skip this request on later launches.
					setting.write("All_CITY_ID", strAllCityId);
					setting.write("All_CITY_NAME",
							strAllCityName);
					setupAutoComplete();
				}
			}
			break;
		case OcnBusConstants.REQ_GET_CITY:
			res = (String) msg.obj;
			if (res == null) {
				Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG)
						.show();
				break;
			}
			setupCityList(res);
			break;
		default:
			break;
		}
	}

	/**
	 * 监听器实现
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听退出按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always moves one level up: from the city list (2) to the province list (1),
			// from the province list to the main view (0), and from the main view it finishes. The
			// event is always consumed.
			switch (pageState) {
			case 0:
				finish();
				break;
			case 1:
				pageState = 0;
				titleBar.setTitlebarText(R.string.str_change_city);
				llMainCity.setVisibility(View.VISIBLE);
				lvMoreCity.setVisibility(View.GONE);
				break;
			case 2:
				titleBar.setTitlebarText(R.string.str_more_city);
				pageState = 1;
				// The saved province adapter and listener are put back directly, so no new request
				// is needed.
				lvMoreCity.setAdapter(proAdapter);
				lvMoreCity.setOnItemClickListener(proListItemlistener);
				break;
			default:
				break;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class OnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
			// Position 8 is the "更多城市..." row. It opens the province list and saves nothing.
			if (pos == 8) {
				titleBar.setTitlebarText(R.string.str_more_city);
				setupProList();
			} else {
				// Any other hot city is saved straight away with no confirmation dialog.
				currentCityId = strHotCityIdArr[pos];
				currentCityName = strHotCityNameArr[pos];
				setting.write("CURRENT_CITY_ID", currentCityId);
				setting.write("CURRENT_CITY_NAME",
						currentCityName);
				setting.write("GET_FIRST_TIME_STAT", false);
				PublicFunctions.startNewActivity(OcnBusActivity.this,
						MainTabActivity.class, null);
				finish();
			}
		}
	}

	public class ProListItemlistener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> l, View view, int position,
				long arg3) {
			// The item is the proData map built in getProvinceData, which holds "proLetter" and
			// "proName".
			Map<String, String> map = (Map<String, String>) l
					.getItemAtPosition(position);
			// proLetter replaces %1$s, and the reply comes back under REQ_GET_CITY to
			// setupCityList.
			String province = map.get("proLetter");
			// The province name is kept for setupCityList, which shows it as the title.
			currentProName = map.get("proName");
			// format string
			String urlApi = "http://api.transit.example/shenbian.shtml?t=json&act=cityList&province=%1$s";
			String url = String.format(urlApi, province);
			sendReq(OcnBusConstants.REQ_GET_CITY, url,
					R.string.str_reading_data_prompt);
		}
	}

	public class CityListItemlistener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adv, View view, int position,
				long arg3) {
			// The item is the cityData map built in setupCityList, which holds "cityId" and
			// "cityName".
			Map<String, String> map = (Map<String, String>) adv
					.getItemAtPosition(position);
			currentCityId = map.get("cityId");
			currentCityName = map.get("cityName");
			// The city becomes the candidate, and changeCityDialog either saves it directly or
			// asks first.
			changeCityDialog();

		}
	}
}
