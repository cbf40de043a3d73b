/*
 * Runs a Baidu transit search between two named places in the chosen city and lists each returned
 * plan as one readable sentence. init reads the start name, end name and city from the intent
 * extras or settings. It also makes sure the application's shared BMapManager exists and is
 * started, and registers a search listener. setupView then fires transitSearch and shows a
 * progress dialog. The listener fills routePlans, which ThisAdapter and the item-click handler
 * both read, installs the adapter, records the query in the saved history unless opened from
 * history, and closes the dialog.
 */
package cn.o.bus.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.bus.control.LineResultDialog;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLine;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.ui.TitleBar;

import org.json.JSONObject;

/**
 * <pre>
 *  功能:
 *      百度线路搜索结果Activity
 *</pre>
 */
public class BaiDuBusResultActivity extends MapActivity {

    private TitleBar titleBar = null;
    private BaseAdapter adapter = null;
    private ListView lvList = null;
    private TextView tvStartPt = null;
    private TextView tvEndPt = null;
    /**
     * Intent extras; init expects them to be present and to carry startName and endName, plus
     * cityName when isHistory is set.
     */
    private Bundle bundle = null;
    private String startName = null;
    private String endName = null;
    private String cityId = "6";
    private String cityName = "";
    private SettingManager setting = null;
    private LineResultDialog dialog = null;
    /**
     * Text of the plan last tapped in the list; public, and assigned just before the result dialog
     * is shown.
     */
    public String smsContent = "";

