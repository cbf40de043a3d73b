/*
 * Runs the transit search screen, which has three panels: start-to-end journey search, line search
 * and stop search, switched by the top buttons. Text comes from the EditTexts or from the speech
 * recognizer dialog, which writes into whichever box mResultText points at. For cities listed in
 * OcnBusConstants.busCityIds, searches go out through sendReq with a request code, and handleMsg
 * routes each reply by that code to a selection or detail activity. For other cities, the
 * Baidu-named activities open directly with the typed text. The city id is kept in SettingManager
 * and re-read on onRestart and onResume; isStartByPos and isEndByPos mark which end uses "my
 * position".
 */
package cn.o.bus.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Description: 公交查询主界面
 * <p/>
 */
public class BusActivity extends BaseActivity implements View.OnClickListener, RecognizerDialogListener {
	/* 线路查询和站点查询，布局切换 */
	private LinearLayout llBusSearch = null;
	private LinearLayout llLineSearch = null;
	private LinearLayout llSiteSearch = null;
	/* 给列表上的“我的位置”设置的部分 */
	private LinearLayout llMyPosition = null; // “我的位置”的容器
	private LinearLayout llMyPositionEnd = null; // “我的位置”的容器
	private LinearLayout llStartInput = null; // 输入框容器
	private LinearLayout llEndInput = null; // 输入框容器
	/* Top上的三个切换按钮 */
	private Button btnBus = null;
	private Button btnLine = null;
	private Button btnSite = null;
	/* 起点终点交换按钮 */
	private Button btnChange = null;
	/* 切换为“我的位置”的按钮 */
	private Button btnAroundSite = null;
	private Button btnAroundSiteEnd = null;
	/* 查询按钮 */
	private Button btnBusSearch = null;
	private Button btnLineSearch = null;
	private Button btnSiteSearch = null;
	/* “我的位置”上的关闭按钮 */
	private Button btnClose = null;
	private Button btnCloseEnd = null;
	/* 各个地方的语音按钮 */
	private Button btnStartVoice = null;
	private Button btnEndVoice = null;
	private Button btnSiteVoice = null;
	private Button btnLineVoice = null;
	/* 各个地方的“X”清除按钮 */
	private Button btnStartClear = null;
	private Button btnEndClear = null;
	private Button btnSiteClear = null;
	private Button btnLineClear = null;
	/* 查询历史按段 */
	private Button btnHistory = null;
	/* 选择所在城市按钮 */
	private TextView btnSelCity = null;
	/* 各查询的输入框 */
	private EditText etStart = null;
	private EditText etEnd = null;
	private EditText etLine = null;
	private EditText etSite = null;
	/* 当前所选城市ID */
	private String cityId = "6";
	/* 当前所选城市的缓存对象 */
	private SettingManager setting = null;
	/* 从城市列表里获取的城市数据数组 */
	private String[] cityIds = null;
	private String[] cityNames = null;
	/* 存储一下起点和终点输入的输入值 */
	private String strStart = null;
	/**
	 * strStart and strEnd are read again in handleMsg when the REQ_SITE_NAME_LIST reply arrives,
	 * so they must still hold the values that were current when that request was sent.
	 */
	private String strEnd = null;
	private String strLine = null;
	private String strSite = null;
	/* 存储一下通过“我的位置”获取的经纬度值 */
	private String lat = null;
	/**
	 * lat and lng are set only in doBusSearch's by-position branches and are forwarded only to
	 * SelectEndActivity.
	 */
	private String lng = null;
	/* 存起点/终点是否通过了“我的地址”的标志 */
	private boolean isStartByPos = false;
	/**
	 * Both flags can be true at once, because btnAroundSite and btnAroundSiteEnd set them
	 * independently; doBusSearch then refuses to search, and btnChange does nothing.
	 */
	private boolean isEndByPos = false;
	/* 城市选择按钮上的标题前缀 */
	private String titleOcn = "都市圈公交-";

	/* 设置的查询引擎使用的变量 */
	// 语记听写UI
	private RecognizerDialog iatDialog;
	// 缓存语音设置
	private SharedPreferences mSharedPreferences;
	// 用于接收语音识别结果的输入框
	private EditText mResultText;

