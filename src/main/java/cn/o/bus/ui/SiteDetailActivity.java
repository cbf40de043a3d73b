/*
 * Shows the lines that serve one bus stop and opens the details of a tapped line. init builds the
 * stop-detail query from the passed stop id, or reuses a stored query when opened from history.
 * setupView sends that query, and handleMsg fills the list with the reply's "lineList" and records
 * a history entry. A tap sends a fuzzy line search, and its first result is passed to
 * LineDetailActivity.
 */
package cn.o.bus.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 站点详细
 */
public class SiteDetailActivity extends BaseActivity {
	private Button btnBack = null;
	private TextView tvSiteName = null;
	private TextView tvLineNo = null;
	private ListView lvList = null;
	private BaseAdapter adapter = null;
	private String selectedSiteId = null;
	private String siteName = null;
	private JSONArray jsaArray = null;
	private SettingManager setting = null;
	private String cityId = "6";
	private String lineName = "";
	private boolean isHistory = false;
	private Bundle bundle = null;
	private String cityName = null;
	private String searchUrl = null;

	@Override
	public void init() {
		super.init();
		setContentView(R.layout.site_detail);
		btnBack = (Button) findViewById(R.id.btn_top_left);
		tvSiteName = (TextView) findViewById(R.id.tvSiteName);
		tvLineNo = (TextView) findViewById(R.id.tvLineNo);
		lvList = (ListView) findViewById(R.id.lvList);

		// 获取由上一个页面传递过来的数据
		bundle = this.getIntent().getExtras();
		isHistory = bundle.getBoolean("isHistory");
		// A history launch carries the saved query string itself, so the stop id is not needed to
		// repeat the search.
		if (isHistory) {
			siteName = bundle.getString("siteName");
			searchUrl = bundle.getString("searchUrl");
		} else {
			selectedSiteId = bundle.getString("selectedSiteId");
			siteName = bundle.getString("siteName");
			// 站点详情的查询串
			String url = "http://bus.transit.example/traffic.shtml?"
					+ "act=trafficPointSearch&t=json&id=%1$s";
			searchUrl = String.format(url, selectedSiteId);
		}

		setting = SettingManager.getInstance(getApplication());
		// 读取当前城市ID，默认广州【6】
		cityId = setting.read("CURRENT_CITY_ID","6");
		// 读取当前城市名称，默认“广州”
		cityName = setting.read("CURRENT_CITY_NAME","广州");

	}

	@Override
	public void setupView() {
		super.setupView();

		tvSiteName.setText(siteName);

		// 监听后退按钮
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 查询站点详情
		sendReq(OcnBusConstants.REQ_SITE_DETAIL, searchUrl, R.string.str_searching);

		// 列表点击事件
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int pos, long arg3) {
				try {
					// 获取线路名
					lineName = jsaArray.getJSONObject(pos).getString("name");
					// 转入线路查询的查询串
					String url = "http://bus.transit.example/traffic.shtml?"
							+ "t=json&act=trafficLineFuzzySearch2&name=%1$s&diretion=%2$s&cityId=%3$s";
					// Always asks for the "UP" direction; the reply may still carry both
					// directions, which handleMsg checks.
					url = String.format(url, PublicFunctions.urlEncode(lineName), "UP", cityId);
					// 调用线路查询
					sendReq(OcnBusConstants.REQ_LINE_FUZZY, url,
							R.string.str_searching);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 添加到查询历史记录
	 */
	private void setHistory() {
		// History is one string of entries joined by "@@", each shaped as
		// city##name##type##payload; here the payload is the full query, so a history launch can
		// replay it.
		String strHistory = setting.read("OCNBUS_SEARCH_HISTORY", "");
		String strAppend = cityName + "##" + siteName
				+ "##" + "busSite" + "##"
				+ searchUrl;
		if (strHistory.equals("")) {
			// A duplicate is skipped by a substring test against the whole string, so an entry
			// already present is neither added again nor moved to the front.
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
	public void handleMsg(Message msg) {
		super.handleMsg(msg);
		switch (msg.what) {
		// 站点详情查询完成
		case OcnBusConstants.REQ_SITE_DETAIL:
			String res = (String) msg.obj;
			if (PublicFunctions.isStringNullorEmpty(res)) {
				Toast.makeText(SiteDetailActivity.this, R.string.str_net_error,
						Toast.LENGTH_LONG).show();
				break;
			}

			try {
				JSONObject jso = new JSONObject(res);
				jsaArray = jso.getJSONArray("lineList");
				adapter = new CommonAdapter(SiteDetailActivity.this, jsaArray,
						R.layout.arrow_list_item, new String[] { "name" },
						new int[] { R.id.tv01 });
				lvList.setAdapter(adapter);

				// 设置经过的线路条目
				int len = jsaArray.length();
				// The label shows how many lines pass the stop, e.g. a three-element lineList
				// gives "途经3条线".
				tvLineNo.setText("途经" + len + "条线");

				// 非历史记录方式启动保存历史记录
				if (!isHistory) {
					// 设置历史记录
					setHistory();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case OcnBusConstants.REQ_LINE_FUZZY:
			String res2 = (String) msg.obj;
			if (PublicFunctions.isStringNullorEmpty(res2)) {
				Toast.makeText(SiteDetailActivity.this, R.string.str_net_error,
						Toast.LENGTH_LONG).show();
				break;
			}
			try {
				JSONObject jsoResult = new JSONObject(res2);
				JSONArray jsLineArray = jsoResult.getJSONArray("lineList");
				// 取第一条线路，含一个或两个方向
				JSONArray jsonArrayItem = jsLineArray.getJSONArray(0);
				// 上行站点
				JSONObject jsoUpStation = jsonArrayItem.getJSONObject(0);
				// 下行站点
				JSONObject jsoDownStation = null;
				boolean hvReverse = false;
				// A second element means the line also runs the other way, and LineDetailActivity
				// is told through hvReverse and strDownStation.
				if (jsonArrayItem.length() == 2) {
					hvReverse = true;
					jsoDownStation = jsonArrayItem.getJSONObject(1);
				}
				Bundle bundle = new Bundle();
				bundle.putString("strUpStation", jsoUpStation.toString());
				bundle.putBoolean("isHistory", false);
				if (hvReverse) {
					bundle.putBoolean("hvReverse", true);
					bundle.putString("strDownStation",
									jsoDownStation.toString());
				}
				PublicFunctions.startNewActivity(SiteDetailActivity.this,
						LineDetailActivity.class, bundle);
			} catch (JSONException e) {
				// An empty lineList or a missing key raises JSONException here, which is reported
				// as the line not being found.
				e.printStackTrace();
				Toast.makeText(SiteDetailActivity.this, R.string.str_line_not_found,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
