/*
 * Shows one subway station's details: the lines that pass through it and its exits with the places
 * near each. init reads the line position and station index from the intent extras and the current
 * city id. setupView posts message 1 and shows a progress dialog. handleMsg then loads the city's
 * subway data, sets the station name as the title, fills the line badges and the exit list, and
 * cancels the dialog. Tapping a line badge opens that line's detail screen. The dialog is also
 * cancelled on restart and resume, so it closes when the user comes back.
 */
package cn.o.bus.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.o.bus.data.GZsubWayData;

import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.ui.TitleBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SubWaySiteDetailActivity extends BaseActivity {

	private TitleBar titleBar = null;

	private TextView tvLine1 = null;
	private TextView tvLine2 = null;
	private TextView tvNoExits = null;

	private LinearLayout llExits = null;

	/**
	 * pos is the line's position in the subway data and index is the station's position in that
	 * line's "stations" array; every data lookup below passes both.
	 */
	private int pos = 0;
	private int index = 0;

	/**
	 * Filled by setPassLines and read again by onClick, so a badge tap relies on the data having
	 * loaded first.
	 */
	private String passLines[] = null;
	private JSONArray jsArrExits = null;

	private GZsubWayData subWayData = null;

	private String siteName = "";// 站点名

	private String[] arrLine = null;
	private ProgressDialog progressDialog = null;

	private SettingManager setting = null;
	/**
	 * Overwritten in init; "6" switches the line badges from text to drawables.
	 */
	private String cityId = "6";
	private Map<String, Integer> gzLineBtns = null;
	/**
	 * Parallel to lineBtnsResId: the name at i maps to the drawable at i, and the loop indexes
	 * lineBtnsResId by gzArrLine's length, so both arrays must keep the same length and order.
	 */
	private String gzArrLine[] = new String[] { "地铁1号线", "地铁2号线", "地铁3号线",
			"地铁3号线机场线", "地铁4号线", "地铁5号线", "地铁8号线", "地铁APM线", "地铁GF线" };
	private int lineBtnsResId[] = new int[] { R.drawable.subway_line1_bg,
			R.drawable.subway_line2_bg, R.drawable.subway_line3_bg,
			R.drawable.subway_line_jichang_bg, R.drawable.subway_line4_bg,
			R.drawable.subway_line5_bg, R.drawable.subway_line8_bg,
			R.drawable.subway_line_apm_bg, R.drawable.subway_line_gf_bg };

	@Override
	public void init() {
		super.init();
		setContentView(R.layout.subway_site_detail);

		titleBar = (TitleBar) findViewById(R.id.title_bar);

		tvLine1 = (TextView) findViewById(R.id.tvLine1);
		tvLine2 = (TextView) findViewById(R.id.tvLine2);
		llExits = (LinearLayout) findViewById(R.id.llExits);
		tvNoExits = (TextView) findViewById(R.id.tvNoExits);

		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so absent extras point at the first line and
		// station.
		pos = bundle.getInt("pos");
		index = bundle.getInt("index");

		setting = SettingManager.getInstance(getApplication());
		cityId = setting.read("CURRENT_CITY_ID", "6");
	}

	@Override
	public void setupView() {
		super.setupView();
		// The data loads when message 1 reaches handleMsg, which also cancels the dialog created
		// here.
		getHandler().sendEmptyMessage(1);
		progressDialog = PublicFunctions.creatProgressDialog(this, null,
				R.string.str_searching, true, true, progressDialog);
		progressDialog.show();
	}

	/**
	 * 设置所经过的线路名
	 */
	private void setPassLines() {
		passLines = subWayData.getPassedLines(pos, index);

		// The name-to-drawable map is rebuilt on each call.
		gzLineBtns = new HashMap<String, Integer>();
		for (int i = 0; i < gzArrLine.length; i++) {
			gzLineBtns.put(gzArrLine[i], lineBtnsResId[i]);
		}

		// With no passing lines, both badges keep their layout defaults and get no click listener.
		if (passLines.length >= 1) {
			if (passLines.length == 1) {
				// For city "6" the badge is drawn as the line's drawable with its text cleared;
				// other cities show the line name as text.
				if (cityId.equals("6")) {
					tvLine1.setText("");
					tvLine1.setBackgroundResource(gzLineBtns.get(passLines[0]));
				} else {
					tvLine1.setText(passLines[0]);
				}
			} else {
				if (cityId.equals("6")) {
					tvLine1.setText("");
					tvLine1.setBackgroundResource(gzLineBtns.get(passLines[0]));
					tvLine2.setText("");
					tvLine2.setBackgroundResource(gzLineBtns.get(passLines[1]));
				} else {
					tvLine1.setText(passLines[0]);
					tvLine2.setText(passLines[1]);
				}
				// tvLine2 is made visible only when there are two or more lines; lines after the
				// second are not shown.
				tvLine2.setVisibility(View.VISIBLE);
			}
			tvLine1.setOnClickListener(this);
			tvLine2.setOnClickListener(this);
		}
	}

	/**
	 * 显示站点的出入口信息
	 */
	private void setExits() {
		jsArrExits = subWayData.getJsArrExits(pos, index);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null or empty exit array shows the "no exits" text instead of rows.
		if (jsArrExits == null || jsArrExits.length() == 0) {
			tvNoExits.setVisibility(View.VISIBLE);
		} else {
			int len = jsArrExits.length();
			for (int i = 0; i < len; i++) {
				try {
					String exitName = jsArrExits.getJSONObject(i).getString(
							"name");

					JSONArray nodePlaces = jsArrExits.getJSONObject(i)
							.getJSONArray("nodePlaces");
					// Node names are joined with newlines, e.g. places "A","B","C" give "A\nB\nC".
					String nodeNames = "";
					int nodeLen = nodePlaces.length();
					for (int j = 0; j < nodeLen; j++) {
						String name = nodePlaces.getJSONObject(j).getString(
								"name");

						if (j == 0) {
							nodeNames += name;
						} else {
							nodeNames += "\n" + name;
						}
					}

					View vExit = inflater.inflate(R.layout.exits_list_item,
							null);

					TextView tvExitName = (TextView) vExit
							.findViewById(R.id.tvExitName);
					TextView tvExits = (TextView) vExit
							.findViewById(R.id.tvExits);
					tvExitName.setText(exitName);
					tvExits.setText(nodeNames);

					// Rows are added in array order; an exit with bad JSON is skipped by the catch
					// and the loop goes on.
					llExits.addView(vExit);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tvLine1:
			// The dialog is shown before the line screen starts and is cancelled in onRestart or
			// onResume on return.
			progressDialog = PublicFunctions.creatProgressDialog(this, null,
					R.string.str_searching, true, true, progressDialog);
			progressDialog.show();

			/** 找到passLines[0]在arrLine数组中的下标 */
			arrLine = subWayData.getArrLine();
			// Linear search by name; if no entry matches, passLinePos1 stays 0 and the first line
			// is opened.
			String lineName1 = passLines[0];
			int passLinePos1 = 0;
			int len = arrLine.length;
			for (int i = 0; i < len; i++) {
				if (lineName1.equals(arrLine[i])) {
					passLinePos1 = i;
					break;
				}
			}

			Bundle bundle = new Bundle();
			bundle.putInt("pos", passLinePos1);
			bundle.putBoolean("isHistory", false);
			PublicFunctions.startNewActivity(this,
					SubWayLineDeatilActivity.class, bundle);
			break;

		case R.id.tvLine2:
			progressDialog = PublicFunctions.creatProgressDialog(this, null,
					R.string.str_searching, true, true, progressDialog);
			progressDialog.show();

			/** 找到passLines[1]在arrLine数组中的下标 */
			arrLine = subWayData.getArrLine();
			String lineName2 = passLines[1];
			int passLinePos2 = 0;
			int len2 = arrLine.length;
			for (int i = 0; i < len2; i++) {
				if (lineName2.equals(arrLine[i])) {
					passLinePos2 = i;
					break;
				}
			}

			// This bundle carries only the line position.
			Bundle bundle2 = new Bundle();
			bundle2.putInt("pos", passLinePos2);
			PublicFunctions.startNewActivity(this,
					SubWayLineDeatilActivity.class, bundle2);
			break;
		}
	}

	@Override
	public void handleMsg(Message msg) {
		super.handleMsg(msg);
		switch (msg.what) {
		case 1:
			// The data instance depends on cityId, which init must have read before this message
			// is handled.
			subWayData = GZsubWayData.getInstance(cityId);
			try {
				// If the station name cannot be read, siteName stays "" and the title is blank.
				siteName = subWayData.getSubWayjsObj(pos).getJSONArray(
						"stations").getJSONObject(index).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			titleBar.setBackMode(siteName, R.drawable.btn_back_bg);
			// Both calls read subWayData, so they must run after it is set above.
			setPassLines();
			setExits();
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			break;
		}
	}

	@Override
	protected void onRestart() {
		// Closes the dialog shown by a badge tap once this screen comes back.
		super.onRestart();
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}
}
