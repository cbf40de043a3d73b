/* Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves in this old form: a plain replacement that lets the app run. */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transit, POI and bus line searches in a city given by name. The stand-in asks the map service
 * (answered by the project's replacement server) on a thread of its own and calls the listener on
 * the main thread, with error 0 when something was found and ERROR_NOT_FOUND otherwise.
 */
public class MKSearch {
	public static final int ERROR_NOT_FOUND = 100;
	private static final String SERVICE = "http://api.map.example/mapsearch.shtml?act=";
	private static final int TRANSIT = 0;
	private static final int POI = 1;
	private static final int BUS_LINE = 2;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener = null;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return manager != null;
	}

	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		ask(TRANSIT, "transit&city=" + encode(city) + "&start=" + encode(start.name) + "&end=" + encode(end.name));
		return 0;
	}

	public int poiSearchInCity(String city, String key) {
		ask(POI, "poi&city=" + encode(city) + "&key=" + encode(key));
		return 0;
	}

	public int busLineSearch(String city, String uid) {
		ask(BUS_LINE, "busline&city=" + encode(city) + "&uid=" + encode(uid));
		return 0;
	}

	private void ask(final int kind, final String query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String reply = fetch(SERVICE + query);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(kind, reply);
					}
				});
			}
		}).start();
	}

	private void deliver(int kind, String reply) {
		MKTransitRouteResult transit = null;
		MKPoiResult poi = null;
		MKBusLineResult busLine = null;
		if (reply != null && !reply.equals("none")) {
			try {
				JSONObject json = new JSONObject(reply);
				if (kind == TRANSIT) {
					transit = transitResult(json);
				} else if (kind == POI) {
					poi = poiResult(json);
				} else {
					busLine = busLineResult(json);
				}
			} catch (JSONException e) {
				Log.w("MKSearch", "unreadable reply: " + reply, e);
			}
		}
		if (kind == TRANSIT) {
			listener.onGetTransitRouteResult(transit, transit == null ? ERROR_NOT_FOUND : 0);
		} else if (kind == POI) {
			// The type argument is always 0 here, while the SDK passes the kind of result it
			// found, such as a POI list or a city list.
			listener.onGetPoiResult(poi, 0, poi == null ? ERROR_NOT_FOUND : 0);
		} else {
			listener.onGetBusDetailResult(busLine, busLine == null ? ERROR_NOT_FOUND : 0);
		}
	}

	private static MKTransitRouteResult transitResult(JSONObject json) throws JSONException {
		JSONArray jsPlans = json.getJSONArray("plans");
		List<MKTransitRoutePlan> plans = new ArrayList<MKTransitRoutePlan>();
		for (int i = 0; i < jsPlans.length(); i++) {
			JSONArray jsLines = jsPlans.getJSONObject(i).getJSONArray("lines");
			JSONArray jsWalks = jsPlans.getJSONObject(i).getJSONArray("walks");
			List<MKLine> lines = new ArrayList<MKLine>();
			for (int j = 0; j < jsLines.length(); j++) {
				JSONObject line = jsLines.getJSONObject(j);
				lines.add(new MKLine(line.getString("title"), stop(line.getString("on")), stop(line.getString("off"))));
			}
			List<MKRoute> walks = new ArrayList<MKRoute>();
			for (int j = 0; j < jsWalks.length(); j++) {
				// Each walk holds only its length in metres and no steps, unlike the SDK's routes,
				// which list their steps.
				walks.add(new MKRoute(jsWalks.getInt(j), new ArrayList<MKStep>()));
			}
			plans.add(new MKTransitRoutePlan(lines, walks));
		}
		return plans.isEmpty() ? null : new MKTransitRouteResult(plans);
	}

	private static MKPoiResult poiResult(JSONObject json) throws JSONException {
		JSONArray jsPois = json.getJSONArray("pois");
		List<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
		for (int i = 0; i < jsPois.length(); i++) {
			MKPoiInfo info = stop(jsPois.getJSONObject(i).getString("name"));
			info.uid = jsPois.getJSONObject(i).getString("uid");
			info.ePoiType = jsPois.getJSONObject(i).getInt("type");
			pois.add(info);
		}
		return pois.isEmpty() ? null : new MKPoiResult(pois);
	}

	private static MKBusLineResult busLineResult(JSONObject json) throws JSONException {
		JSONArray stations = json.getJSONArray("stations");
		List<MKStep> steps = new ArrayList<MKStep>();
		for (int i = 0; i < stations.length(); i++) {
			steps.add(new MKStep(stations.getString(i)));
		}
		return new MKBusLineResult(json.getString("name"), json.getString("startTime"),
				json.getString("endTime"), new MKRoute(0, steps));
	}

	private static MKPoiInfo stop(String name) {
		MKPoiInfo info = new MKPoiInfo();
		info.name = name;
		return info;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The reply body, or null when the service can't be reached or answers an error. */
	private static String fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line).append('\n');
				}
				return body.toString().trim();
			} finally {
				connection.disconnect();
			}
		} catch (java.io.IOException e) {
			Log.w("MKSearch", "map service unreachable: " + url, e);
			return null;
		}
	}
}
