/*
 * Drives a metro screen with three panels, switched by three tab buttons: a station-to-station
 * route search, a list of lines, and a zoomable line map in a WebView. The city comes from the
 * shared settings. setupView wires every control only when that city id is listed in
 * OcnBusConstants.metroCityIds; otherwise it leaves just the city selector and history buttons
 * active and shows a notice. Start and end stations are typed, picked from a two-wheel dialog, or
 * dictated through the speech recognizer dialog, and doMetroSearch sends them to the server.
 * handleMsg takes the reply and either opens SubwayResultActivity or shows a toast, while onResume
 * and onRestart rebuild the view when the stored city has changed.
 */
package cn.o.bus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.bus.data.GZsubWayData;
import cn.o.bus.data.OcnBusConstants;
import cn.o.bus.wheelview.ArrayWheelAdapter;
import cn.o.bus.wheelview.OnWheelChangedListener;
import cn.o.bus.wheelview.OnWheelScrollListener;
import cn.o.bus.wheelview.WheelView;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地铁查询
 * 
 */
public class MetroActivity extends BaseActivity implements View.OnClickListener, RecognizerDialogListener {

	/**
	 * The three panels are shown one at a time; each tab case in onClick makes one visible and
	 * hides the other two.
	 */
	private LinearLayout llMetroSearch = null, llLineSearch = null, llLineMapSearch = null;
	private Button btnMetro = null, btnLine = null, btnLineMap = null, btnSelStart = null, btnSelEnd = null, btnChange = null, btnMetroSearch = null, btnStartClear = null, btnEndClear = null;
	private TextView btnSelCity = null, tvNoMetro = null;
	private Dialog dialog = null;
	private Button btnStartVoice = null;
	private Button btnEndVoice = null;
	private EditText etStart = null;
	private EditText etEnd = null;
	private WebView webView = null;
	private ListView lvLineList = null;
	private BaseAdapter adapter = null;
	/**
	 * Line names from GZsubWayData. A position in this array is the line index passed to
	 * getStation and, from the line list, the "pos" sent to the detail screen.
	 */
	private String[] arrLine = null;
	/**
	 * Stations of the line currently chosen in the picker. The confirm button reads the full name
	 * from here by wheel index, so this array must follow every change of the line wheel.
	 */
	private String[] arrStations = null;
	private String[] processedArrLine = null;
	private String[] processedArrStations = null;
	/**
	 * Filled in parallel from the REQ_GET_CITY reply, so the same index names the same city in
	 * both arrays.
	 */
	private String[] cityIds = null;
	private String[] cityNames = null;
	/**
	 * The last query accepted by doMetroSearch, kept so handleMsg can forward both names to the
	 * result screen when the reply arrives.
	 */
	private String strStart = null;
	private String strEnd = null;
	private SettingManager setting = null;
	private GZsubWayData subWayData = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Default until init reads CURRENT_CITY_ID; afterwards it is compared with the stored value to
	 * detect a city change.
	 */
	private String cityId = "6";
	private String titleOcn = "都市圈地铁-";
	/**
	 * Format string whose %1$s is filled with the city id in setLineMap.
	 */
	private String mapUrl = null;
	private Button btnHistory = null;

