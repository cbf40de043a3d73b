/*
 * Shows one bus line's details and stops, built from a JSON string passed in the starting Intent's
 * extras, and records the line in the search history. initData parses the JSON in strUpStation
 * into the header fields and the station array that backs the list. The right title button swaps
 * strUpStation between the up and down direction extras and calls initData again. Tapping a stop
 * opens SiteDetailActivity for it. When opened from history, the direction button is hidden and no
 * history is written.
 */
package cn.o.bus.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.interf.Interfaces;
import com.lanrenix.ui.TitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineDetailActivity extends BaseActivity {

	private TitleBar titleBar = null;
	private ListView lvList = null;

	private TextView tvLineName = null;
	private TextView tvStartEnd = null;
	private TextView tvFirstBus = null;
	private TextView tvPassBusNo = null;
	private TextView tvLastBus = null;
	private TextView tvPrice = null;

	private BaseAdapter adapter = null;

	private String strUpStation = null;
	private JSONObject jsoStations = null;
	private JSONArray jsaStations = null;
	private Bundle bundle = null;

	private String generalName = null;
	private String startTime = null;
	private String endTime = null;
	private String price = null;
	private String startStationName = null;
	private String endStationName = null;
	private String selectedSiteId = null;
	private String siteName = null;
	private String cityName = null;

	private SettingManager setting = null;

	private boolean isHistory = false;
	/**
	 * Re-read from the hvReverse extra on each right-button click; when false, only a toast is
	 * shown.
	 */
	private boolean hvReverse = true;
	/**
	 * True while the up direction is shown; decides which extra the next click loads.
	 */
	private boolean isUp = true;

	@Override
	public void init() {
		super.init();
		setContentView(R.layout.line_detail);
		titleBar = (TitleBar) findViewById(R.id.title_bar);

		tvLineName = (TextView) findViewById(R.id.tvLineName);
		tvStartEnd = (TextView) findViewById(R.id.tvStartEnd);
		tvFirstBus = (TextView) findViewById(R.id.tvFirstBus);
		tvPassBusNo = (TextView) findViewById(R.id.tvPassBusNo);
		tvLastBus = (TextView) findViewById(R.id.tvLastBus);
		tvPrice = (TextView) findViewById(R.id.tvPrice);

		lvList = (ListView) findViewById(R.id.lvList);

		setting = SettingManager.getInstance(getApplication());

		cityName = setting.read("CURRENT_CITY_NAME", "广州");

		// The extras must be present, since the following lines read from bundle directly.
		bundle = getIntent().getExtras();
		isHistory = bundle.getBoolean("isHistory");
		strUpStation = bundle.getString("strUpStation");

		initData();
	}

	private void initData() {
		try {
			jsoStations = new JSONObject(strUpStation);
			jsaStations = jsoStations.getJSONArray("stations");
			generalName = jsoStations.getString("generalName");
			startTime = jsoStations.getString("startTime");
			endTime = jsoStations.getString("endTime");
			price = jsoStations.getString("price");
			startStationName = jsoStations.getString("startStationName");
			endStationName = jsoStations.getString("endStationName");

			tvLineName.setText(generalName);
			tvStartEnd.setText(startStationName + "-" + endStationName);
			// Times are split on a space and the second part is cut to five characters, e.g. a
			// part 06:30:00 shows 06:30, so each time value must contain a space.
			tvFirstBus.setText("首班车:" + startTime.split(" ")[1].substring(0, 5));
			tvLastBus.setText("末班车:" + endTime.split(" ")[1].substring(0, 5));
			tvPassBusNo.setText("途经" + jsaStations.length() + "站");
			tvPrice.setText("票　价:" + price + "元");
		} catch (JSONException e) {
			e.printStackTrace();
			jsaStations = null;
			Toast.makeText(this, R.string.str_data_error, Toast.LENGTH_LONG).show();
		}

		// This still runs after a JSONException, with jsaStations cleared, so the list shows no
		// stops rather than stale ones.
		adapter = new CommonAdapter(this, jsaStations,
				R.layout.arrow_list_item, new String[] { "name" },
				new int[] { R.id.tv01 });

		lvList.setAdapter(adapter);
	}

	@Override
	public void setupView() {
		super.setupView();
		titleBar.setTitlebarText(R.string.str_line_search);
		titleBar.setTitleButtonBackground(R.id.btn_top_left,
				R.drawable.btn_back_bg);
		titleBar.setTitleButtonBackground(R.id.btn_top_right,
				R.drawable.btn_down_line_bg);
		titleBar.setOnTitleBarButtonClickListener(new Interfaces.OnTitleBarButtonClickListener() {

			@Override
			public void OnRightButtonClickListener(View v) {
				hvReverse = bundle.getBoolean("hvReverse");
				if (hvReverse) {
					if (isUp) {
						// strUpStation holds whichever direction is shown, so initData reparses it
						// and builds a new adapter.
						strUpStation = bundle.getString("strDownStation");
						initData();
						isUp = false;
						titleBar.setTitleButtonBackground(R.id.btn_top_right,
								R.drawable.btn_up_line_bg);
					} else {
						strUpStation = bundle.getString("strUpStation");
						initData();
						isUp = true;
						titleBar.setTitleButtonBackground(R.id.btn_top_right,
								R.drawable.btn_down_line_bg);
					}
				} else {
					Toast.makeText(LineDetailActivity.this,
							R.string.str_no_down_line, Toast.LENGTH_LONG)
							.show();
				}
			}

			@Override
			public void OnLeftButtonClickListener(View v) {
				finish();
			}
		});

		if (!isHistory) {
			titleBar.setButtonVisiable(R.id.btn_top_right, View.VISIBLE);
			// setHistory uses generalName and strUpStation set by initData, so it needs initData
			// to have run first.
			setHistory();
		} else {
			titleBar.setButtonVisiable(R.id.btn_top_right, View.INVISIBLE);
		}

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				try {
					// pos indexes jsaStations, the same array that backs the list adapter.
					selectedSiteId = jsaStations.getJSONObject(pos).getString(
							"id");
					siteName = jsaStations.getJSONObject(pos).getString("name");
					Bundle bundle = new Bundle();
					bundle.putString("selectedSiteId", selectedSiteId);
					bundle.putString("siteName", siteName);
					bundle.putBoolean("isHistory", false);

					PublicFunctions.startNewActivity(LineDetailActivity.this,
							SiteDetailActivity.class, bundle);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Prepends this line to the search history, keeping at most 20 entries
	private void setHistory() {
		String strHistory = setting.read("OCNBUS_SEARCH_HISTORY", "");
		// Uses the same cityName##itemName##type##content layout that HistoryActivity splits, with
		// the whole station JSON as content, so that JSON must not contain @@ or ## for the entry
		// to read back intact.
		String strAppend = cityName + "##" + generalName + "##" + "busLine"
				+ "##" + strUpStation;
		if (strHistory.equals("")) {
			strHistory = strAppend;
		} else if (!strHistory.contains(strAppend)) {
			// 19 separators means 20 entries; the last one is cut before prepending, so the count
			// stays at 20.
			if (PublicFunctions.countMatch(strHistory, "@@") >= 19) {
				int lastAt = strHistory.lastIndexOf("@@");
				strHistory = strHistory.substring(0, lastAt);
			}
			strHistory = strAppend + "@@" + strHistory;
		}
		setting.write("OCNBUS_SEARCH_HISTORY", strHistory);
	}
}
