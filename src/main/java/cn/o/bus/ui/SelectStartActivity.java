/*
 * Lets the user pick a trip's start point, then its end point, from candidate lists, and opens
 * LineResultActivity with both. init reads the start candidates and the typed start and end names
 * from the intent. If a candidate matches the typed start name, it is chosen at once and the
 * end-point search is sent; otherwise the start list is shown. handleMsg receives the end
 * candidates and either auto-picks a match or shows them. isStartStat decides whether a list tap
 * picks a start or, through goSearch, an end.
 */
package cn.o.bus.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

public class SelectStartActivity extends BaseActivity {
	private ListView lvList = null;
	private Button btnBack = null;
	private ImageView ivDrect = null;
	private TextView tvTitle = null;
	private BaseAdapter adapter = null;
	private Bundle bundle = null;
	private String res = null;
	private JSONArray startPointList = null;
	private JSONArray endPointList = null;
	private String strEnd = null;
	private String strStart = null;
	private JSONObject startJson = null;
	private JSONObject endJson = null;
	/**
	 * True while the list holds start candidates; set false once the end list replaces it, so
	 * later taps go to goSearch instead of starting another end search.
	 */
	private boolean isStartStat = true;
	/**
	 * Cleared when the start point was matched without user input; together with endNeedSel it
	 * decides whether this screen closes after launching the result page.
	 */
	private boolean startNeedSel = true;
	private boolean endNeedSel = true;
	private SettingManager setting = null;
	private String cityId = "6";
	private String cityName = "";

