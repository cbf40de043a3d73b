/*
 * Lists the stops from a "pointList" response, keeping only entries whose "type" is "BUS". Tapping
 * one opens SiteDetailActivity with that stop's id and name. The rows come from the "resSite"
 * extra, parsed in setupView, or from a REQ_SITE_FUZZY message in handleMsg. Both paths filter in
 * the same way and append to jsBusSiteArray.
 */
package cn.o.bus.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.ui.TitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择站点
 * Activity
 *
 */
public class SelectSiteActivity extends BaseActivity {
    private TitleBar titleBar = null;
    private ListView lvList = null;
    private BaseAdapter adapter = null;
    private Bundle bundle = null;
    private String resSite = null;
    /**
     * jsArray holds every point, and jsBusSiteArray only the BUS ones. List positions index the
     * filtered array, not this one.
     */
    private JSONArray jsArray = null;
    private JSONArray jsBusSiteArray = null;
    /**
     * Set on each tap from the tapped row before it is passed on.
     */
    private String selectedSiteId = null;
    private String siteName = null;
    private SettingManager setting = null;
    private String cityId = "6";// 普通城市ID
    private String cityName = "";

    @Override
    public void init() {
        setContentView(R.layout.select_site);

        titleBar = (TitleBar) findViewById(R.id.title_bar);
        lvList = (ListView) findViewById(R.id.lvList);

        bundle = this.getIntent().getExtras();
        resSite = bundle.getString("resSite");

        setting = SettingManager.getInstance(this.getApplication());
        cityId = setting.read("CURRENT_CITY_ID", "6");
        cityName = setting.read("CURRENT_CITY_NAME", "广州");

        // Created in init so that the filter loops can append to it.
        jsBusSiteArray = new JSONArray();
    }

    @Override
    public void setupView() {
        titleBar.setBackMode(R.string.str_select_site, R.drawable.btn_back_bg);
        try {
            jsArray = new JSONObject(resSite).getJSONArray("pointList");
            int len = jsArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsObject = jsArray.getJSONObject(i);
                // The comparison with "BUS" is exact and case-sensitive. For example, with entries
                // {BUS, A}, {X, B} and {BUS, C}, the list shows A and C, and tapping position 1
                // opens C.
                String type = jsArray.getJSONObject(i).getString("type");
                if (type.equals("BUS")) {
                    jsBusSiteArray.put(jsObject);
                }
            }
            adapter = new CommonAdapter(this, jsBusSiteArray,
                    R.layout.arrow_list_item, new String[]{"name"},
                    new int[]{R.id.tv01});
            lvList.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.str_data_error, Toast.LENGTH_LONG)
                    .show();
            // Returning here also skips registering the click listener, so after a data error the
            // list has no tap handling.
            return;
        }

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // Reads from the filtered array, matching the adapter's row order.
                    selectedSiteId = jsBusSiteArray.getJSONObject(position).getString(
                            "id");
                    siteName = jsBusSiteArray.getJSONObject(position).getString(
                            "name");
                    // A fresh bundle carries only the stop id, the name and isHistory=false.
                    Bundle bundle = new Bundle();
                    bundle.putString("selectedSiteId", selectedSiteId);
                    bundle.putString("siteName", siteName);
                    bundle.putBoolean("isHistory", false);
                    PublicFunctions.startNewActivity(SelectSiteActivity.this,
                            SiteDetailActivity.class, bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void handleMsg(Message msg) {
        super.handleMsg(msg);
        switch (msg.what) {
            // REQ_SITE_FUZZY carries a pointList response. A null or empty string means the request
            // failed.
            case OcnBusConstants.REQ_SITE_FUZZY:
                String res = (String) msg.obj;
                if (PublicFunctions.isStringNullorEmpty(res)) {
                    Toast.makeText(this, R.string.str_net_error,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                try {
                    // Replaces jsArray, while the BUS entries are appended to the existing
                    // jsBusSiteArray.
                    jsArray = new JSONObject(res).getJSONArray("pointList");
                    int len = jsArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsObject = jsArray.getJSONObject(i);
                        String type = jsArray.getJSONObject(i)
                                .getString("type");
                        if (type.equals("BUS")) {
                            jsBusSiteArray.put(jsObject);
                        }
                    }
                    adapter = new CommonAdapter(this, jsBusSiteArray,
                            R.layout.arrow_list_item,
                            new String[]{"name"},
                            new int[]{R.id.tv01});
                    lvList.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure here shows the data-error toast, and the adapter is left as
                    // it was.
                    Toast.makeText(this, R.string.str_data_error,
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }
}