	@Override
	public void init() {
		setContentView(R.layout.metro_search);
		llMetroSearch = (LinearLayout) findViewById(R.id.llMetroSearch);
		llLineSearch = (LinearLayout) findViewById(R.id.llLineSearch);
		llLineMapSearch = (LinearLayout) findViewById(R.id.llLineMapSearch);
		btnMetro = (Button) findViewById(R.id.btnMetro);
		btnLine = (Button) findViewById(R.id.btnLine);
		btnLineMap = (Button) findViewById(R.id.btnLineMap);
		btnSelStart = (Button) findViewById(R.id.btnSelStart);
		btnSelEnd = (Button) findViewById(R.id.btnSelEnd);
		btnChange = (Button) findViewById(R.id.btnChange);
		btnMetroSearch = (Button) findViewById(R.id.btnMetroSearch);
		btnSelCity = (TextView) findViewById(R.id.btnSelCity);
		tvNoMetro = (TextView) findViewById(R.id.tvNoMetro);
		btnStartVoice = (Button) findViewById(R.id.btnStartVoice);
		btnEndVoice = (Button) findViewById(R.id.btnEndVoice);
		btnStartClear = (Button) findViewById(R.id.btnStartClear);
		btnEndClear = (Button) findViewById(R.id.btnEndClear);
		btnHistory = (Button) findViewById(R.id.btnHistory);
		webView = (WebView) findViewById(R.id.webView);
		etStart = (EditText) findViewById(R.id.etStart);
		etEnd = (EditText) findViewById(R.id.etEnd);
		lvLineList = (ListView) findViewById(R.id.lvLineList);

		// The settings singleton is shared with other screens; its CURRENT_CITY_ID is the value
		// every city check here reads back.
		setting = SettingManager.getInstance(getApplication());
		cityId = setting.read("CURRENT_CITY_ID", "6");
		mapUrl = "http://metro.example/traffic.shtml?act=subwayMap&cityId=%1$s";

		// Built once per activity with the app id; registering this activity as listener routes
		// recognized text to onResults.
		iatDialog = new RecognizerDialog(this, "appid=" + getString(R.string.app_id));
		iatDialog.setListener(this);
		// Preferences named after the package hold the engine, sample rate and POI area choices
		// read in showIatDialog.
		mSharedPreferences = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
	}

