/*
 * Shows the subway transfer plans held in a JSON string passed through the intent, one list row
 * per route. init parses result.routes, sets the adapter and, unless the search came from history,
 * prepends it to the stored search history. Each row strips its route html to plain text and turns
 * the station and line anchors into clickable spans at the offsets found by getIndexs. A station
 * span opens SiteDetailActivity. A line span requests the line, and handleMsg turns the reply into
 * extras for LineDetailActivity.
 */
package cn.o.bus.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示地铁换乘方案
 * 
 */
public class SubwayResultActivity extends BaseActivity {
	private Button btnBack = null;
	private TextView tvPlanNo = null;
	private TextView tvStartPt = null;
	private TextView tvEndPt = null;
	private Bundle bundle = null;
	private ListView lvList = null;
	private BaseAdapter adapter = null;
	/**
	 * The raw response string from the extras; it is parsed here and also stored whole in the
	 * history entry.
	 */
	private String res = null;
	private String strStart = null;
	private String strEnd = null;
	private boolean isHistory = false;
	private SettingManager setting = null;
	private String cityId = "6";
	private String cityName = "";
	/**
	 * Backs the adapter; it stays null when parsing fails, and getCount then returns 0.
	 */
	private JSONArray routes = null;

	@Override
	public void init() {
		super.init();
		setContentView(R.layout.subway_result);
		btnBack = (Button) findViewById(R.id.btn_top_left);
		tvPlanNo = (TextView) findViewById(R.id.tvPlanNo);
		tvStartPt = (TextView) findViewById(R.id.tvStartPt);
		tvEndPt = (TextView) findViewById(R.id.tvEndPt);
		lvList = (ListView) findViewById(R.id.lvList);
		bundle = getIntent().getExtras();
		setting = SettingManager.getInstance(getApplication());
		cityId = setting.read("CURRENT_CITY_ID", "6");
		// The city name is used only as the first field of the history entry.
		cityName = setting.read("CURRENT_CITY_NAME", "广州");

		isHistory = bundle.getBoolean("isHistory");
		strStart = bundle.getString("strStart");
		strEnd = bundle.getString("strEnd");
		res = bundle.getString("res");

		// A parse failure shows the data-error toast, and the list gets no adapter.
		try {
			routes = new JSONObject(res).getJSONObject("result").getJSONArray(
					"routes");
			adapter = new ThisAdapter(this);
			lvList.setAdapter(adapter);
			tvPlanNo.setText(routes.length() + "种");
			/** 不是从查询历史得到的线路才存入查询历史列表 */
			if (!isHistory) {
				setHistory();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.str_data_error, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void setupView() {
		super.setupView();
		btnBack.setOnClickListener(this);
		tvStartPt.setText(strStart);
		tvEndPt.setText(strEnd);
	}

	/**
	 * 清除html头部和去掉所有换行符等
	 * 
	 * @param htmlString
	 *            html字符串
	 * @return 去掉标签后的文本
	 */
	private String delHtmlHead(String htmlString) {
		// Tags, &nbsp;, periods and all whitespace are removed, and both quote kinds become ‘. The
		// span offsets from getIndexs are measured in this result.
		return htmlString.replaceAll("</?[^>]+>", "").replace("&nbsp;", "")
				.replace(".", "").replace("\"", "‘").replace("'", "‘")
				.replaceAll("\\s*|\t|\r|\n", "");
	}

	/**
	 * 获取换乘方案各项参数的坐标
	 * 
	 * @param rtHtml
	 *            含有html标签的换乘方案内容
	 * @return 各链接的坐标列表
	 */
	private List<HashMap<String, Object>> getIndexs(String rtHtml) {
		// Matches opening anchor tags only; the closing "</a>" is found separately for each span's
		// end.
		Pattern pattern = Pattern.compile("<a[^<>]*>");

		List<HashMap<String, Object>> indexs = new ArrayList<HashMap<String, Object>>();

		Matcher mat = pattern.matcher(rtHtml);
		while (mat.find()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String aString = mat.group();
			if (aString.contains("showStation")) {
				// Splitting on single quotes puts id, name and type at 1, 3 and 5, e.g. "<a
				// onclick=\"showStation('12','X','SUBWAY')\">" gives "12", "X", "SUBWAY"; station
				// anchors of other types are skipped.
				String[] stationInfo = aString.split("'");
				String type = stationInfo[5];
				if (type.equals("SUBWAY")) {
					String id = stationInfo[1];
					String name = stationInfo[3];

					// The span starts where the html before this tag ends once stripped, and
					// ends where the html before its "</a>" ends once stripped. Example: in
					// "ab<a x>C</a>d<a y>E</a>" the second tag gives [4,5) over "E" in "abCdE".
					int startIdx = delHtmlHead(rtHtml.substring(0, mat.start())).length();
					int endIdx = delHtmlHead(rtHtml.substring(0,
							rtHtml.indexOf("</a>", mat.end()))).length();

					map.put("id", id);
					map.put("name", name);
					map.put("type", type);
					map.put("startIdx", startIdx);
					map.put("endIdx", endIdx);

					indexs.add(map);
				}
			} else if (aString.contains("showLine")) {
				// Line anchors supply only an id at field 1, so their map has no "name" and the
				// adapter reads null for it.
				String[] lineInfo = aString.split("'");

				String type = "LINE";
				String id = lineInfo[1];

				int startIdx = delHtmlHead(rtHtml.substring(0, mat.start())).length();
				int endIdx = delHtmlHead(rtHtml.substring(0,
						rtHtml.indexOf("</a>", mat.end()))).length();

				map.put("id", id);
				map.put("type", type);
				map.put("startIdx", startIdx);
				map.put("endIdx", endIdx);

				indexs.add(map);
			}
		}

		return indexs;
	}

	/**
	 * 存入搜索历史
	 */
	private void setHistory() {
		// Entries are joined by "@@", and each entry's fields by "##": city, "start 到 end",
		// "subway", raw response.
		String strHistory = setting.read("OCNBUS_SEARCH_HISTORY", "");
		// 将本次搜索加入历史记录
		String strAppend = cityName + "##" + strStart + " 到 " + strEnd + "##"
				+ "subway" + "##" + res;
		// An entry already present anywhere in the history is not added again.
		if (strHistory.equals("")) {
			strHistory = strAppend;
		} else if (!strHistory.contains(strAppend)) {
			// With 19 separators there are 20 entries, so the oldest (last) one is cut before
			// prepending, keeping at most 20, newest first.
			if (PublicFunctions.countMatch(strHistory, "@@") >= 19) {
				int lastAt = strHistory.lastIndexOf("@@");
				strHistory = strHistory.substring(0, lastAt);
			}
			strHistory = strAppend + "@@" + strHistory;
		}
		setting.write("OCNBUS_SEARCH_HISTORY", strHistory);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_top_left:
			this.finish();
			break;
		}
	}

	@Override
	public void handleMsg(Message msg) {
		super.handleMsg(msg);
		switch (msg.what) {
		case OcnBusConstants.REQ_LINE_DETAIL:
			// This local reply shadows the field res, which is not changed here.
			String res = (String) msg.obj;

			// An empty or null reply shows the network-error toast and opens nothing.
			if (PublicFunctions.isStringNullorEmpty(res)) {
				Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG)
						.show();
				return;
			}

			try {
				// lineList[0] holds one direction object, or two when the line also runs in
				// reverse.
				JSONArray jsonArrayItem = new JSONObject(res)
						.getJSONArray("lineList").getJSONArray(0);

				/** 往上的站点信息 */
				JSONObject jsoUpStation = jsonArrayItem.getJSONObject(0);

				/** 往下的站点信息 */
				JSONObject jsoDownStation = null;

				/** 标识是否有反向线路 */
				boolean hvReverse = false;

				if (jsonArrayItem.length() == 2) {
					jsoDownStation = jsonArrayItem.getJSONObject(1);
					hvReverse = true;
				}

				Bundle bundle = new Bundle();
				bundle.putString("strUpStation", jsoUpStation.toString());
				bundle.putBoolean("isHistory", false);
				// The down-direction extras are added only when a second direction exists.
				if (hvReverse) {
					bundle.putBoolean("hvReverse", true);
					bundle.putString("strDownStation",
							jsoDownStation.toString());
				}

				PublicFunctions.startNewActivity(this,
						LineDetailActivity.class, bundle);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.str_data_error, Toast.LENGTH_LONG)
						.show();
			}

			break;
		}
	}

