/*
 * Loads the bundled metro JSON once, keeps one object per city id, and answers line and station
 * queries for that city. getInstance is the only way in: on its first call it parses the whole
 * resource, then takes the array stored under the city id, and the constructor adds each line's
 * first and last station names. Queries then address a line by its position in that array and a
 * station by its position in the line's stations array, so positions taken from getArrLine and
 * getStation can be passed straight back.
 */
package cn.o.bus.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各城市地铁数据，读取自随程序发布的subway.json。pos是线路在城市中的下标，index是站点在线路中的下标。
 */
public class GZsubWayData {
	private static final String DATA_FILE = "/cn/o/bus/data/subway.json";
	/**
	 * Whole parsed resource, filled lazily by readAll; it is reached only through the synchronized
	 * getInstance, so it is parsed once.
	 */
	private static JSONObject allCities = null;
	/**
	 * Cache keyed by city id; a city absent from the file is cached with an empty line list, so
	 * each id is looked up in the JSON only once.
	 */
	private static Map<String, GZsubWayData> instances = new HashMap<String, GZsubWayData>();

	/** 该城市的线路，每条含name、startTime、endTime、price、stations及起终点站名 */
	private JSONArray lines = null;

	private GZsubWayData(JSONArray lines) {
		this.lines = lines;
		// Writes into the JSON objects in place, so the added names are also visible through
		// getSubWayjsObj. An empty stations array makes getJSONObject throw; the exception is
		// printed and that line simply lacks the two names.
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.optJSONObject(i);
			JSONArray stations = line.optJSONArray("stations");
			try {
				line.put("startStationName", stations.getJSONObject(0).getString("name"));
				line.put("endStationName", stations.getJSONObject(stations.length() - 1).getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static synchronized GZsubWayData getInstance(String cityId) {
		GZsubWayData data = instances.get(cityId);
		if (data == null) {
			// optJSONArray gives null for an unknown id; the empty array used instead makes
			// getArrLine return a zero-length array.
			JSONArray lines = readAll().optJSONArray(cityId);
			data = new GZsubWayData(lines == null ? new JSONArray() : lines);
			instances.put(cityId, data);
		}
		return data;
	}

	private static JSONObject readAll() {
		if (allCities == null) {
			try {
				InputStream in = GZsubWayData.class.getResourceAsStream(DATA_FILE);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read returns -1, then decodes all the bytes as UTF-8
				// at once, so a multi-byte character split across two chunks stays intact.
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
				allCities = new JSONObject(out.toString("UTF-8"));
			} catch (IOException e) {
				// Both failures become unchecked, so callers of getInstance need no try; allCities
				// stays null and the next call tries again.
				throw new IllegalStateException("metro data missing: " + DATA_FILE, e);
			} catch (JSONException e) {
				throw new IllegalStateException("metro data unreadable: " + DATA_FILE, e);
			}
		}
		return allCities;
	}

	/** 线路名 */
	public String[] getArrLine() {
		String[] names = new String[lines.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = lines.optJSONObject(i).optString("name");
		}
		return names;
	}

	/** 第pos条线路的站名 */
	public String[] getStation(int pos) {
		JSONArray stations = lines.optJSONObject(pos).optJSONArray("stations");
		String[] names = new String[stations.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = stations.optJSONObject(i).optString("name");
		}
		return names;
	}

	public JSONObject getSubWayjsObj(int pos) {
		return lines.optJSONObject(pos);
	}

	/** 经过第pos条线路第index个站的所有线路名 */
	public String[] getPassedLines(int pos, int index) {
		String siteName = getStation(pos)[index];
		List<String> passed = new ArrayList<String>();
		for (int i = 0; i < lines.length(); i++) {
			for (String name : getStation(i)) {
				if (name.equals(siteName)) {
					passed.add(lines.optJSONObject(i).optString("name"));
					break;
				}
			}
		}
		return passed.toArray(new String[passed.size()]);
	}

	/** 第pos条线路第index个站的出入口，没有时为null */
	public JSONArray getJsArrExits(int pos, int index) {
		// optJSONArray gives null when the station has no exits key.
		return lines.optJSONObject(pos).optJSONArray("stations").optJSONObject(index).optJSONArray("exits");
	}
}