	@Override
	public void setupView() {
		// A city without metro data gets only the city selector and history button plus the
		// notice; the search, list and map controls stay unwired.
		if (!isOurMetroCity(cityId)) {
			btnSelCity.setText(titleOcn + setting.read("CURRENT_CITY_NAME", "广州"));
			btnSelCity.setOnClickListener(this);
			btnHistory.setOnClickListener(this);
			tvNoMetro.setVisibility(View.VISIBLE);
		} else {
			tvNoMetro.setVisibility(View.GONE);
			// Data and adapter are reloaded for the current cityId each time setupView runs,
			// including the reruns after a city change.
			subWayData = GZsubWayData.getInstance(cityId);
			arrLine = subWayData.getArrLine();
			adapter = new CommonAdapter(this, arrLine, R.layout.arrow_list_item);
			llMetroSearch.setOnClickListener(this);
			llLineSearch.setOnClickListener(this);
			llLineMapSearch.setOnClickListener(this);
			btnMetro.setOnClickListener(this);
			btnLine.setOnClickListener(this);
			btnLineMap.setOnClickListener(this);
			btnSelStart.setOnClickListener(this);
			btnSelEnd.setOnClickListener(this);
			btnSelCity.setOnClickListener(this);
			btnChange.setOnClickListener(this);
			btnMetroSearch.setOnClickListener(this);
			btnStartVoice.setOnClickListener(this);
			btnEndVoice.setOnClickListener(this);
			btnStartClear.setOnClickListener(this);
			btnEndClear.setOnClickListener(this);
			btnHistory.setOnClickListener(this);
			// One watcher per field, so each field toggles its own voice and clear buttons.
			etStart.addTextChangedListener(new OnTextWatcher(etStart, btnStartVoice, btnStartClear));
			etEnd.addTextChangedListener(new OnTextWatcher(etEnd, btnEndVoice, btnEndClear));
			setLineMap();
			lvLineList.setAdapter(adapter);
			btnSelCity.setText(titleOcn + setting.read("CURRENT_CITY_NAME", "广州"));
			lvLineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// The progress dialog stays up while the detail screen starts and is cancelled
					// by onResume or onRestart on return.
					progressDialog = PublicFunctions.creatProgressDialog(MetroActivity.this,
							null, R.string.str_searching, true, true, progressDialog);
					progressDialog.show();
					Bundle bundle = new Bundle();
					bundle.putInt("pos", pos);
					bundle.putBoolean("isHistory", false);
					PublicFunctions.startNewActivity(MetroActivity.this, SubWayLineDeatilActivity.class, bundle);
				};
			});
			// Pressing Done on the keyboard in the end field runs the same search as the search
			// button.
			etEnd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						doMetroSearch();
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * 设置线路图
	 */
	private void setLineMap() {
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setAppCacheEnabled(true);
		settings.setBlockNetworkImage(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Starts the map zoomed out to 39 percent; the built-in zoom controls let the user enlarge
		// it.
		webView.setInitialScale(39);
		webView.loadUrl(String.format(mapUrl, cityId));
	}

	/**
	 * 语音识别
	 */
	@Override
	protected void onStart() {
		super.onStart();
		String engine = mSharedPreferences.getString(getString(R.string.preference_key_iat_engine), getString(R.string.preference_default_iat_engine));
		getResources().getStringArray(R.array.preference_entries_iat_engine);
		String[] engineValues = getResources().getStringArray(R.array.preference_values_iat_engine);
		int i = 0;
		for (; i < engineValues.length && !engineValues[i].equals(engine); i++)
			;
	}

	/**
	 * 显示地铁站选择界面
	 * @param etEditText
	 */
	private void showSelMetroSitePicker(final EditText etEditText) {
		// A new dialog is built on every call and replaces the field, so the button handlers below
		// always dismiss the one just shown.
		dialog = new Dialog(this, R.style.LineResultDialog);
		dialog.setContentView(R.layout.dialog_time_layout);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.97f;
		window.setWindowAnimations(R.style.dialogWindowAnim);
		window.setAttributes(lp);
		final WheelView wvMetroLine = (WheelView) dialog.findViewById(R.id.wvMetroLine);
		// The wheel shows shortened labels. processStringArr keeps length and order, so a wheel
		// index still points at the matching entry of the full array.
		wvMetroLine.setAdapter(new ArrayWheelAdapter<String>(processStringArr(arrLine)));
		wvMetroLine.setCurrentItem(0);
		final WheelView wvMetroSite = (WheelView) dialog.findViewById(R.id.wvMetroSite);
		arrStations = subWayData.getStation(0);
		wvMetroSite.setAdapter(new ArrayWheelAdapter<String>(processStringArr(arrStations)));
		// Cyclic, so scrolling past the last station wraps to the first.
		wvMetroSite.setCyclic(true);
		wvMetroSite.setCurrentItem(0);
		new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				arrStations = subWayData.getStation(newValue);
				wvMetroSite.setAdapter(new ArrayWheelAdapter<String>(processStringArr(arrStations)));
				wvMetroSite.setCyclic(true);
				wvMetroSite.setCurrentItem(0);
			}
		};
		// When the line wheel stops, the stations are reloaded for that line and the station wheel
		// resets to 0. This keeps arrStations aligned with what the station wheel shows, which the
		// confirm button relies on.
		OnWheelScrollListener scrollListenerLine = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				arrStations = subWayData.getStation(wheel.getCurrentItem());
				wvMetroSite.setAdapter(new ArrayWheelAdapter<String>(processStringArr(arrStations)));
				wvMetroSite.setCyclic(true);
				wvMetroSite.setCurrentItem(0);
			}
		};
		wvMetroLine.addScrollingListener(scrollListenerLine);
		wvMetroLine.TEXT_SIZE = wvMetroSite.TEXT_SIZE = 24;

		Button btn_sure = (Button) dialog.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_datetime_cancel);
		// 确定
		btn_sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The full name is taken from arrStations rather than the wheel label, so a
				// shortened label ending in ".." never reaches the field.
				String siteName = arrStations[wvMetroSite.getCurrentItem()];
				etEditText.setText(siteName);
				dialog.dismiss();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 处理滚轮中每项显示的字符串长度
	 * @param arrStr
	 * @return
	 */
	private String[] processStringArr(String[] arrStr) {
		// Shortens long names for the wheels. A 10-character name becomes its first 6 characters
		// plus "..", giving 8 characters, while a 7-character name is kept whole. Every entry must
		// be non-null.
		int len = arrStr.length;
		String[] pArrStr = new String[len];
		for (int i = 0; i < len; i++) {
			if (arrStr[i].length() > 7) {
				pArrStr[i] = arrStr[i].substring(0, 6) + "..";
			} else {
				pArrStr[i] = arrStr[i];
			}
		}
		return pArrStr;
	}

	/**
	 * 地铁查询
	 */
	private void doMetroSearch() {
		// Reads both fields into the member fields, which handleMsg later forwards to the result
		// screen.
		strStart = etStart.getText().toString();
		strEnd = etEnd.getText().toString();
		// Checks run in order: empty start, empty end, then start equal to end. The first failing
		// check shows its toast, and a request is sent only when all three pass; for example start
		// "A" and end "A" give the same-station toast.
		if (PublicFunctions.isStringNullorEmpty(strStart)) {
			Toast.makeText(this, R.string.str_input_start_hint, Toast.LENGTH_LONG).show();
		} else if (PublicFunctions.isStringNullorEmpty(strEnd)) {
			Toast.makeText(this, R.string.str_input_end_hint, Toast.LENGTH_LONG).show();
		} else if (strStart.equals(strEnd)) {
			Toast.makeText(this, R.string.str_start_same_as_end, Toast.LENGTH_LONG).show();
		} else {
			String url = "http://metro.example/traffic.shtml?act=trafficSubWaySearch&t=json&startName=%1$s&endName=%2$s&cityId=%3$s";
			// Both names are URL-encoded so non-ASCII station names survive in the query; cityId
			// is inserted as it is.
			url = String.format(url, PublicFunctions.urlEncode(strStart), PublicFunctions.urlEncode(strEnd), cityId);
			// REQ_SUBWAY_SEARCH is handled by its case in handleMsg.
			sendReq(OcnBusConstants.REQ_SUBWAY_SEARCH, url, R.string.str_searching);
		}
	}

	@Override
	public void onClick(View v) {
		// The base class sees the click first; the switch then handles this screen's own views.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btnSelCity:
				// City choice happens in OcnBusActivity; the new city is picked up by onResume
				// when this screen returns.
				PublicFunctions.startNewActivity(this, OcnBusActivity.class, null);
				break;
			
			case R.id.btnHistory:
				PublicFunctions.startNewActivity(this, HistoryActivity.class, null);
				break;
			
			case R.id.btnLine:
				// Each tab case marks its own button as pressed, resets the other two, and shows
				// only its panel.
				btnMetro.setBackgroundResource(R.drawable.btn_bus_bg);
				btnLine.setBackgroundResource(R.drawable.btn_line_press);
				btnLineMap.setBackgroundResource(R.drawable.btn_line_map_bg);
				llMetroSearch.setVisibility(View.GONE);
				llLineSearch.setVisibility(View.VISIBLE);
				llLineMapSearch.setVisibility(View.GONE);
				break;
			
			case R.id.btnChange:
				// This local shadows the strStart field, so swapping never touches the last query.
				// The start text is copied before it is overwritten.
				String strStart = etStart.getText().toString();
				etStart.setText(etEnd.getText());
				etEnd.setText(strStart);
				break;
			
			case R.id.btnStartVoice:
				// The target field is recorded before the dialog opens, because onResults appends
				// to whatever mResultText points at.
				mResultText = etStart;
				showIatDialog();
				break;
			
			case R.id.btnStartClear:
				etStart.setText("");
				break;
			
			case R.id.btnEndVoice:
				mResultText = etEnd;
				showIatDialog();
				break;
			
			case R.id.btnEndClear:
				etEnd.setText("");
				break;
			
			case R.id.btnMetro:
				btnMetro.setBackgroundResource(R.drawable.btn_bus_press);
				btnLine.setBackgroundResource(R.drawable.btn_line_bg);
				btnLineMap.setBackgroundResource(R.drawable.btn_line_map_bg);
				llMetroSearch.setVisibility(View.VISIBLE);
				llLineSearch.setVisibility(View.GONE);
				llLineMapSearch.setVisibility(View.GONE);
				break;
			
			case R.id.btnLineMap:
				btnMetro.setBackgroundResource(R.drawable.btn_bus_bg);
				btnLine.setBackgroundResource(R.drawable.btn_line_bg);
				btnLineMap.setBackgroundResource(R.drawable.btn_line_map_press);
				llMetroSearch.setVisibility(View.GONE);
				llLineSearch.setVisibility(View.GONE);
				llLineMapSearch.setVisibility(View.VISIBLE);
				break;
			
			case R.id.btnSelStart:
				// The picker writes the chosen station into the field it is given.
				showSelMetroSitePicker(etStart);
				break;
			
			case R.id.btnSelEnd:
				showSelMetroSitePicker(etEnd);
				break;
			
			case R.id.btnMetroSearch:
				doMetroSearch();
				break;

		}

	}

	/**
	 * 语音识别
	 */
	private EditText mResultText;
	private RecognizerDialog iatDialog;// 语音识别器
	private SharedPreferences mSharedPreferences;

	/**
	 * 显示语音识别框
	 */
	public void showIatDialog() {
		// The engine name comes from preferences and is passed to the recognizer on every show, so
		// a changed setting applies on the next dictation.
		String engine = mSharedPreferences.getString(getString(R.string.preference_key_iat_engine), getString(R.string.preference_default_iat_engine));
		String area = null;
		// An area is added only for the "poi" engine and only when the province differs from its
		// default. The city is appended after it only when both are non-default; a non-default
		// province with the default city gives "area=" plus the province alone.
		if ("poi".equals(engine)) {
			String defaultProvince = getString(R.string.preference_default_poi_province);
			String province = mSharedPreferences.getString(getString(R.string.preference_key_poi_province), defaultProvince);
			String defaultCity = getString(R.string.preference_default_poi_city);
			String city = mSharedPreferences.getString(getString(R.string.preference_key_poi_city), defaultCity);
			if (!defaultProvince.equals(province)) {
				area = "area=" + province;
				if (!defaultCity.equals(city)) {
					area += city;
				}
			}
		}
		iatDialog.setEngine(engine, area, null);
		String rate = mSharedPreferences.getString(getString(R.string.preference_key_iat_rate), getString(R.string.preference_default_iat_rate));
		// An unrecognized rate value leaves the recognizer's sample rate as it was.
		if (rate.equals("rate8k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		} else if (rate.equals("rate11k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate11k);
		} else if (rate.equals("rate16k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		} else if (rate.equals("rate22k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate22k);
		}
		// Cleared first, so dictated text replaces the field's contents instead of being appended
		// to old text.
		mResultText.setText(null);// 清空显示内容
		iatDialog.show();
	}

	@Override
	public void onEnd(SpeechError error) {
	}

	/**
	 * 获取识别结果
	 */
	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// All results in one batch are joined. Each batch is appended, so text from several
		// callbacks in one session accumulates in the field.
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}
		mResultText.append(builder);
		// Keeps the caret after the newly appended text.
		mResultText.setSelection(mResultText.length());
	}

	/**
	 * 判断是否是地铁城市
	 * @param ctId
	 * @return
	 */
	private boolean isOurMetroCity(String ctId) {
		// A linear scan of the configured ids. ctId must be non-null, and the result is false when
		// the list is empty.
		int len = OcnBusConstants.metroCityIds.length;
		boolean isOurMetroCity = false;
		for (int i = 0; i < len; i++) {
			if (ctId.equals(OcnBusConstants.metroCityIds[i])) {
				isOurMetroCity = true;
				break;
			}
		}
		return isOurMetroCity;
	}

	public void handleMsg(Message msg) {
		// The base class handles the message first; this switch adds only the two request types
		// below.
		super.handleMsg(msg);
		switch (msg.what) {	
			case OcnBusConstants.REQ_GET_CITY:
				// msg.obj is expected to be the response string; a null or empty value is treated
				// as a network error.
				String resCity = (String) msg.obj;
				if (PublicFunctions.isStringNullorEmpty(resCity)) {
					Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG).show();
				} else {
					JSONArray cityList = null;
					try {
						// On a parse failure a data-error toast is shown, and break leaves the
						// switch without opening a dialog.
						cityList = new JSONObject(resCity).getJSONArray("cityList");
					} catch (JSONException e1) {
						e1.printStackTrace();
						Toast.makeText(this, R.string.str_data_error, Toast.LENGTH_LONG).show();
						break;
					}
					if (cityList == null) {
						break;
					}
					int length = cityList.length();
					cityIds = new String[length];
					cityNames = new String[length];

					// A failing entry is only logged, and its slots in both arrays stay null.
					for (int i = 0; i < length; i++) {
						try {
							cityIds[i] = cityList.getJSONObject(i).getString("id");
							cityNames[i] = cityList.getJSONObject(i).getString("name");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					new AlertDialog.Builder(this).setTitle("选择城市")
						.setItems(cityNames, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int pos) {
								// A city without metro data is rejected with a toast, and the
								// settings are left unchanged.
								if (!isOurMetroCity(cityIds[pos])) {
									Toast.makeText(MetroActivity.this, R.string.str_not_metro_city, Toast.LENGTH_LONG).show();
								} else {
									// Id and name are written together so the title, read back
									// from settings, always matches the id.
									setting.write("CURRENT_CITY_ID", cityIds[pos]);
									setting.write("CURRENT_CITY_NAME", cityNames[pos]);
									// 更新标题
									if (!setting.read("CURRENT_CITY_ID", "6").equals(cityId)) {
										btnSelCity.setText(titleOcn + setting.read("CURRENT_CITY_NAME", "广州"));
										cityId = setting.read("CURRENT_CITY_ID", "6");
										setupView();
									}
									dialog.dismiss();
								}
							}
						}).show();
				}
				break;
			case OcnBusConstants.REQ_SUBWAY_SEARCH:// 地铁搜索
				// The reply is checked in order: empty, the literal "none", then the state field
				// in the JSON.
				String resSubWay = (String) msg.obj;
				if (PublicFunctions.isStringNullorEmpty(resSubWay)) {
					Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG).show();
				} else {
					// "none" is tested before any JSON parsing, so that plain-text reply never
					// reaches the parser.
					if (resSubWay.equals("none")) {
						Toast.makeText(this, R.string.str_site_not_found, Toast.LENGTH_LONG).show();
					} else {
						try {
							JSONObject res = new JSONObject(resSubWay);
							JSONObject result = res.getJSONObject("result");
							// START_NO_EXIST and END_NO_EXIST each show their own toast, and break
							// leaves the switch so the result screen is not opened.
							if (result.getString("state").equals("START_NO_EXIST")) {
								Toast.makeText(this, R.string.str_start_not_found, Toast.LENGTH_LONG).show();
								break;
							} else if (result.getString("state").equals("END_NO_EXIST")) {
								Toast.makeText(this, R.string.str_end_not_found, Toast.LENGTH_LONG).show();
								break;
							}
						} catch (JSONException e1) {
							// A parse failure is only logged, and control goes on to open the
							// result screen with the raw response.
							e1.printStackTrace();
						}
						Bundle bundle = new Bundle();
						// The raw response is passed unparsed; the result screen reads it together
						// with the two station names.
						bundle.putString("res", resSubWay);
						bundle.putString("strStart", strStart);
						bundle.putString("strEnd", strEnd);
						bundle.putBoolean("isHistory", false);
						PublicFunctions.startNewActivity(this, SubwayResultActivity.class, bundle);
					}
				}
				break;

		}
	}

	/**
	 * 重写方法
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// 更新Title
		if (!setting.read("CURRENT_CITY_ID", "6").equals(cityId)) {
			btnSelCity.setText(titleOcn + setting.read("CURRENT_CITY_NAME", "广州"));
			cityId = setting.read("CURRENT_CITY_ID", "6");
			setupView();
		}
		// Dismisses the progress dialog left open by a line-list click when the user comes back.
		if(progressDialog!=null){
			progressDialog.cancel();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 更新Title
		if (!setting.read("CURRENT_CITY_ID", "6").equals(cityId)) {
			btnSelCity.setText(titleOcn + setting.read("CURRENT_CITY_NAME", "广州"));
			cityId = setting.read("CURRENT_CITY_ID", "6");
			setupView();
		}
		if(progressDialog!=null){
			progressDialog.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits through PublicFunctions.exit; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PublicFunctions.exit(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class OnTextWatcher implements TextWatcher {
		
		/**
		 * The field being watched and the two buttons whose visibility follows its text.
		 */
		private EditText etEditText = null;
		private Button btnVoice = null;
		private Button btnClear = null;

		public OnTextWatcher(EditText etEditText, Button btnVoice, Button btnClear) {
			this.etEditText = etEditText;
			this.btnVoice = btnVoice;
			this.btnClear = btnClear;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Removes every "。" from the text. setText re-enters this method once, finds none and
			// stops, and the caret is moved to the end of the new text.
			if (s.toString().contains("。")) {
				String s1 = s.toString().replace("。", "");
				etEditText.setText(s1);
				etEditText.setSelection(s1.length());
			}
			// An empty field shows the voice button; any text swaps it for the clear button.
			if (PublicFunctions.isStringNullorEmpty(s.toString())) {
				btnClear.setVisibility(View.GONE);
				btnVoice.setVisibility(View.VISIBLE);
			} else {
				btnClear.setVisibility(View.VISIBLE);
				btnVoice.setVisibility(View.GONE);
			}
		}
	}
}