	@Override
	public void init() {
		setContentView(R.layout.select_on_or_off_site);
		btnBack = (Button) findViewById(R.id.btn_top_left);
		ivDrect = (ImageView) findViewById(R.id.ivDrect);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		lvList = (ListView) findViewById(R.id.lvList);
		ivDrect.setVisibility(View.INVISIBLE);
		tvTitle.setVisibility(View.INVISIBLE);

		setting = SettingManager.getInstance(getApplication());
		// 读取当前城市ID，默认广州【6】
		cityId = setting.read("CURRENT_CITY_ID","6");
		// 读取当前城市名称，默认“广州”
		cityName = setting.read("CURRENT_CITY_NAME","广州");

		// 获取由上一个页面传递过来的数据
		bundle = this.getIntent().getExtras();
		// The "pointList" array of this JSON string supplies the start candidates, while strStart
		// and strEnd are the names the user typed earlier.
		res = bundle.getString("res");
		strEnd = bundle.getString("strEnd");
		strStart = bundle.getString("strStart");
		tvTitle.setText(R.string.str_select_start);
		ivDrect.setBackgroundResource(R.drawable.img_start_point);

		try {
			JSONObject jso = new JSONObject(res);
			if (null != jso) {
				startPointList = jso.getJSONArray("pointList");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.str_data_error, Toast.LENGTH_LONG)
					.show();
			// On unparseable data it returns before any adapter is set, so the list stays empty
			// and only the error toast and back button remain.
			return;
		}
		// 如果列表中有与用户输入匹配的站点（含“XXX站”），锁定直接搜索
		int len = startPointList.length();
		for (int i = 0; i < len; i++) {
			try {
				String name = startPointList.getJSONObject(i).getString("name");
				// A name counts as a match if it contains "Brt" or "BRT" directly followed by the
				// typed text, or equals the text with or without a trailing "站"; e.g. typed "Park"
				// matches "BRTPark", "Park" and "Park站".
				if (name.contains("Brt" + strStart)
						|| name.contains("BRT" + strStart)
						|| name.equals(strStart) || name.equals(strStart + "站")) {
					try {
						startJson = startPointList.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 终点站的查询串
					String url = "http://bus.transit.example/traffic.shtml?t=json&act=trafficPointFuzzySearch&name=%1$s&cityId=%2$s";
					// The typed end name is URL-encoded before it goes into the query, and the
					// city id comes from settings, so the end search is limited to the current
					// city.
					url = String.format(url, PublicFunctions.urlEncode(strEnd), cityId);
					// 查询终点站
					sendReq(OcnBusConstants.REQ_SITE_NAME_LIST, url,
							R.string.str_searching);
					// Breaking at the first match sends only one end-point request, even when
					// several candidates qualify.
					startNeedSel = false;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 还需手动选择
		if (startNeedSel) {
			ivDrect.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			// 用当前站点列表显示
			adapter = new CommonAdapter(this, startPointList,
					R.layout.arrow_list_item, new String[] { "name" },
					new int[] { R.id.tv01 });
			lvList.setAdapter(adapter);
		}
	}

	@Override
	public void setupView() {

		// 后退按钮
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 列表点击
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int pos, long arg3) {
				if (isStartStat) {
					try {
						// The row position indexes startPointList directly, because the adapter
						// was built from that same array.
						startJson = startPointList.getJSONObject(pos);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// 终点站的查询串
					String url = "http://bus.transit.example/traffic.shtml?t=json&act=trafficPointFuzzySearch&name=%1$s&cityId=%2$s";
					url = String.format(url, PublicFunctions.urlEncode(strEnd), cityId);
					// 查询终点站
					sendReq(OcnBusConstants.REQ_SITE_NAME_LIST, url,
							R.string.str_searching);
				} else {
					// In end mode the tapped row is an index into endPointList, which now backs
					// the adapter.
					goSearch(pos);
				}
			}
		});
	}

	/**
	 * @param pos
	 *            所选终点在列表中的位置
	 */
	private void goSearch(int pos) {
		try {
			// startJson must already be set, either by the auto-match in init or by a tap in start
			// mode, before an end can be chosen here.
			endJson = endPointList.getJSONObject(pos);
			String startId = startJson.getString("id");
			String startName = startJson.getString("name");
			String startType = startJson.getString("type");
			String startX = startJson.getJSONObject("coordinate").getString("x");
			String startY = startJson.getJSONObject("coordinate").getString("y");

			String endId = endJson.getString("id");
			String endName = endJson.getString("name");
			String endType = endJson.getString("type");
			String endX = endJson.getJSONObject("coordinate").getString("x");
			String endY = endJson.getJSONObject("coordinate").getString("y");

			// Points are compared by id, not name, so two differently named entries with the same
			// id are still rejected.
			if (startId.equals(endId)) {
				// 起终点不能相同
				Toast.makeText(this, R.string.str_start_same_as_end,
						Toast.LENGTH_LONG).show();
			} else {
				// Writes into the Bundle received from the previous screen, so its original extras
				// such as res, strStart and strEnd are passed on along with the chosen points.
				bundle.putString("startId", startId);
				bundle.putString("startName", startName);
				bundle.putString("startType", startType);
				bundle.putString("startX", startX);
				bundle.putString("startY", startY);

				bundle.putString("endId", endId);
				bundle.putString("endName", endName);
				bundle.putString("endType", endType);
				bundle.putString("endX", endX);
				bundle.putString("endY", endY);

				bundle.putBoolean("searchByPos", false);
				bundle.putBoolean("isHistory", false);
				PublicFunctions.startNewActivity(this, LineResultActivity.class,
						bundle);
				// Only when neither point needed a tap is this screen finished, so a user who
				// chose a point by hand can come back to the list.
				if (!startNeedSel && !endNeedSel) {
					// 如果起终点都是自动查询，在跳转到下一个Activity后需移除当前Activity
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleMsg(Message msg) {
		super.handleMsg(msg);
		switch (msg.what) {

		case OcnBusConstants.REQ_SITE_NAME_LIST:
			String res = (String) msg.obj;

			// A null or empty reply is treated as a network failure, while the literal reply
			// "none" means no end point was found; in both cases the current list is kept.
			if (PublicFunctions.isStringNullorEmpty(res)) {
				Toast.makeText(SelectStartActivity.this, R.string.str_net_error,
						Toast.LENGTH_LONG).show();
				break;
			} else if (res.equals("none")) {
				Toast.makeText(SelectStartActivity.this,
						R.string.str_end_not_found, Toast.LENGTH_LONG).show();
				break;
			}

			try {
				JSONObject jso = new JSONObject(res);

				if (null != jso) {
					endPointList = jso.getJSONArray("pointList");
					// 如果列表中有与用户输入匹配的终点（含“XXX站”），锁定直接搜索
					int len = endPointList.length();
					for (int i = 0; i < len; i++) {
						String name = endPointList.getJSONObject(i).getString(
								"name");
						// Applies the same matching rule as the start point, now against the typed
						// end name.
						if (name.contains("Brt" + strEnd)
								|| name.contains("BRT" + strEnd)
								|| name.equals(strEnd)
								|| name.equals(strEnd + "站")) {
							endNeedSel = false;
							// With both points known, goSearch launches the result screen straight
							// away; endNeedSel is cleared first so goSearch can decide whether to
							// finish.
							goSearch(i);
							break;
						}
					}
					// 还需手动选择终点
					if (endNeedSel) {
						ivDrect.setVisibility(View.VISIBLE);
						tvTitle.setVisibility(View.VISIBLE);
						// 用当前站点列表显示
						adapter = new CommonAdapter(SelectStartActivity.this,
								endPointList, R.layout.arrow_list_item,
								new String[] { "name" }, new int[] { R.id.tv01 });
						lvList.setAdapter(adapter);
						tvTitle.setText(R.string.str_select_end);
						ivDrect.setBackgroundResource(R.drawable.img_end_point);
						// From here on, list taps select an end point instead of requesting
						// another end search.
						isStartStat = false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}
}
