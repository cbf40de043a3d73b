/*
 * Looks up one bus line by name in the chosen city through two chained asynchronous Baidu
 * searches, then shows the line's name, first and last bus times and its stops. setupView starts a
 * POI search for the typed line text and shows a progress dialog. onGetPoiResult picks a POI of
 * the bus-line type and passes its uid to busLineSearch. onGetBusDetailResult then fills the
 * header, builds one string per stop for a CommonAdapter, records the query in the saved history
 * unless opened from history, and cancels the dialog.
 */
package cn.o.bus.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKStep;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.ui.TitleBar;

/**
 * <pre>
 *  功能:
 *      百度公交查询Activity
 *</pre>
 */
public class BaiduLineSearchActivity extends MapActivity {

    private TitleBar titleBar = null;
    private ListView lvList = null;
    private TextView tvLineName = null;
    private TextView tvStartEnd = null;
    private TextView tvFirstBus = null;
    private TextView tvLastBus = null;
    private BaseAdapter adapter = null;
    private SettingManager setting = null;
    private String cityId = "6";
    private String cityName = "";
    private boolean isHistory = false;

    MapView mMapView = null;
    MKSearch mSearch = null;
    private Bundle bundle = null;
    /**
     * The line text the user searched for; it is the POI keyword and part of the history entry.
     */
    private String strLine = null;
    private String tag = "BaiduLineSearchActivity";
    private ProgressDialog progressDialog = null;
    /**
     * Stop descriptions in route order, filled only after a successful detail search.
     */
    private String[] routePlans = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.subway_line_detail);
        init();
        setupView();
    }

    private void init() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        tvLineName = (TextView) findViewById(R.id.tvLineName);
        tvStartEnd = (TextView) findViewById(R.id.tvStartEnd);
        tvFirstBus = (TextView) findViewById(R.id.tvFirstBus);
        tvLastBus = (TextView) findViewById(R.id.tvLastBus);
        lvList = (ListView) findViewById(R.id.lvList);
        bundle = getIntent().getExtras();
        // A missing isHistory extra reads as false, so the city then comes from settings.
        isHistory = bundle.getBoolean("isHistory");
        strLine = bundle.getString("strLine");
        setting = SettingManager.getInstance(getApplication());
        if (isHistory) {
            cityName = bundle.getString("cityName");
        } else {
            cityName = setting.read("CURRENT_CITY_NAME", "广州");
        }
        cityId = setting.read("CURRENT_CITY_ID", "6");
        // The application-wide map manager is created and initialised only if no screen has done
        // so yet, then started.
        BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(this.getApplication());
            app.mBMapMan.init(app.mStrKey, new BMapApiDemoApp.MyGeneralListener());
        }
        app.mBMapMan.start();
        mSearch = new MKSearch();
        mSearch.init(app.mBMapMan, new MKSearchListener() {

            @Override
            public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
            }

            @Override
            public void onGetPoiResult(MKPoiResult res, int type, int error) {
                if (error == 0 && null != res) {
                    MKPoiInfo curPoi = null;
                    int totalPoiNum = res.getNumPois();
                    // 查找第一个公交线路类型的POI
                    for (int idx = 0; idx < totalPoiNum; idx++) {
                        Log.d("busline", "the busline is " + idx);
                        curPoi = res.getPoi(idx);
                        // The first match ends the loop; with no match curPoi is left at the last
                        // POI examined.
                        if (2 == curPoi.ePoiType) {
                            break;
                        }
                    }
                    // Rechecking the type catches both an empty result, where curPoi stays null,
                    // and a list with no POI of that type.
                    if (null == curPoi || 2 != curPoi.ePoiType) {
                        Toast.makeText(BaiduLineSearchActivity.this, "抱歉，未找到结果", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Second search; its result arrives in onGetBusDetailResult, which fills the
                    // screen.
                    mSearch.busLineSearch(cityName, curPoi.uid);
                } else {
                    Toast.makeText(BaiduLineSearchActivity.this, "抱歉，未找到结果", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
            }

            @Override
            public void onGetBusDetailResult(MKBusLineResult result, int iError) {
                if (iError == 0 && null != result) {
                    String busName = result.getBusName();
                    String startTime = result.getStartTime();
                    String endTime = result.getEndTime();
                    tvLineName.setText(busName);
                    tvFirstBus.setText("首班车:" + startTime);
                    tvLastBus.setText("末班车:" + endTime);
                    MKRoute mkRoute = result.getBusRoute();
                    // The stop count is taken from the route's step count, and getStation is read
                    // once for each index below it.
                    int len = mkRoute.getNumSteps();
                    routePlans = new String[len];
                    for (int i = 0; i < len; i++) {
                        MKStep mkStep = result.getStation(i);
                        routePlans[i] = mkStep.getContent();
                        Log.i(tag, "routePlan" + i + routePlans[i]);
                    }

                    // CommonAdapter gets the array only once it is complete; each stop becomes one
                    // arrow_list_item row.
                    adapter = new CommonAdapter(BaiduLineSearchActivity.this, routePlans, R.layout.arrow_list_item);
                    lvList.setAdapter(adapter);
                    // Fresh searches only, so reopening a history entry does not write it again.
                    if (!isHistory) {
                        setHistory();
                    }
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                } else {
                    Toast.makeText(BaiduLineSearchActivity.this, "抱歉，未找到结果", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 设置历史
     * 
     */
    private void setHistory() {
        String strHistory = setting.read("OCNBUS_SEARCH_HISTORY", "");
        // Uses the same ## and @@ format as the transit result screen, with the type tag
        // baiduBusLine.
        String strAppend = cityName + "##" + strLine + "##" + "baiduBusLine" + "##" + "null";
        if (strHistory.equals("")) {
            strHistory = strAppend;
        } else {
            if (!strHistory.contains(strAppend)) {
                // 19 separators mean 20 entries; the oldest, after the last @@, is dropped before
                // the new query goes in front.
                if (PublicFunctions.countMatch(strHistory, "@@") >= 19) {
                    int lastAt = strHistory.lastIndexOf("@@");
                    strHistory = strHistory.substring(0, lastAt);
                }
                strHistory = strAppend + "@@" + strHistory;
            }
        }
        setting.write("OCNBUS_SEARCH_HISTORY", strHistory);
    }

    private void setupView() {
        titleBar.setBackMode(R.string.str_subway_search, R.drawable.btn_back_bg);
        // Only the line name and bus times fill the header; the start/end view of this layout is
        // hidden.
        tvStartEnd.setVisibility(View.GONE);

        // First step of the chain; nothing else loads until the callbacks run.
        mSearch.poiSearchInCity(cityName, strLine);

        progressDialog = PublicFunctions
                .creatProgressDialog(this, null, R.string.str_searching, true, true, progressDialog);
        progressDialog.show();

    }

    @Override
    protected void onPause() {
        BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
        // The shared manager is stopped while paused; onResume starts it again.
        app.mBMapMan.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
        app.mBMapMan.start();
        super.onResume();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

}
