/*
 * Shows the saved search history as a list and reopens a past search when an entry is tapped. init
 * reads the single stored string under OCNBUS_SEARCH_HISTORY and splits it into raw entries kept
 * in historys and parsed HistoryData objects kept in historyDataList, which ThisAdapter renders.
 * The right title button toggles isEdit, which shows or hides each row's delete button. A delete
 * rewrites the stored string from historys and then removes the same index from historyDataList,
 * so the two must stay index-aligned.
 */
package cn.o.bus.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.interf.Interfaces;
import com.lanrenix.ui.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity {

	private TitleBar titleBar = null;
	private BaseAdapter adapter = null;
	private ListView lvList = null;

	/**
	 * Raw stored entries, index-aligned with historyDataList; stays null when nothing is stored,
	 * and then the list is empty so no delete can reach delStrHis.
	 */
	private String historys[] = null;

	private List<HistoryData> historyDataList = null;

	private SettingManager setting = null;

	/**
	 * When true, getView shows each row's delete button.
	 */
	private boolean isEdit = false;

	@Override
	public void init() {
		super.init();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_site);

		titleBar = (TitleBar) findViewById(R.id.title_bar);
		lvList = (ListView) findViewById(R.id.lvList);

		setting = SettingManager.getInstance(getApplication());

		historyDataList = new ArrayList<HistoryData>();

		String strHistory = setting.read("OCNBUS_SEARCH_HISTORY", "");
		Log.i("HistoryActivity", "strHistory = " + strHistory);

		// Entries are separated by "@@"; each entry is cityName##itemName##type##content
		if (!PublicFunctions.isStringNullorEmpty(strHistory)) {
			historys = strHistory.split("@@");
			int len = historys.length;
			Log.i("HistoryActivity", "historys.length = " + len);
			for (int i = 0; i < len; i++) {
				Log.i("HistoryActivity", "historys[" + i + "] = " + historys[i]);

				// Fields are taken by position, so each stored entry needs at least four
				// ##-separated parts.
				String[] items = historys[i].split("##");

				HistoryData historyData = new HistoryData();
				historyData.cityName = items[0];
				historyData.itemName = items[1];
				historyData.type = items[2];
				historyData.content = items[3];
				historyDataList.add(historyData);
			}
		}

		adapter = new ThisAdapter(this);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				Bundle bundle = new Bundle();
				// The entry's type picks which result screen to open; each branch passes isHistory
				// true so that screen knows it was opened from history, and an unrecognised type
				// does nothing.
				String type = historyDataList.get(pos).type;
				if (type.equals("bus")) {
					// For route types itemName holds start and end joined by " 到 ", e.g. "A 到 B"
					// gives startName A and endName B.
					String startName = historyDataList.get(pos).itemName
							.split(" 到 ")[0];
					String endName = historyDataList.get(pos).itemName
							.split(" 到 ")[1];
					String searchUrl = historyDataList.get(pos).content;
					bundle.putBoolean("isHistory", true);

					bundle.putString("startName", startName);
					bundle.putString("endName", endName);
					bundle.putString("searchUrl", searchUrl);

					PublicFunctions.startNewActivity(HistoryActivity.this,
							LineResultActivity.class, bundle);
				} else if (type.equals("baiduBus")) {
					String cityName = historyDataList.get(pos).cityName;

					String startName = historyDataList.get(pos).itemName
							.split(" 到 ")[0];
					String endName = historyDataList.get(pos).itemName
							.split(" 到 ")[1];
					bundle.putBoolean("isHistory", true);
					bundle.putString("startName", startName);
					bundle.putString("endName", endName);
					bundle.putString("cityName", cityName);

					PublicFunctions.startNewActivity(HistoryActivity.this,
							BaiDuBusResultActivity.class, bundle);
				} else if (type.equals("busLine")) {
					String strUpStation = historyDataList.get(pos).content;
					bundle.putBoolean("isHistory", true);
					bundle.putString("strUpStation", strUpStation);

					PublicFunctions.startNewActivity(HistoryActivity.this,
							LineDetailActivity.class, bundle);
				} else if (type.equals("baiduBusLine")) {
					String cityName = historyDataList.get(pos).cityName;
					String strLine = historyDataList.get(pos).itemName;
					bundle.putBoolean("isHistory", true);
					bundle.putString("strLine", strLine);
					bundle.putString("cityName", cityName);

					PublicFunctions.startNewActivity(HistoryActivity.this,
							BaiduLineSearchActivity.class, bundle);
				} else if (type.equals("busSite")) {
					String siteName = historyDataList.get(pos).itemName;
					String searchUrl = historyDataList.get(pos).content;
					bundle.putBoolean("isHistory", true);
					bundle.putString("siteName", siteName);
					bundle.putString("searchUrl", searchUrl);

					PublicFunctions.startNewActivity(HistoryActivity.this,
							SiteDetailActivity.class, bundle);
				} else if (type.equals("subway")) {
					String res = historyDataList.get(pos).content;
					bundle.putString("res", res);
					String strStart = historyDataList.get(pos).itemName
							.split(" 到 ")[0];
					String strEnd = historyDataList.get(pos).itemName
							.split(" 到 ")[1];
					bundle.putString("strStart", strStart);
					bundle.putString("strEnd", strEnd);
					bundle.putBoolean("isHistory", true);

					PublicFunctions.startNewActivity(HistoryActivity.this,
							SubwayResultActivity.class, bundle);
				} else if (type.equals("subwayLine")) {
					String content = historyDataList.get(pos).content;
					// content holds cityId and a line index joined by a comma, e.g. "7,2" gives
					// cityId "7" and pos 2.
					String cityId = content.split(",")[0];
					String strPos = content.split(",")[1];
					int subwayLinePos = Integer.parseInt(strPos);
					bundle.putBoolean("isHistory", true);
					bundle.putString("cityId", cityId);
					bundle.putInt("pos", subwayLinePos);

					PublicFunctions.startNewActivity(HistoryActivity.this,
							SubWayLineDeatilActivity.class, bundle);
				}
			}
		});
	}

	@Override
	public void setupView() {
		super.setupView();
		titleBar.setTitlebarText(R.string.str_history);
		titleBar.setButtonVisiable(R.id.btn_top_right, View.VISIBLE);
		titleBar.setTitleButtonBackground(R.id.btn_top_left,
				R.drawable.btn_back_bg);
		titleBar.setTitleButtonBackground(R.id.btn_top_right,
				R.drawable.btn_edit_bg);
		titleBar.setOnTitleBarButtonClickListener(new Interfaces.OnTitleBarButtonClickListener() {

			@Override
			public void OnRightButtonClickListener(View v) {
				// Flipping isEdit and calling notifyDataSetChanged redraws every row, so getView
				// shows or hides the delete buttons.
				if (isEdit) {
					isEdit = false;
					titleBar.setTitleButtonBackground(R.id.btn_top_right,
							R.drawable.btn_edit_bg);
					adapter.notifyDataSetChanged();
				} else {
					isEdit = true;
					titleBar.setTitleButtonBackground(R.id.btn_top_right,
							R.drawable.btn_done_bg);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void OnLeftButtonClickListener(View v) {
				finish();
			}
		});

		lvList.setAdapter(adapter);
	}

	/**
	 * One parsed history entry, filled in the order cityName, itemName, type, content from the
	 * ##-separated stored entry.
	 */
	public class HistoryData {
		public String cityName;
		public String itemName;
		public String type;
		public String content;
	}

	private class ThisAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public ThisAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return historyDataList == null ? 0 : historyDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the HistoryData; the click handlers read
			// historyDataList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The new holder is filled only for a freshly inflated row; a recycled row reuses the
			// holder tagged onto it at the end of its earlier getView call.
			ThisHolder holder = new ThisHolder();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.history_list_item, null);
				holder.tvCityName = (TextView) convertView
						.findViewById(R.id.tvCityName);
				holder.tvItemName = (TextView) convertView
						.findViewById(R.id.tvItemName);
				holder.btnDelHistory = (Button) convertView
						.findViewById(R.id.btnDelHistory);
			} else {
				holder = (ThisHolder) convertView.getTag();
			}
			if (isEdit) {
				holder.btnDelHistory.setVisibility(View.VISIBLE);
			} else {
				holder.btnDelHistory.setVisibility(View.GONE);
			}
			holder.data = historyDataList.get(position);

			String cityName = holder.data.cityName;
			String itemName = holder.data.itemName;

			holder.tvCityName.setText(cityName);
			holder.tvItemName.setText(itemName);

			// The listener is rebound on every getView call, so a recycled row deletes its current
			// position rather than the one it was first built for.
			holder.btnDelHistory.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The stored string is rewritten first, then the same index is dropped from
					// historyDataList, which keeps historys and the list aligned.
					delStrHis(position);

					historyDataList.remove(position);
					adapter.notifyDataSetChanged();
				}
			});

			convertView.setTag(holder);

			return convertView;
		}

		// Rebuilds the stored history string without the entry at pos
		private void delStrHis(int pos) {
			// idxFirst is the first index that will be kept, so it is appended without a leading
			// @@; e.g. with historys A,B,C, pos 0 gives idxFirst 1 and B@@C, while pos 1 gives
			// idxFirst 0 and A@@C.
			String strHistory = "";
			int len = historys.length;
			int idxFirst = pos == 0 ? 1 : 0;
			for (int i = 0; i < len; i++) {
				if (i != pos) {
					if (i == idxFirst) {
						strHistory = strHistory + historys[i];
					} else {
						strHistory = strHistory + "@@" + historys[i];
					}
				}
			}
			setting.write("OCNBUS_SEARCH_HISTORY", strHistory);
			// historys is re-split from the new string so later deletes index the shortened list;
			// removing the only entry writes an empty string.
			historys = strHistory.split("@@");
		}
	}

	public class ThisHolder {
		public TextView tvCityName;
		public TextView tvItemName;
		public Button btnDelHistory;

		public HistoryData data = null;
	}
}