	/**
	 * Lets a span forward a tap to an ordinary click listener, so each span's closure carries its
	 * own id, type and name.
	 */
	public class IntentSpan extends ClickableSpan {
		private final View.OnClickListener listener;

		public IntentSpan(View.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(View view) {
			listener.onClick(view);
		}
	}

	private class ThisAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public ThisAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return routes == null ? 0 : routes.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When a row is recycled, the fresh holder is replaced by the tag; the tag is set
			// again at the end on both paths.
			ThisHolder holder = new ThisHolder();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.line_result_item, null);
				holder.tv01 = (TextView) convertView.findViewById(R.id.tv01);
				holder.tv02 = (TextView) convertView.findViewById(R.id.tv02);
				holder.tv03 = (TextView) convertView.findViewById(R.id.tv03);
			} else {
				holder = (ThisHolder) convertView.getTag();
			}

			try {
				holder.data = routes.getJSONObject(position);
				String routHtml = holder.data.getString("routHtml");

				String html = holder.data.getString("html");
				// This html, without &nbsp;, feeds both realPlan and getIndexs, so the span
				// offsets index the same stripped text.
				html = html.replace("&nbsp;", "");

				// tv01 shows the routHtml string as given, without stripping; tv02 is not set.
				holder.tv01.setText(routHtml);

				String realPlan = delHtmlHead(html);

				SpannableString sp = new SpannableString(realPlan);

				List<HashMap<String, Object>> indexes = getIndexs(html);
				int len = indexes.size();
				for (int i = 0; i < len; i++) {
					final String id = (String) indexes.get(i).get("id");
					final String type = (String) indexes.get(i).get("type");
					final String name = (String) indexes.get(i).get("name");
					int startIdx = (Integer) indexes.get(i).get("startIdx");
					int endIdx = (Integer) indexes.get(i).get("endIdx");

					// Station spans open the station detail. Line spans request the line as
					// REQ_LINE_DETAIL, which handleMsg turns into the line detail screen.
					sp.setSpan(new IntentSpan(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (type.equals("SUBWAY")) {
								Bundle bundle = new Bundle();
								bundle.putString("selectedSiteId", id);
								bundle.putString("siteName", name);
								bundle.putBoolean("isHistory", false);
								PublicFunctions
										.startNewActivity(
												SubwayResultActivity.this,
												SiteDetailActivity.class,
												bundle);
							} else if (type.equals("LINE")) {
								String url = "http://query.transit.example/traffic.shtml?t=json&act=trafficLineSearch2&id=%1$s&cityId=%2$s";
								// The line id and current city id fill the two placeholders in
								// order.
								url = String.format(url, id, cityId);
								sendReq(OcnBusConstants.REQ_LINE_DETAIL,
										url,
										R.string.str_searching);
							}
						}
					}), startIdx, endIdx,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				// LinkMovementMethod is what lets the ClickableSpans in tv03 receive taps.
				holder.tv03.setText(sp);
				holder.tv03.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			convertView.setTag(holder);
			return convertView;
		}
	}

	public class ThisHolder {
		public TextView tv01;
		public TextView tv02;
		public TextView tv03;
		public JSONObject data = null;
	}
}
