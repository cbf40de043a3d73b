/*
 * Shows one subway line's name, end stations, first and last train times and its stations, taken
 * from GZsubWayData by the line index passed in. init picks the city id from the intent on history
 * launches and from settings otherwise, then loads that city's line data. setupView fills the
 * header, records a history entry and, only for city "6", opens SubWaySiteDetailActivity when a
 * station is tapped. The progress dialog shown on tap is dismissed in onRestart when the user
 * returns.
 */
package cn.o.bus.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.o.bus.data.GZsubWayData;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.ui.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

public class SubWayLineDeatilActivity extends BaseActivity {

	private TitleBar titleBar = null;
	private ListView lvList = null;
	private TextView tvLineName = null;
	private TextView tvStartEnd = null;
	private TextView tvFirstBus = null;
	private TextView tvLastBus = null;

	private String generalName = null;
	private String startTime = null;
	private String endTime = null;
	private String startStationName = null;
	private String endStationName = null;

	private JSONObject jsoStations = null;
	private String[] arrStations = null;
	private GZsubWayData subWayData = null;
	private BaseAdapter adapter = null;

	private int pos = 0;
	private SettingManager setting = null;
	private String cityId = "6";
	private String cityName = null;
	private boolean isHistory = false;
	private Bundle bundle = null;
	private ProgressDialog progressDialog = null;

	@Override
	public void init() {
		super.init();
		setContentView(R.layout.subway_line_detail);
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		tvLineName = (TextView) findViewById(R.id.tvLineName);
		tvStartEnd = (TextView) findViewById(R.id.tvStartEnd);
		tvFirstBus = (TextView) findViewById(R.id.tvFirstBus);
		tvLastBus = (TextView) findViewById(R.id.tvLastBus);
		lvList = (ListView) findViewById(R.id.lvList);

		// 获取由上一个页面传递过来的数据
		bundle = this.getIntent().getExtras();
		isHistory = bundle.getBoolean("isHistory");
		// Index of the line inside GZsubWayData, used both to load the line and to rebuild it
		// later from a history entry.
		pos = bundle.getInt("pos");

		setting = SettingManager.getInstance(getApplication());
		// 读取当前城市名称，默认“广州”
		cityName = setting.read("CURRENT_CITY_NAME","广州");
		// 读取当前城市ID，默认广州【6】
		if (isHistory) {
			// A history entry stores its own city id, so the line is reloaded for that city even
			// if the current city has since changed.
			cityId = bundle.getString("cityId");
		} else {
			cityId = setting.read("CURRENT_CITY_ID","6");
		}

		subWayData = GZsubWayData.getInstance(cityId);
		// 取出指定地铁线路的信息及站点列表
		jsoStations = subWayData.getSubWayjsObj(pos);
		arrStations = subWayData.getStation(pos);
		adapter = new CommonAdapter(this, arrStations, R.layout.arrow_list_item);
	}

	@Override
	public void setupView() {
		super.setupView();
		titleBar.setBackMode(R.string.str_subway_search, R.drawable.btn_back_bg);
		try {
			generalName = jsoStations.getString("name");
			startTime = jsoStations.getString("startTime");
			endTime = jsoStations.getString("endTime");
			startStationName = jsoStations.getString("startStationName");
			endStationName = jsoStations.getString("endStationName");

			tvLineName.setText(generalName);
			tvStartEnd.setText(startStationName + "-" + endStationName);
			tvFirstBus.setText("首班车:"
					+ startTime.split(" ")[1].substring(0, 5));
			tvLastBus.setText("末班车:" + endTime.split(" ")[1].substring(0, 5));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		lvList.setAdapter(adapter);

		// Must follow the header code above, because the history entry uses generalName, which
		// stays null until it is read there.
		if (!isHistory) {
			// 设置历史记录
			setHistory();
		}

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int index,
					long arg3) {
				// Station taps do anything only when the city id is "6"; in other cities the list
				// is display-only.
				if (cityId.equals("6")) {
					progressDialog = PublicFunctions.creatProgressDialog(
							SubWayLineDeatilActivity.this, null,
							R.string.str_searching, true, true,
							progressDialog);
					progressDialog.show();

					// 跳转至地铁站点详情页面
					Bundle bundle = new Bundle();
					bundle.putInt("pos", pos);
					bundle.putInt("index", index);
					// Passes the line index and the tapped station's row index, which the site
					// screen uses to find the station.
					PublicFunctions.startNewActivity(
							SubWayLineDeatilActivity.this,
							SubWaySiteDetailActivity.class, bundle);
				}

			}
		});
	}

	/**
	 * 添加到查询历史记录
	 */
	private void setHistory() {
		String strHistory = setting.read("OCNBUS_SEARCH_HISTORY", "");
		// The payload is "cityId,pos", e.g. "6,2" for the third line of city 6, which a history
		// launch turns back into cityId and pos.
		String strAppend = cityName + "##" + generalName
				+ "##" + "subwayLine"
				+ "##" + cityId + "," + pos;
		if (strHistory.equals("")) {
			strHistory = strAppend;
		} else if (!strHistory.contains(strAppend)) {
			// 记录已满时去掉最旧的一条
			if (PublicFunctions.countMatch(strHistory, "@@") >= 19) {
				int lastAt = strHistory.lastIndexOf("@@");
				strHistory = strHistory.substring(0, lastAt);
			}
			strHistory = strAppend + "@@" + strHistory;
		}
		setting.write("OCNBUS_SEARCH_HISTORY", strHistory);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The dialog shown before opening the station screen is cancelled here once this screen
		// comes back into view.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

}