	/**
	 * Binds every view, loads the saved city id with "6" as its default, and builds the recognizer
	 * dialog with the app id from resources. The dialog gets this activity as its listener, so its
	 * callbacks arrive in onResults and onEnd.
	 */
	@Override
	public void init() {
		super.init();
		setContentView(R.layout.bus_search);

		llBusSearch = (LinearLayout) findViewById(R.id.llBusSearch);
		llLineSearch = (LinearLayout) findViewById(R.id.llLineSearch);
		llSiteSearch = (LinearLayout) findViewById(R.id.llSiteSearch);
		llMyPosition = (LinearLayout) findViewById(R.id.llMyPosition);
		llMyPositionEnd = (LinearLayout) findViewById(R.id.llMyPositionEnd);
		llStartInput = (LinearLayout) findViewById(R.id.llStartInput);
		llEndInput = (LinearLayout) findViewById(R.id.llEndInput);
		btnBus = (Button) findViewById(R.id.btnBus);
		btnLine = (Button) findViewById(R.id.btnLine);
		btnSite = (Button) findViewById(R.id.btnSite);
		btnChange = (Button) findViewById(R.id.btnChange);
		btnAroundSite = (Button) findViewById(R.id.btnAroundSite);
		btnAroundSiteEnd = (Button) findViewById(R.id.btnAroundSiteEnd);
		btnBusSearch = (Button) findViewById(R.id.btnBusSearch);
		btnLineSearch = (Button) findViewById(R.id.btnLineSearch);
		btnSiteSearch = (Button) findViewById(R.id.btnSiteSearch);
		btnClose = (Button) findViewById(R.id.btnClose);
		btnCloseEnd = (Button) findViewById(R.id.btnCloseEnd);
		btnStartVoice = (Button) findViewById(R.id.btnStartVoice);
		btnEndVoice = (Button) findViewById(R.id.btnEndVoice);
		btnSiteVoice = (Button) findViewById(R.id.btnSiteVoice);
		btnLineVoice = (Button) findViewById(R.id.btnLineVoice);
		btnStartClear = (Button) findViewById(R.id.btnStartClear);
		btnEndClear = (Button) findViewById(R.id.btnEndClear);
		btnSiteClear = (Button) findViewById(R.id.btnSiteClear);
		btnLineClear = (Button) findViewById(R.id.btnLineClear);
		btnHistory = (Button) findViewById(R.id.btnHistory);
		btnSelCity = (TextView) findViewById(R.id.btnSelCity);
		etStart = (EditText) findViewById(R.id.etStart);
		etEnd = (EditText) findViewById(R.id.etEnd);
		etLine = (EditText) findViewById(R.id.etLine);
		etSite = (EditText) findViewById(R.id.etSite);
		/* 初始化设置缓存管理对象和当前所选城市 */
		setting = SettingManager.getInstance(getApplication());
		cityId = setting.read("CURRENT_CITY_ID", "6");
		/*
		 * 初始化语音听写UI
		 */
		iatDialog = new RecognizerDialog(this, "appid=" + getString(R.string.app_id));
		iatDialog.setListener(this);
		// 初始化缓存对象
		mSharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
	}

