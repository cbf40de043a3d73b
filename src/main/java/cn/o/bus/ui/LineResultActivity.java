/*
 * Shows bus route plans between two points: it reads the start and end from the launching intent,
 * either as a fresh search (named places, or the user's position at one end) or as a saved history
 * entry, builds a trafficTwoPointSearch URL and sends it with sendReq. The JSON reply arrives in
 * handleMsg, where sortRoutes reorders the routes into the shared routes array. The list adapter
 * and the item-click handler both index that array by row position. Each row turns the plan HTML
 * into plain text with clickable station and line spans, and the top-right button re-queries with
 * the ends swapped while isReverseNow tracks the direction shown. Fresh searches are prepended to
 * a capped history string kept in settings.
 */
package cn.o.bus.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.bus.control.LineResultDialog;
import cn.o.bus.data.LineResultDialogData;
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

public class LineResultActivity extends BaseActivity {
	private Button btnBack = null;
	private Button btnReverse = null;
	private TextView tvPlanName = null;
	private TextView tvPlanNo = null;
	private BaseAdapter adapter = null;
	private ListView lvList = null;
	private TextView tvStartPt = null;
	private TextView tvEndPt = null;

	private Bundle bundle = null;

	// 起点
	private String startName = null;
	private String startId = null;
	private String startType = null;
	private String startX = null;
	private String startY = null;

	// 终点
	private String endId = null;
	private String endName = null;
	private String endType = null;
	private String endX = null;
	private String endY = null;

	/**
	 * Default city id. Only initSearch replaces it from settings, so in history mode this value
	 * goes into the line-detail URLs.
	 */
	private String cityId = "6";
	private String cityName = "";
		
	/**
	 * Routes after sortRoutes, where index i is list row i. Every search or reverse reply replaces
	 * the array.
	 */
	private JSONArray routes = null;
	private SettingManager setting = null;
	private LineResultDialog dialog = null;
	
	private boolean searchByPos = false;
	private boolean isStartByPos = false;
	private boolean isHistory = false;
	/**
	 * True while the shown results are for the swapped direction. It flips only when a reverse
	 * reply arrives with content, and is read when building the next reverse URL and the dialog's
	 * end labels.
	 */
	private boolean isReverseNow = false;

	// 位置检索时的经纬度
	private String lat = null;
	private String lng = null;

	/**
	 * Tag-free text of the last clicked plan, also passed into lineResultDialogData.
	 */
	public String smsContent = "";
	private String searchUrl = null;
	
	private LineResultDialogData lineResultDialogData = null;
	
	public ProgressDialog progressDialog = null;
	
	@Override
	public void init() {
		setContentView(R.layout.line_result);
		
		btnBack = (Button) findViewById(R.id.btn_top_left);
		btnReverse = (Button) findViewById(R.id.btn_top_right);
		tvPlanName = (TextView) findViewById(R.id.tvPlanName);
		tvPlanNo = (TextView) findViewById(R.id.tvPlanNo);
		lvList = (ListView) findViewById(R.id.lvList);
		tvStartPt = (TextView) findViewById(R.id.tvStartPt);
		tvEndPt = (TextView) findViewById(R.id.tvEndPt);

		bundle = getIntent().getExtras();

		// The extras must be present. A history entry supplies only the two names and the saved
		// URL, so ids, types, coordinates and settings stay unset.
		isHistory = bundle.getBoolean("isHistory");

		if(isHistory){
			initHistory();
		}else{
			initSearch();
		}
		
		lineResultDialogData = new LineResultDialogData();
	}

	private void initHistory() {
		startName = bundle.getString("startName");
		endName = bundle.getString("endName");
	}