    MapView mMapView = null;
    MKSearch mSearch = null;
    /**
     * True when the screen was reopened from a saved history entry; the city then comes from the
     * extras and the history is not rewritten.
     */
    private boolean isHistory = false;
    /**
     * One sentence per transit plan, indexed like the list rows; null until the first successful
     * result.
     */
    private String[] routePlans = null;
    private String tag = "BaiDuBusResultActivity";
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.line_result);
        // init must run first, because setupView uses the views, names and mSearch it prepares.
        init();
        setupView();
    }

    private void init() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        lvList = (ListView) findViewById(R.id.lvList);
        tvStartPt = (TextView) findViewById(R.id.tvStartPt);
        tvEndPt = (TextView) findViewById(R.id.tvEndPt);
        bundle = getIntent().getExtras();
        setting = SettingManager.getInstance(getApplication());
        startName = bundle.getString("startName");
        endName = bundle.getString("endName");
        cityId = setting.read("CURRENT_CITY_ID", "6");
        // getBoolean yields false when the extra is absent, so a plain search takes the city from
        // settings.
        isHistory = bundle.getBoolean("isHistory");
        if (isHistory) {
            cityName = bundle.getString("cityName");
        } else {
            cityName = setting.read("CURRENT_CITY_NAME", "广州");
        }

        // The map manager is kept on the application so map screens share one instance; it is
        // created and initialised only on first use, then started each time.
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
            public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
            }

            @Override
            public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
                Log.d("RoutePlan", "the res is " + res + "__" + error);
                // Only a zero error code with a non-null result counts as success; any other case
                // closes the dialog and shows a not-found toast.
                if (error == 0 && null != res) {
                    int numPlan = res.getNumPlan();
                    routePlans = new String[numPlan];
                    // 遍历
                    for (int i = 0; i < numPlan; i++) {
                        MKTransitRoutePlan routePlan = res.getPlan(i);
                        int numLine = routePlan.getNumLines();
                        String strPlan = "";
                        int j = 0;
                        // Each line adds a walk followed by a ride; one line with a 200 m walk and
                        // a 300 m final walk gives 步行200米到A站上车，乘坐X， 到B站下车，步行300米到 plus the end
                        // name.
                        for (j = 0; j < numLine; j++) {
                            int routeDis = routePlan.getRoute(j).getDistance();
                            strPlan = strPlan + "步行" + routeDis + "米";
                            MKLine mkline = routePlan.getLine(j);
                            String lineTitle = mkline.getTitle();
                            String onStop = mkline.getGetOnStop().name;
                            String offStop = mkline.getGetOffStop().name;
                            strPlan = strPlan + "到" + onStop + "站上车，" + "乘坐" + lineTitle + "， 到" + offStop + "站下车，";
                        }
                        // 最后一段步行到终点
                        int routeDis = routePlan.getRoute(j).getDistance();
                        // After the loop j equals numLine, so the final walk is read from route
                        // index numLine; a plan must therefore hold one more route than lines.
                        strPlan = strPlan + "步行" + routeDis + "米到" + endName;
                        routePlans[i] = strPlan;

                        Log.i(tag, "routePlan" + i + routePlans[i]);
                    }

                    // The adapter is built only after routePlans is complete, so the list shows
                    // every plan in result order.
                    adapter = new ThisAdapter(BaiDuBusResultActivity.this);
                    lvList.setAdapter(adapter);
                    // Writing history only for fresh searches keeps a replayed entry from being
                    // written again.
                    if (!isHistory) {
                        setHistory();
                    }
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    Toast.makeText(BaiDuBusResultActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
            }

        });

    }

    /**
     * 设置历史
     * 
     */
    private void setHistory() {
        // History is one string of entries joined by @@, newest first; each entry holds the city,
        // the query, a type tag and a last field, separated by ##.
        String strHistory = setting.read("OCNBUS_SEARCH_HISTORY", "");
        String strAppend = cityName + "##" + startName + " 到 " + endName + "##" + "baiduBus" + "##" + "null";
        if (strHistory.equals("")) {
            strHistory = strAppend;
        } else {
            // A query already present anywhere in the string is left in place, not moved to the
            // front.
            if (!strHistory.contains(strAppend)) {
                // The list is capped at 20 entries: 19 separators mean 20 entries, so the oldest
                // is cut off at the last @@ and the new one is prepended, giving 20 again.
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
        titleBar.setBackMode(R.string.str_bus_result, R.drawable.btn_back_bg);
        tvStartPt.setText(startName);
        tvEndPt.setText(endName);

        // Created once and reused for every tap; each click only refreshes smsContent and shows
        // it.
        dialog = new LineResultDialog(this, R.style.LineResultDialog);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes routePlans directly because row n of ThisAdapter shows
                // routePlans[n].
                smsContent = routePlans[position];
                dialog.show();
            }
        });
        MKPlanNode stNode = new MKPlanNode();
        stNode.name = startName;
        MKPlanNode enNode = new MKPlanNode();
        enNode.name = endName;
        // The search is asynchronous. onGetTransitRouteResult cancels the progress dialog shown
        // below, whether plans were found or not.
        mSearch.transitSearch(cityName, stNode, enNode);
        // Kept in progressDialog so the search callback can cancel it.
        progressDialog = PublicFunctions
                .creatProgressDialog(this, null, R.string.str_searching, true, true, progressDialog);
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        // The shared manager is stopped while the screen is paused and started again in onResume.
        BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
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

    /********** 内部类 **********/

    /**
     * <pre>
     * 功能:
     *      换乘方案列表Adapter
     *</pre>
     */
    private class ThisAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public ThisAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            // Zero rows until a successful search has filled routePlans.
            return routePlans == null ? 0 : routePlans.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position only; getView reads the plan text straight from
            // routePlans.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is built on every call but replaced by the stored one when a recycled
            // row is passed in.
            ThisHolder holder = new ThisHolder();

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.line_result_item, null);
                holder.tv01 = (TextView) convertView.findViewById(R.id.tv01);
                holder.tv02 = (TextView) convertView.findViewById(R.id.tv02);
                holder.tv03 = (TextView) convertView.findViewById(R.id.tv03);
            } else {
                holder = (ThisHolder) convertView.getTag();
            }

            // Rows are numbered from 1, so position 0 shows 方案1.
            String routeName = "方案" + String.valueOf(position + 1);
            String routePlan = routePlans[position];
            holder.tv01.setText(routeName);
            holder.tv03.setText(routePlan);
            // Setting the tag on every call keeps the holder attached for the next time this row
            // view is recycled.
            convertView.setTag(holder);
            return convertView;
        }
    }

    /**
     * Holds a row's text views so that recycled rows skip the findViewById lookups.
     */
    public class ThisHolder {
        public TextView tv01 = null;
        public TextView tv02 = null;
        public TextView tv03 = null;
        public JSONObject data = null;
    }
}