	/**
	 * Sends every button to the single onClick switch and gives each input its own OnTextWatcher.
	 * It then sets the city title and tab state. It reads setting and the view fields assigned in
	 * init, so init has to have run first.
	 */
	@Override
	public void setupView() {
		btnBus.setOnClickListener(this);
		btnLine.setOnClickListener(this);
		btnSite.setOnClickListener(this);
		btnChange.setOnClickListener(this);
		btnAroundSite.setOnClickListener(this);
		btnAroundSiteEnd.setOnClickListener(this);
		btnBusSearch.setOnClickListener(this);
		btnLineSearch.setOnClickListener(this);
		btnSiteSearch.setOnClickListener(this);
		btnSelCity.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		btnCloseEnd.setOnClickListener(this);
		btnStartVoice.setOnClickListener(this);
		btnEndVoice.setOnClickListener(this);
		btnSiteVoice.setOnClickListener(this);
		btnLineVoice.setOnClickListener(this);
		btnStartClear.setOnClickListener(this);
		btnEndClear.setOnClickListener(this);
		btnSiteClear.setOnClickListener(this);
		btnLineClear.setOnClickListener(this);
		btnHistory.setOnClickListener(this);

		// Each watcher is built with its own input, voice button and clear button, so typing in
		// one box only toggles that box's buttons.
		etStart.addTextChangedListener(new OnTextWatcher(etStart, btnStartVoice, btnStartClear));
		etEnd.addTextChangedListener(new OnTextWatcher(etEnd, btnEndVoice, btnEndClear));
		etSite.addTextChangedListener(new OnTextWatcher(etSite, btnSiteVoice, btnSiteClear));
		etLine.addTextChangedListener(new OnTextWatcher(etLine, btnLineVoice, btnLineClear));

		btnSelCity.setText(titleOcn + setting.read("CURRENT_CITY_NAME", "广州"));
		// Hides the stop tab for cities outside busCityIds, so a stop search cannot start for them
		// from the tabs.
		setTopButtonBg();
		// 添加一些对输入框事件的监听
		etEnd.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard Done action on the end box takes the same city-based branch as
				// btnBusSearch. Returning true consumes the action; any other action returns false
				// and keeps the default handling. etStart gets no such listener.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (isOurBusCity(cityId)) {
						doBusSearch();
					} else {
						doBaiduBusSearch();
					}
					return true;
				}
				return false;
			}
		});
		etLine.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					doLineSearch();
					return true;
				}
				return false;
			}
		});
		etSite.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					doSiteSearch();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart中获取缓存中关于语音引擎等的设置
		String engine = mSharedPreferences.getString(getString(R.string.preference_key_iat_engine),
				getString(R.string.preference_default_iat_engine));
		getResources().getStringArray(R.array.preference_entries_iat_engine);
		String[] engineValues = getResources().getStringArray(R.array.preference_values_iat_engine);
		for (int i = 0; i < engineValues.length; i++) {
			if (engineValues[i].equals(engine)) {
				break;
			}
		}
	}

	/**
	 * 根据当前城市设置TopBar上线路按钮的背景和站点按钮的显示
	 */
	private void setTopButtonBg() {
		// The line tab's background set depends on the city kind; onClick uses the same test to
		// pick the matching pressed and normal drawables.
		if (isOurBusCity(cityId)) {
			btnLine.setBackgroundResource(R.drawable.btn_line_bg);
			btnSite.setVisibility(View.VISIBLE);
		} else {
			btnLine.setBackgroundResource(R.drawable.btn_other_city_line_bg);
			btnSite.setVisibility(View.GONE);
		}
	}

	/**
	 * 做公交信息查询的查询请求
	 */
	private void doBusSearch() {
		// Both texts are stored in fields, not locals, because handleMsg forwards them after the
		// reply arrives.
		strStart = etStart.getText().toString();
		strEnd = etEnd.getText().toString();
		// Both ends set to "my position" would search from a point to itself, so only a toast is
		// shown.
		if (isStartByPos && isEndByPos) {
			Toast.makeText(this, R.string.str_start_same_as_end, Toast.LENGTH_LONG).show();
		} else if (isStartByPos) {
			// 按位置查询，先获取经纬度
			lat = setting.read("CURRENT_LAT", "23.13968");
			lng = setting.read("CURRENT_LNG", "113.36502");
			// 判断终点输入是否正常
			if (PublicFunctions.isStringNullorEmpty(strEnd)) { // 如果输入框为空
				Toast.makeText(this, R.string.str_input_end_hint, Toast.LENGTH_LONG).show();
			} else {
				String url = "http://query.transit.example/traffic.shtml?t=json&act=trafficPointFuzzySearch&name=%1$s&cityId=%2$s";
				// Only the typed end is fuzzy-searched; the position side travels later as
				// lat/lng. %1$s takes the URL-encoded name and %2$s the city id.
				url = String.format(url, PublicFunctions.urlEncode(strEnd), cityId);
				/* 发起对终点的模糊查找的网络请求 */
				sendReq(OcnBusConstants.REQ_SITE_NAME_LIST, url, R.string.str_searching);
			}
		} else if (isEndByPos) {
			// Mirror of the branch above: the end is the position and the typed start is looked
			// up.
			lat = setting.read("CURRENT_LAT", "23.13968");
			lng = setting.read("CURRENT_LNG", "113.36502");
			// 判断起点输入是否正常
			if (PublicFunctions.isStringNullorEmpty(strStart)) { // 如果输入框为空
				Toast.makeText(this, R.string.str_input_start_hint, Toast.LENGTH_LONG).show();
			} else {
				String url = "http://query.transit.example/traffic.shtml?t=json&act=trafficPointFuzzySearch&name=%1$s&cityId=%2$s";
				url = String.format(url, PublicFunctions.urlEncode(strStart), cityId);
				/* 发起对起点的模糊查找的网络请求 */
				sendReq(OcnBusConstants.REQ_SITE_NAME_LIST, url, R.string.str_searching);
			}
		} else {
			// 判断起点输入是否正常
			if (PublicFunctions.isStringNullorEmpty(strStart)) { // 如果输入框为空
				// Start is checked before end, so with both empty only the start hint shows.
				Toast.makeText(this, R.string.str_input_start_hint, Toast.LENGTH_LONG).show();
			} else if (PublicFunctions.isStringNullorEmpty(strEnd)) { // 如果输入框为空
				Toast.makeText(this, R.string.str_input_end_hint, Toast.LENGTH_LONG).show();
			} else {
				String url = "http://query.transit.example/traffic.shtml?t=json&act=trafficPointFuzzySearch&name=%1$s&cityId=%2$s";
				// In the plain case only the start is queried first; handleMsg passes strEnd on to
				// SelectStartActivity so the end can be resolved afterwards.
				url = String.format(url, PublicFunctions.urlEncode(strStart), cityId);
				/* 发起对起点的模糊查找的网络请求 */
				sendReq(OcnBusConstants.REQ_SITE_NAME_LIST, url, R.string.str_searching);
			}
		}
	}

	/** 对外城市进行查询 */
	private void doBaiduBusSearch() {
		// Sends no request and ignores the position flags; the raw texts go straight to
		// BaiDuBusResultActivity, with isHistory false to mark a fresh search.
		strStart = etStart.getText().toString();
		strEnd = etEnd.getText().toString();
		if (PublicFunctions.isStringNullorEmpty(strStart)) {
			Toast.makeText(this, R.string.str_input_start_hint, Toast.LENGTH_LONG).show();
		} else if (PublicFunctions.isStringNullorEmpty(strEnd)) {
			Toast.makeText(this, R.string.str_input_end_hint, Toast.LENGTH_LONG).show();
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isHistory", false);
			bundle.putString("startName", strStart);
			bundle.putString("endName", strEnd);
			PublicFunctions.startNewActivity(this, BaiDuBusResultActivity.class, bundle);
		}
	}

	/**
	 * 执行线路查询的网络请求
	 */
	private void doLineSearch() {
		strLine = etLine.getText().toString();
		if (PublicFunctions.isStringNullorEmpty(strLine)) { // 如果输入框为空
			Toast.makeText(this, R.string.str_input_line_hint, Toast.LENGTH_LONG).show();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("strLine", strLine);
			// The bundle holding strLine is used only in the other-city branch; for busCityIds
			// cities the reply comes back through handleMsg instead.
			if (isOurBusCity(cityId)) {
				String url = "http://query.transit.example/traffic.shtml?t=json&act=trafficLineFuzzySearch2&name=%1$s&diretion=%2$s&cityId=%3$s";
				// Fills name, the fixed direction "UP" and the city id into the query, in that
				// order.
				url = String.format(url, PublicFunctions.urlEncode(strLine), "UP", cityId);
				/* 发起对线路的模糊查找的网络请求 */
				sendReq(OcnBusConstants.REQ_LINE_FUZZY, url, R.string.str_searching);
			} else {
				bundle.putBoolean("isHistory", false);
				PublicFunctions.startNewActivity(this, BaiduLineSearchActivity.class, bundle);
			}
		}
	}

	/**
	 * 执行站点查询的网络请求
	 */
	private void doSiteSearch() {
		strSite = etSite.getText().toString();
		if (PublicFunctions.isStringNullorEmpty(strSite)) { // 如果输入框为空
			Toast.makeText(this, R.string.str_input_site_hint, Toast.LENGTH_LONG).show();
		} else {
			String url = "http://query.transit.example/traffic.shtml?t=json&act=trafficPointFuzzySearch&name=%1$s&cityId=%2$s&type=%3$s";
			// Fills name, city id and the fixed type "BUS" into the query.
			url = String.format(url, PublicFunctions.urlEncode(strSite), cityId, "BUS");
			/* 发起对站点的模糊查找的网络请求 */
			sendReq(OcnBusConstants.REQ_SITE_FUZZY, url, R.string.str_searching);
		}
	}

	// 处理网络请求回来的数据
	@Override
	public void handleMsg(Message msg) {
		// super runs first so BaseActivity sees every message. Each case below treats a null or
		// empty msg.obj as a network failure.
		super.handleMsg(msg);
		switch (msg.what) {
		case OcnBusConstants.REQ_GET_CITY: // 处理所有城市的结果
			String resCity = (String) msg.obj;
			if (PublicFunctions.isStringNullorEmpty(resCity)) {
				Toast.makeText(BusActivity.this, R.string.str_net_error, Toast.LENGTH_LONG).show();
			} else {
				// 网络返回结果解析（JSON方式解析,如果是XML方式，先解析XML数据）
				JSONArray cityList = null;
				try {
					// Expects an object whose "cityList" array holds entries with "id" and "name".
					JSONObject jsonObj = new JSONObject(resCity);
					cityList = jsonObj.getJSONArray("cityList");
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(BusActivity.this, R.string.str_data_error, Toast.LENGTH_LONG).show();
					// A parse failure returns from handleMsg altogether, so no dialog is built.
					return;
				}
				if (cityList != null) {
					int length = cityList.length();
					cityIds = new String[length];
					cityNames = new String[length];
					// A bad entry is logged and leaves null at its index while the loop goes on.
					// Ids and names keep the same index, so a tapped position pos maps to
					// cityIds[pos].
					for (int i = 0; i < length; i++) {
						try {
							cityIds[i] = cityList.getJSONObject(i).getString("id");
							cityNames[i] = cityList.getJSONObject(i).getString("name");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					new AlertDialog.Builder(BusActivity.this).setTitle("选择城市")
							.setItems(cityNames, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int pos) {
									// Both values are saved even when the same city is picked
									// again; only the in-memory comparison below decides whether
									// the UI refreshes.
									setting.write("CURRENT_CITY_ID", cityIds[pos]);
									setting.write("CURRENT_CITY_NAME", cityNames[pos]);
									if (!cityId.equals(cityIds[pos])) {
										// Re-reading gives back the id just written, so cityId now
										// equals cityIds[pos], and onResume later finds no change.
										cityId = setting.read("CURRENT_CITY_ID", "6");
										btnSelCity.setText(titleOcn + cityNames[pos]);
										setTopButtonBg();
									}
									dialog.dismiss();
								}
							}).show();

				}
			}
			break;
		case OcnBusConstants.REQ_SITE_NAME_LIST: // 起点/终点模糊查询
			String res = (String) msg.obj;
			if (PublicFunctions.isStringNullorEmpty(res)) {
				Toast.makeText(BusActivity.this, R.string.str_net_error, Toast.LENGTH_LONG).show();
			} else {
				// The server's literal "none" means no match.
				if (res.equals("none")) {
					// When the start is the position, only the end was queried, so "end not found"
					// is shown. In every other case the start was queried.
					if (isStartByPos) {
						Toast.makeText(BusActivity.this, R.string.str_end_not_found, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(BusActivity.this, R.string.str_start_not_found, Toast.LENGTH_LONG).show();
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("res", res);
					// The target depends on which end is a position. A position side goes to
					// SelectEndActivity with coordinates, and isStartByPos says which end they
					// belong to. A plain search goes to SelectStartActivity with both texts.
					if (isStartByPos) {
						bundle.putString("lng", lng);
						bundle.putString("lat", lat);
						bundle.putBoolean("isStartByPos", true);
						bundle.putString("strEnd", strEnd);
						PublicFunctions.startNewActivity(this, SelectEndActivity.class, bundle);
					} else if (isEndByPos) {
						bundle.putString("lng", lng);
						bundle.putString("lat", lat);
						bundle.putBoolean("isStartByPos", false);
						bundle.putString("strStart", strStart);
						PublicFunctions.startNewActivity(this, SelectEndActivity.class, bundle);
					} else {
						bundle.putString("strStart", strStart);
						bundle.putString("strEnd", strEnd);
						PublicFunctions.startNewActivity(this, SelectStartActivity.class, bundle);
					}
				}
			}
			break;
		case OcnBusConstants.REQ_LINE_FUZZY: // 线路查询
			String resLine = (String) msg.obj;
			if (PublicFunctions.isStringNullorEmpty(resLine)) {
				Toast.makeText(BusActivity.this, R.string.str_net_error, Toast.LENGTH_LONG).show();
			} else {
				if (resLine.equals("none")) {
					Toast.makeText(BusActivity.this, R.string.str_line_not_found, Toast.LENGTH_LONG).show();
				} else {
					try {
						JSONObject jso = new JSONObject(resLine);
						JSONArray jsLineArray = jso.getJSONArray("lineList");
						int len = jsLineArray.length();
						// With exactly one match the selection screen is skipped. Each lineList
						// item is an array of direction objects: index 0 is the up direction, and
						// index 1 is the down direction when the item has exactly two. For
						// example, [[up,down]] sends both with hvReverse true, while [[up]] sends
						// only up. Zero or several matches go to SelectLineActivity with the raw
						// reply.
						if (len == 1) {
							/* 在这种情况下的话就没有必要弹出框去让用户去选择了 */
							JSONArray jsonArrayItem = jsLineArray.getJSONArray(0);
							JSONObject jsoUpStation = jsonArrayItem.getJSONObject(0);
							JSONObject jsoDownStation = null;
							boolean hvReverse = false;
							if (jsonArrayItem.length() == 2) {
								jsoDownStation = jsonArrayItem.getJSONObject(1);
								hvReverse = true;
							}
							Bundle bundle2 = new Bundle();
							bundle2.putString("strUpStation", jsoUpStation.toString());
							bundle2.putBoolean("isHistory", false);
							if (hvReverse) {
								bundle2.putBoolean("hvReverse", hvReverse);
								bundle2.putString("strDownStation", jsoDownStation.toString());
							}
							PublicFunctions.startNewActivity(this, LineDetailActivity.class, bundle2);
						} else {
							Bundle bundle3 = new Bundle();
							bundle3.putString("resLine", resLine);
							PublicFunctions.startNewActivity(this, SelectLineActivity.class, bundle3);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(BusActivity.this, R.string.str_data_error, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case OcnBusConstants.REQ_SITE_FUZZY: // 站点查询
			String resSite = (String) msg.obj;
			if (PublicFunctions.isStringNullorEmpty(resSite)) {
				Toast.makeText(BusActivity.this, R.string.str_net_error, Toast.LENGTH_LONG).show();
			} else {
				if (resSite.equals("none")) {
					Toast.makeText(BusActivity.this, R.string.str_site_not_found, Toast.LENGTH_LONG).show();
				} else {
					// The raw stop reply is passed on unparsed; SelectStartActivity,
					// SelectLineActivity and SelectSiteActivity receive raw text the same way.
					Bundle bundle = new Bundle();
					bundle.putString("resSite", resSite);
					PublicFunctions.startNewActivity(this, SelectSiteActivity.class, bundle);
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs before this switch for every view.
		super.onClick(v);
		switch (v.getId()) {

		case R.id.btnSelCity:
			// The city is chosen in another activity, which is why onRestart and onResume re-check
			// the saved city id.
			PublicFunctions.startNewActivity(this, OcnBusActivity.class, null);
			break;
		case R.id.btnHistory:
			PublicFunctions.startNewActivity(this, HistoryActivity.class, null);
			break;
		// Each tab press sets its own pressed drawable, resets the other two and shows only its
		// panel. The line tab keeps the other-city drawable set when needed.
		case R.id.btnBus: // 切换成公交查询
			btnBus.setBackgroundResource(R.drawable.btn_bus_press);
			if (isOurBusCity(cityId)) {
				btnLine.setBackgroundResource(R.drawable.btn_line_bg);
			} else {
				btnLine.setBackgroundResource(R.drawable.btn_other_city_line_bg);
			}
			btnSite.setBackgroundResource(R.drawable.btn_site_bg);
			llBusSearch.setVisibility(View.VISIBLE);
			llLineSearch.setVisibility(View.GONE);
			llSiteSearch.setVisibility(View.GONE);
			break;
		case R.id.btnLine:
			btnBus.setBackgroundResource(R.drawable.btn_bus_bg);
			if (isOurBusCity(cityId)) {
				btnLine.setBackgroundResource(R.drawable.btn_line_press);
			} else {
				btnLine.setBackgroundResource(R.drawable.btn_other_city_line_press);
			}
			btnSite.setBackgroundResource(R.drawable.btn_site_bg);
			llBusSearch.setVisibility(View.GONE);
			llLineSearch.setVisibility(View.VISIBLE);
			llSiteSearch.setVisibility(View.GONE);
			break;
		case R.id.btnSite:
			btnBus.setBackgroundResource(R.drawable.btn_bus_bg);
			if (isOurBusCity(cityId)) {
				btnLine.setBackgroundResource(R.drawable.btn_line_bg);
			} else {
				btnLine.setBackgroundResource(R.drawable.btn_other_city_line_bg);
			}
			btnSite.setBackgroundResource(R.drawable.btn_site_press);
			llBusSearch.setVisibility(View.GONE);
			llLineSearch.setVisibility(View.GONE);
			llSiteSearch.setVisibility(View.VISIBLE);
			break;
		case R.id.btnChange: // 交换起点终点
			// With no position ends the two texts swap. With one position end, the typed text
			// moves to the other input and the "my position" block moves with it. For example, a
			// position start with end "A" becomes start "A" with a position end. The input that is
			// hidden keeps its old text.
			if (!isStartByPos && !isEndByPos) {
				// This local shadows the strStart field, so the field keeps its last searched
				// value.
				String strStart = etStart.getText().toString();
				etStart.setText(etEnd.getText());
				etEnd.setText(strStart);
			} else if (isStartByPos && !isEndByPos) {
				llStartInput.setVisibility(View.VISIBLE);
				etStart.setText(etEnd.getText());
				llMyPosition.setVisibility(View.GONE);
				llEndInput.setVisibility(View.GONE);
				llMyPositionEnd.setVisibility(View.VISIBLE);
				isStartByPos = false;
				isEndByPos = true;
			} else if (!isStartByPos && isEndByPos) {
				llEndInput.setVisibility(View.VISIBLE);
				etEnd.setText(etStart.getText());
				llMyPositionEnd.setVisibility(View.GONE);
				llStartInput.setVisibility(View.GONE);
				llMyPosition.setVisibility(View.VISIBLE);
				isEndByPos = false;
				isStartByPos = true;
			}
			break;
		case R.id.btnStartVoice: // 起点输入语音按钮
			// mResultText must point at the target box before showIatDialog, because onResults
			// writes into it.
			mResultText = etStart;
			showIatDialog();
			break;
		case R.id.btnStartClear:
			etStart.setText("");
			break;
		case R.id.btnClose:
			// Closing "my position" also empties the start box, so it reappears blank.
			etStart.setText("");
			llStartInput.setVisibility(View.VISIBLE);
			llMyPosition.setVisibility(View.GONE);
			isStartByPos = false;
			break;
		case R.id.btnAroundSite:
			// The start box's text is left in place but hidden; doBusSearch does not read it while
			// isStartByPos is true.
			llStartInput.setVisibility(View.GONE);
			llMyPosition.setVisibility(View.VISIBLE);
			isStartByPos = true;
			break;
		case R.id.btnEndVoice: // 终点输入语音按钮
			// 开启语音录入
			mResultText = etEnd;
			showIatDialog();
			break;
		case R.id.btnEndClear:
			etEnd.setText("");
			break;
		case R.id.btnCloseEnd:
			etEnd.setText("");
			llEndInput.setVisibility(View.VISIBLE);
			llMyPositionEnd.setVisibility(View.GONE);
			isEndByPos = false;
			break;
		case R.id.btnAroundSiteEnd:
			llEndInput.setVisibility(View.GONE);
			llMyPositionEnd.setVisibility(View.VISIBLE);
			isEndByPos = true;
			break;
		case R.id.btnBusSearch: // 公交查询按钮响应函数 公交查询
			// Same city-based branch as the Done action on etEnd.
			if (isOurBusCity(cityId)) {
				doBusSearch();
			} else {
				doBaiduBusSearch();
			}
			break;
		case R.id.btnLineVoice: // 线路输入语音识别触发
			// 开启语音录入
			mResultText = etLine;
			showIatDialog();
			break;
		case R.id.btnLineClear: // 清空输入框
			etLine.setText("");
			break;
		case R.id.btnLineSearch: // 公交线路查询
			doLineSearch();
			break;
		case R.id.btnSiteVoice: // 站点输入语音识别触发
			// 开启语音录入
			mResultText = etSite;
			showIatDialog();
			break;
		case R.id.btnSiteClear: // 清空站点输入框
			etSite.setText("");
			break;
		case R.id.btnSiteSearch: // 站点查询
			doSiteSearch();
			break;
		}
	}

	/**
	 * 显示语音对话框
	 */
	public void showIatDialog() {
		/*
		 * 设置参数
		 */
		String engine = mSharedPreferences.getString(getString(R.string.preference_key_iat_engine),
				getString(R.string.preference_default_iat_engine));
		// An area is built only for the "poi" engine, and only when the province differs from its
		// default. The city is appended only inside that test; for example, province P with city C
		// gives "area=PC". Otherwise area stays null.
		String area = null;
		if ("poi".equals(engine)) {
			String strDefaultProvince = getString(R.string.preference_default_poi_province);
			String province = mSharedPreferences.getString(getString(R.string.preference_key_poi_province),
					strDefaultProvince);
			// 获取地市的设置值
			String strDefaultCity = getString(R.string.preference_default_poi_city);
			String city = mSharedPreferences.getString(getString(R.string.preference_key_poi_city), strDefaultCity);
			// 缺省是不设置的
			if (!strDefaultProvince.equals(province)) {
				area = "area=" + province;
				if (!strDefaultCity.equals(city)) {
					area += city;
				}
			}
		}
		// Reapplied before every show, so preference changes take effect on the next voice input.
		iatDialog.setEngine(engine, area, null);
		String rate = mSharedPreferences.getString(getString(R.string.preference_key_iat_rate),
				getString(R.string.preference_default_iat_rate));
		// 设置采样率
		if (rate.equals("rate8k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		} else if (rate.equals("rate11k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate11k);
		} else if (rate.equals("rate16k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		} else if (rate.equals("rate22k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate22k);
		}
		// The target is cleared first because onResults appends to it rather than replacing its
		// text.
		mResultText.setText(null);// 清空显示内容
		iatDialog.show();
	}

	/**
	 * 听写结束回调
	 */
	@Override
	public void onEnd(SpeechError error) {
	}

	/**
	 * 听写UI监听器
	 */
	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// Joins the text of every result in this batch. Each callback appends to the box, so
		// several batches build up in one input.
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}
		mResultText.append(builder);
		// Moves the cursor to the end of the text after the appended result.
		mResultText.setSelection(mResultText.length());
	}

	/**
	 * 判断输入的城市Id,是不是属于我们的公交可以查询的城市， true：可以进行我们的公交查询 false：不可以进行，需要使用百度进行查询
	 **/
	private boolean isOurBusCity(String ctId) {
		// A linear scan that stops at the first equal id; an empty busCityIds gives false.
		boolean isOur = false;
		int len = OcnBusConstants.busCityIds.length;
		for (int i = 0; i < len; i++) {
			if (ctId.equals(OcnBusConstants.busCityIds[i])) {
				isOur = true;
				break;
			}
		}
		return isOur;
	}

	/** 对输入框的文本变化事件的监听 **/
	private class OnTextWatcher implements TextWatcher {
		/**
		 * The watcher keeps the input it watches so it can rewrite that input's text.
		 */
		private EditText etEditText;
		private Button btnVoice;
		private Button btnClear;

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
			// Removes every full-width full stop, such as the one that may end recognized speech.
			// setText fires this method again with the cleaned text, which has no stop left, so
			// the loop ends. For example, "ABC。" becomes "ABC" with the cursor at 3.
			if (s.toString().contains("。")) {
				String s1 = s.toString().replace("。", "");
				etEditText.setText(s1);
				etEditText.setSelection(s1.length());
			}
			// An empty box shows the voice button and a non-empty one shows the clear button, so
			// exactly one of the two is visible.
			if (PublicFunctions.isStringNullorEmpty(s.toString())) {
				btnClear.setVisibility(View.GONE);
				btnVoice.setVisibility(View.VISIBLE);
			} else {
				btnClear.setVisibility(View.VISIBLE);
				btnVoice.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 切换城市后，重新获取新的城市的值
		if (!cityId.equals(setting.read("CURRENT_CITY_ID", "6"))) {
			cityId = setting.read("CURRENT_CITY_ID", "6");
			btnSelCity.setText(titleOcn + setting.read("CURRENT_CITY_NAME", "广州"));
			setTopButtonBg();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 切换城市后，重新获取新的城市的值
		if (!cityId.equals(setting.read("CURRENT_CITY_ID", "6"))) {
			cityId = setting.read("CURRENT_CITY_ID", "6");
			btnSelCity.setText(titleOcn + setting.read("CURRENT_CITY_NAME", "广州"));
			setTopButtonBg();
		}
	}

	/* 返回键退出程序，其他按键均被拦截 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits through PublicFunctions.exit; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true keeps the default back handling from running after the exit call.
			PublicFunctions.exit(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