	private void initSearch() {
		// 用来区分当次检索是否是位置检索
		searchByPos = bundle.getBoolean("searchByPos");
		// 用来区分当次位置检索的位置是在起点还是在终点
		isStartByPos = bundle.getBoolean("isStartByPos");

		// In a position search, lat/lng are the user's own position, placed at the end that
		// isStartByPos names; the other end is sent by name only.
		if (searchByPos) {// 位置检索
			lat = bundle.getString("lat");
			lng = bundle.getString("lng");
			
			if (isStartByPos) { // 位置在起点
				startName = "我的位置";
				endName = bundle.getString("endName");
			} else {// 位置在终点
				endName = "我的位置";
				startName = bundle.getString("endName");
			}
		} else {// 非位置检索
			endId = bundle.getString("endId");
			endName = bundle.getString("endName");
			endType = bundle.getString("endType");
			endX = bundle.getString("endX");
			endY = bundle.getString("endY");

			startId = bundle.getString("startId");
			startName = bundle.getString("startName");
			startType = bundle.getString("startType");
			startX = bundle.getString("startX");
			startY = bundle.getString("startY");
		}
		
		// Settings are read only on the search path, and setHistory depends on this instance.
		setting = SettingManager.getInstance(getApplication());
		cityId = setting.read("CURRENT_CITY_ID", "6");
		cityName = setting.read("CURRENT_CITY_NAME", "广州");

	}

	@Override
	public void setupView() {
		// 按钮监听
		btnBack.setOnClickListener(this);
		btnReverse.setOnClickListener(this);
		tvStartPt.setText(startName);
		tvEndPt.setText(endName);
		
		// Kept in a field because setHistory stores it, so a history entry can replay exactly this
		// request.
		searchUrl = getUrl();
		sendReq(OcnBusConstants.REQ_TWO_POINT_SEARCH, searchUrl, R.string.str_searching);
		
		dialog = new LineResultDialog(this, R.style.LineResultDialog);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				try {
					// Row position indexes routes directly because the adapter lists them in the
					// same order.
					JSONObject route = routes.getJSONObject(pos).getJSONObject("json").getJSONObject("route");
					JSONObject start = route.getJSONObject("start");
					Double tmpStartLatb = start.getDouble("latb");
					Double tmpStartLngb = start.getDouble("lngb");
					String tmpStartName = start.getString("name");
					JSONObject end = route.getJSONObject("end");
					Double tmpEndLatb = end.getDouble("latb");
					Double tmpEndLngb = end.getDouble("lngb");
					String tmpEndName = end.getString("name");

					// Relabel whichever end is the user's position. After a reverse, that end has
					// moved to the other side, so the label moves too.
					if (searchByPos) {
						if (isStartByPos) {
							if (isReverseNow) {
								tmpEndName = "我的位置";
							} else {
								tmpStartName = "我的位置";
							}
						}else{
							if (isReverseNow) {
								tmpStartName = "我的位置";
							} else {
								tmpEndName = "我的位置";
							}
						}
					}
					
					lineResultDialogData.setStartInfo(tmpStartLatb, tmpStartLngb, tmpStartName);
					lineResultDialogData.setEndInfo(tmpEndLatb, tmpEndLngb, tmpEndName);

					String routeSms = routes.getJSONObject(pos).getString("html");
					smsContent = delHtmlHead(routeSms);
					lineResultDialogData.setSmsContent(smsContent);
					
					// The dialog is created once in setupView and reshown for each click with
					// freshly set data.
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private String getUrl() {
		String tempUrl;
		// History mode replays the stored URL and hides the reverse button, since no ids or
		// coordinates were loaded to build a swapped query.
		if(isHistory){
			tempUrl = bundle.getString("searchUrl");	
			btnReverse.setVisibility(View.INVISIBLE);
		}else if (searchByPos) {
			if (isStartByPos) {
				// Longitude fills the first slot and latitude the second. For example, lng "113.3"
				// and lat "23.1" give startLng=113.3&startLat=23.1&endName=<encoded name>.
				String byPosUrl = "http://transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startLng=%1$s&startLat=%2$s&endName=%3$s";
				tempUrl = String.format(byPosUrl, lng, lat, PublicFunctions.urlEncode(endName));
			} else {
				String byPosUrl = "http://transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startName=%1$s&endLng=%2$s&endLat=%3$s";
				tempUrl = String.format(byPosUrl, PublicFunctions.urlEncode(startName), lng, lat);
			}
		} else {
			// Eleven positional placeholders, so the argument order below must match them exactly.
			// Only the names are URL-encoded.
			String url = "http://transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startId=%1$s&startName=%2$s&startType=%3$s&startX=%4$s&startY=%5$s&endId=%6$s&endName=%7$s&endType=%8$s&endX=%9$s&endY=%10$s&cityId=%11$s";
			tempUrl = String.format(url, startId, PublicFunctions.urlEncode(startName), startType, startX, startY, endId, PublicFunctions.urlEncode(endName), endType, endX, endY, cityId);
		}
		return tempUrl;
	}

	/**
	 * Prepends this search to the history string. Entries are separated by "@@" and fields inside
	 * an entry by "##" (city, route title, "bus", URL).
	 */
	private void setHistory(){
		String strHistory = setting.read("OCNBUS_SEARCH_HISTORY", "");

		// 组装数据
		String strAppend = cityName + "##" + startName + " 到 " + endName + "##" + "bus" + "##" + searchUrl;
		
		if(strHistory.equals("")){ //从来没有查过
			strHistory = strAppend;
		}else{
			// An identical entry already present is left where it is, not moved to the front.
			if(!strHistory.contains(strAppend)){
				// Twenty entries contain 19 separators. Cutting at the last "@@" leaves 19, and
				// the prepend restores 20, so the list never grows past 20.
				if(PublicFunctions.countMatch(strHistory, "@@") >= 19){	//过20条时删除最后一条记录
					int lastAt = strHistory.lastIndexOf("@@");
					strHistory = strHistory.substring(0, lastAt);
				}
				strHistory = strAppend + "@@" + strHistory;
			}
		}
		setting.write("OCNBUS_SEARCH_HISTORY", strHistory);
	}
	
	@Override
	public void handleMsg(Message msg) {
		super.handleMsg(msg);
		// An empty reply only shows a toast and leaves the current list unchanged.
		switch (msg.what) {
			case OcnBusConstants.REQ_TWO_POINT_SEARCH:{//首次查询
				String searchRes = (String)msg.obj;
				if (PublicFunctions.isStringNullorEmpty(searchRes)) {
					Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG).show();
					return;
				}
				
				try {
					JSONObject jobject = new JSONObject(searchRes);
					JSONObject result = jobject.getJSONObject("result");
					
					routes = result.getJSONArray("routes");
					
					// Routes are reordered before the count and adapter use them, so rows follow
					// the server's rankings.
					routes = sortRoutes(routes);
					
					tvPlanNo.setText(routes.length() + "种");

					adapter = new ThisAdapter(this);
					lvList.setAdapter(adapter);
					
					// Only fresh searches are recorded. Replaying a history entry would otherwise
					// store it again.
					if (!isHistory) {
						setHistory();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} break;
			
			case OcnBusConstants.REQ_TWO_POINT_REVERSE_SEARCH:{//异位后查询
				String searchRes = (String)msg.obj;
				if (PublicFunctions.isStringNullorEmpty(searchRes)) {
					Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG).show();
					return;
				}
				
				// The direction flag and the labels change only after a non-empty reply, so a
				// failed reverse keeps the old direction.
				if(isReverseNow){
					isReverseNow = false;
					tvStartPt.setText(startName);
					tvEndPt.setText(endName);
				}else{
					isReverseNow = true;
					tvStartPt.setText(endName);
					tvEndPt.setText(startName);
				}
				
				try {
					JSONObject jobject = new JSONObject(searchRes);
					JSONObject result = jobject.getJSONObject("result");
					
					routes = result.getJSONArray("routes");
					routes = sortRoutes(routes);
					tvPlanNo.setText(routes.length() + "种");

					adapter = new ThisAdapter(this);
					lvList.setAdapter(adapter);
					
					if (!isHistory) {
						setHistory();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} break;
			
			case OcnBusConstants.REQ_LINE_DETAIL:{//线路查询
				String res = (String)msg.obj;
				if (PublicFunctions.isStringNullorEmpty(res)) {
					Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG).show();
					return;
				}
				
				try {
					JSONObject jobject = new JSONObject(res);
					// lineList[0] holds one object per direction of the line. A second object
					// means a reverse direction exists.
					JSONArray jsonArray = jobject.getJSONArray("lineList");
					JSONArray jsonArrayItem = jsonArray.getJSONArray(0);
					JSONObject jsoUpStation = jsonArrayItem.getJSONObject(0);
					JSONObject jsoDownStation = null;
					boolean hvReverse = false;
					if (jsonArrayItem.length() == 2) {
						jsoDownStation = jsonArrayItem.getJSONObject(1);
						hvReverse = true;
					}

					Bundle bundle = new Bundle();
					bundle.putString("strUpStation", jsoUpStation.toString());
					bundle.putBoolean("isHistory", false);
					if (hvReverse) {
						bundle.putBoolean("hvReverse", true);
						bundle.putString("strDownStation", jsoDownStation.toString());
					}
					
					PublicFunctions.startNewActivity(LineResultActivity.this, LineDetailActivity.class, bundle);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} break;
		}
	}

	/**
	 * Strips tags, "&nbsp;", periods and all whitespace, and turns both quote kinds into ‘. For
	 * example, "<b>A</b>&nbsp;B." becomes "A&nbsp;B.", then "AB.", then "AB". getIndexs relies on
	 * this same function so its offsets line up with the displayed text.
	 */
	private String delHtmlHead(String htmlString) {
		return htmlString.replaceAll("</?[^>]+>", "").replace("&nbsp;", "").replace(".", "").replace("\"", "‘").replace("'", "‘")
				.replaceAll("\\s*|\t|\r|\n", "");
	}

	// 找出站点和线路链接在去掉标签后的文本中的位置
	private List<HashMap<String, Object>> getIndexs(String rtHtml) {
		// Each opening anchor tag is inspected. Anchors that call neither showStation nor showLine
		// add nothing.
		Pattern pattern = Pattern.compile("<a[^<>]*>");
		List<HashMap<String, Object>> indexs = new ArrayList<HashMap<String, Object>>();
		Matcher mat = pattern.matcher(rtHtml);

		while (mat.find()) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			String aString = mat.group();

			if (aString.contains("showStation")) {
				// Splitting on single quotes puts the quoted arguments at odd indexes. For
				// example, "showStation('12','Foo','BUS')" gives id at 1, name at 3 and type at 5.
				String[] stationInfo = aString.split("'");
				String type = stationInfo[5];

				if (type.equals("BUS") || type.equals("SUBWAY")) {
					String id = stationInfo[1];
					String name = stationInfo[3];

					// The start offset is the stripped length of everything before the tag. The
					// end offset is the stripped length up to the next "</a>", so the span covers
					// exactly the link text.
					int startIdx = delHtmlHead(rtHtml.substring(0, mat.start())).length();
					int endIdx = delHtmlHead(rtHtml.substring(0, rtHtml.indexOf("</a>", mat.end()))).length();

					map.put("id", id);
					map.put("name", name);
					map.put("type", type);
					map.put("startIdx", startIdx);
					map.put("endIdx", endIdx);

					indexs.add(map);
				}
			} else if (aString.contains("showLine")) {
				String[] lineInfo = aString.split("'");
				String type = "LINE";
				String id = lineInfo[1];

				int startIdx = delHtmlHead(rtHtml.substring(0, mat.start())).length();
				int endIdx = delHtmlHead(rtHtml.substring(0, rtHtml.indexOf("</a>", mat.end()))).length();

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
	 * Row views cached as the convertView tag; data holds the route the row is showing.
	 */
	public class ThisHolder {
		public TextView tv01 = null;
		public TextView tv02 = null;
		public TextView tv03 = null;

		public JSONObject data = null;
	}

	private class ThisAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public ThisAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null routes array, which is the case before the first reply, shows an empty list.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row fills the holder from its views. A recycled row reuses the holder stored
			// in its tag, which is reset at the end of this method.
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

				// 方案概要
				String routHtml = holder.data.getString("routHtml");
				// 方案详情 (带站点和线路链接的html)
				String html = holder.data.getString("html");

				holder.tv01.setText(routHtml);

				// The displayed text and the span offsets both come from delHtmlHead applied to
				// the same html, which keeps them aligned.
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

					sp.setSpan(new IntentSpan(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Station links open station details and line links request line
							// details. SUBWAY spans match neither branch, so clicking them does
							// nothing.
							if (type.equals("BUS")) {
								Bundle bundle = new Bundle();
								bundle.putString("selectedSiteId", id);
								bundle.putString("siteName", name);
								bundle.putBoolean("isHistory", false);
								PublicFunctions.startNewActivity(LineResultActivity.this, SiteDetailActivity.class, bundle);
							} else if (type.equals("LINE")) {
								String url = "http://transit.example/traffic.shtml?t=json&act=trafficLineSearch2&id=%1$s&cityId=%2$s";
								url = String.format(url, id , cityId);
								// The reply comes back to handleMsg under REQ_LINE_DETAIL, which
								// opens LineDetailActivity.
								sendReq(OcnBusConstants.REQ_LINE_DETAIL, url, R.string.str_searching);
							}
						}
					}), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.tv03.setText(sp);
				// Without LinkMovementMethod the TextView would not deliver touches to the
				// clickable spans.
				holder.tv03.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			convertView.setTag(holder);
			return convertView;
		}
	}

	/**
	 * Clickable span that forwards its click to a listener, letting each span carry its own id and
	 * type in a closure.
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

	public LineResultDialogData getLineResultDialogData(){
		return lineResultDialogData;
	}
	
	public void showProgressDialog(){
		progressDialog = PublicFunctions.creatProgressDialog(this, null, R.string.str_searching, true, true, progressDialog);
		progressDialog.show();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Any progress dialog still open is cancelled when the activity returns to the foreground.
		if(progressDialog != null){
			progressDialog.cancel();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(progressDialog != null){
			progressDialog.cancel();
		}
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.btn_top_left:
			finish();
			break;
			
		case R.id.btn_top_right:
			String url;
			// 如果是位置搜索特殊处理切换请求url
			if (searchByPos) {
				if(isStartByPos){
					if (isReverseNow) {
						String byPosUrl = "http://transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startLng=%1$s&startLat=%2$s&endName=%3$s";
						url = String.format(byPosUrl, lng, lat, PublicFunctions.urlEncode(endName));
					} else {
						String byPosUrl = "http://transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startName=%1$s&endLng=%2$s&endLat=%3$s";
						// Here the named place moves to the start and the user's position to the
						// end.
						url = String.format(byPosUrl, PublicFunctions.urlEncode(endName), lng, lat);
					}
				} else {
					if (isReverseNow) {
						String byPosUrl = "http://transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startName=%1$s&endLng=%2$s&endLat=%3$s";
						url = String.format(byPosUrl, PublicFunctions.urlEncode(startName), lng, lat);
					} else {
						String byPosUrl = "http://transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startLng=%1$s&startLat=%2$s&endName=%3$s";
						url = String.format(byPosUrl, lng, lat, PublicFunctions.urlEncode(startName));
					}
				}
			} else {
				url = "http://transit.example/traffic.shtml?t=json&act=trafficTwoPointSearch&startId=%1$s&startName=%2$s&startType=%3$s&startX=%4$s&startY=%5$s&endId=%6$s&endName=%7$s&endType=%8$s&endX=%9$s&endY=%10$s&cityId=%11$s";
				// When reversed, the original start-to-end query is rebuilt; otherwise every end
				// field is swapped into the start slots.
				if (isReverseNow) {
					url = String.format(url, startId, PublicFunctions.urlEncode(startName), startType, startX, startY, endId, PublicFunctions.urlEncode(endName), endType, endX, endY, cityId);
				} else {
					url = String.format(url, endId, PublicFunctions.urlEncode(endName), endType, endX, endY, startId , PublicFunctions.urlEncode(startName), startType, startX, startY, cityId);
				}
			}
			sendReq(OcnBusConstants.REQ_TWO_POINT_REVERSE_SEARCH, url, R.string.str_searching);
			break;
		}
	}
	
	/**
	 * Places each route at the index given by the first number in its comma-separated "rankings",
	 * minus one. For example, "2,5" puts the route at index 1. A ranking of 0 drops the route, and
	 * entries that fail to read are skipped without error.
	 */
	public JSONArray sortRoutes(JSONArray routes){
		JSONArray sorted = new JSONArray();
		if(routes != null){
			int len = routes.length();
			for(int i = 0;i < len; i ++){
				JSONObject object = null;
				try {
					object = routes.getJSONObject(i);
				} catch (JSONException e) {
				}
				if(object != null){
					try {
						String[] orders = object.getString("rankings").split(",");
						if(orders != null && orders.length > 0){
							int order = Integer.parseInt(orders[0]);
							if(order != 0){
								// put at an index beyond the current length pads the gap with
								// nulls, so the ranking numbers set the final positions.
								sorted.put(order - 1, object);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		}
		return sorted;
	}

}
